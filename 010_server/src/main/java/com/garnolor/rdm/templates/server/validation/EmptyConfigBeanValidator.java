/*
 * Supplies a validator, annotated @Default, whose validate method does nothing, so any element it
 * gets passes without errors, warnings or changes to its config bean.
 */
package com.garnolor.rdm.templates.server.validation;

import com.garnolor.mdm.shared.to.templates.content.BaseTemplateConfigObjectTO;
import com.garnolor.rdm.templates.server.Default;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElement;
import com.garnolor.rdm.templates.server.utils.TreeElement;

/**
 * Validator for elements with empty configuration.
 */
@Default
public class EmptyConfigBeanValidator implements IElementValidator {

    @Override
    public void validate(TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> object, String templateName,
            ITemplateValidationContext context) {
        // empty
    }

}
