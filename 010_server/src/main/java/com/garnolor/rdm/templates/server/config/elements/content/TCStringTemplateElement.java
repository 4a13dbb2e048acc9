/*
 * Wraps a string template bean as a template tree element under the stringTemplate tag; it
 * overrides only applicability and takes validation and customization from its content element
 * base.
 */
package com.garnolor.rdm.templates.server.config.elements.content;

import com.garnolor.mdm.shared.to.templates.content.BaseTemplateConfigObjectTO;
import com.garnolor.mdm.shared.to.templates.content.TCStringTemplateTO;
import com.garnolor.rdm.templates.server.annotation.TemplateBeanDescriptor;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElement;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElementCustomizationContext;
import com.garnolor.rdm.templates.server.utils.TreeElement;

/**
 * Holder of {@link TCStringTemplateTO} bean.
 */
@TemplateBeanDescriptor(tag = "stringTemplate", bean = TCStringTemplateTO.class)
public class TCStringTemplateElement extends AbstractContentElement<TCStringTemplateTO> {

    /**
     * Constructor of the TCStringTemplateElement
     * @param configBean string template bean
     */
    public TCStringTemplateElement(TCStringTemplateTO configBean) {
        super(configBean);
    }

    @Override
    public boolean isApplicable(TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> treeElement, ITemplateElementCustomizationContext context) {
        // Unconditionally applicable: neither its children nor the user's rights in the
        // customization context are consulted.
        return true;
    }
}
