/*
 * Validator for relation row-label elements that currently performs no checks; validate returns
 * without reporting anything or touching the element.
 */
package com.garnolor.rdm.templates.server.validation;

import com.garnolor.mdm.shared.to.templates.content.BaseTemplateConfigObjectTO;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElement;
import com.garnolor.rdm.templates.server.utils.TreeElement;

/**
 * Validator for specific layout elements rowLabels.
 */
public class TCRelationRowLabelValidator implements IElementValidator {

    @Override
    public void validate(TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> object, String templateName, ITemplateValidationContext context) {
      //TODO: implement this check
    }

}
