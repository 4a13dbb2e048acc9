/*
 * Wraps a row label bean as a template tree element, registered under the rowLabel tag. Validation
 * goes to a dedicated row label validator, which also gets the template path from the validation
 * context. Applicability depends on the user's rights to the home entity of the data context.
 * Customization produces a new element around a customized bean.
 */
package com.garnolor.rdm.templates.server.config.elements.content;

import com.garnolor.mdm.shared.to.templates.content.BaseTemplateConfigObjectTO;
import com.garnolor.mdm.shared.to.templates.content.TCRowLabelTO;
import com.garnolor.rdm.templates.server.annotation.TemplateBeanDescriptor;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElement;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElementCustomizationContext;
import com.garnolor.rdm.templates.server.utils.TreeElement;
import com.garnolor.rdm.templates.server.validation.ITemplateValidationContext;
import com.garnolor.rdm.templates.server.validation.TCRowLabelValidator;

/**
 * Holder of {@link TCRowLabelTO} bean.
 */
@TemplateBeanDescriptor(tag = "rowLabel", bean = TCRowLabelTO.class)
public class TCRowLabelElement extends AbstractContentElement<TCRowLabelTO> {

    /**
     * One validator per element instance, created with the element and reused for every validate
     * call.
     */
    private final TCRowLabelValidator validator = new TCRowLabelValidator();

    /**
     * Constructor of the element
     * @param configBean label bean
     */
    public TCRowLabelElement(TCRowLabelTO configBean) {
        super(configBean);
    }

    @Override
    public void validate(TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> treeElement, ITemplateValidationContext context) {
        validator.validate(treeElement, context.getTemplatePath(), context);
    }

    @Override
    public boolean isApplicable(TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> treeElement, ITemplateElementCustomizationContext context) {
        // applicable only if the user has rights to the home entity
        return context.getDataContext().userHasEntityRights(context.getDataContext().getHomeEntity());
    }

    @Override
    public ITemplateElement<TCRowLabelTO> customize(ITemplateElementCustomizationContext context) {
        // Returns a new element instead of this one, so callers must use the returned value as the
        // customized result.
        return new TCRowLabelElement(createCustomizedBean(context));
    }
}
