/*
 * Wraps a system field bean under the fieldSystem tag; applicability and validation come from the
 * content element base, and only customization is overridden.
 */
package com.garnolor.rdm.templates.server.config.elements.content;

import com.garnolor.mdm.shared.to.templates.content.TCSystemFieldTO;
import com.garnolor.rdm.templates.server.annotation.TemplateBeanDescriptor;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElement;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElementCustomizationContext;

/**
 * Holder of {@link TCSystemFieldTO} bean.
 */
@TemplateBeanDescriptor(tag = "fieldSystem", bean = TCSystemFieldTO.class)
public class TCSystemFieldElement extends AbstractContentElement<TCSystemFieldTO> {

    /**
     * Constructor of the element
     * @param configBean system field bean
     */
    public TCSystemFieldElement(TCSystemFieldTO configBean) {
        super(configBean);
    }

    @Override
    public ITemplateElement<TCSystemFieldTO> customize(ITemplateElementCustomizationContext context) {
        // Builds a fresh system field element around the customized bean rather than returning
        // this instance.
        return new TCSystemFieldElement(createCustomizedBean(context));
    }
}
