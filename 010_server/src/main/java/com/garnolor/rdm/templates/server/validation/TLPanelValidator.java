/*
 * Validates panel layout geometry. A panel may not set left, right and width all together, nor
 * top, bottom and height all together. Each of the six values that is not blank is then parsed
 * with UnitParser, and a NumberFormatException becomes an error naming the attribute. No check
 * stops the others, so one panel can collect several errors.
 */
package com.garnolor.rdm.templates.server.validation;

import com.garnolor.mdm.gwt.StringUtils;
import com.garnolor.mdm.shared.UnitParser;
import com.garnolor.mdm.shared.to.templates.BaseContentContainerTO;
import com.garnolor.mdm.shared.to.templates.content.BaseTemplateConfigObjectTO;
import com.garnolor.mdm.shared.to.templates.layout.TLPanelTO;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElement;
import com.garnolor.rdm.templates.server.utils.TreeElement;

/**
 * Validator for panel specific validations.
 */
public class TLPanelValidator implements IElementValidator {

    public void validate(BaseContentContainerTO object, String templateName, ITemplateValidationContext context) {
    }

    /**
     * Null or blank values are skipped after trimming, so an unset attribute never causes a parse
     * error. The trimmed value is what gets parsed and shown in the message.
     */
    private void validateParsing(String value, String name, String templateName, ITemplateValidationContext context) {
        value = StringUtils.trimToNull(value);
        if (value == null) {
            return;
        }
        try {
            UnitParser.parse(value);
        } catch (NumberFormatException e) {
            context.error("Problem parsing value '" + name + "'='" + value + "' in template '" + templateName + "'");
        }
    }

    @Override
    public void validate(TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> object, String templateName, ITemplateValidationContext context) {
        TLPanelTO panel = object.as(TLPanelTO.class);
        // Only all three set together is ambiguous; for example, left with width, or left with
        // right, passes this check.
        if (panel.getLeft() != null && panel.getRight() != null && panel.getWidth() != null) {
            context.error("Ambiguous width definition, use either left & right or width parameters, layout:'" + panel.getUniqueId() + " in the " + "template '" + templateName + "'");
        }
        if (panel.getTop() != null && panel.getBottom() != null && panel.getHeight() != null) {
            context.error("Ambiguous height definition, use either top & bottom or" + "height parameters, layout:'" + panel.getUniqueId() + "' in the " + "template '" + templateName + "'");
        }
        // Parse checks run even after an ambiguity error was reported.
        validateParsing(panel.getLeft(), "left", templateName, context);
        validateParsing(panel.getRight(), "right", templateName, context);
        validateParsing(panel.getWidth(), "width", templateName, context);
        validateParsing(panel.getHeight(), "height", templateName, context);
        validateParsing(panel.getBottom(), "bottom", templateName, context);
        validateParsing(panel.getTop(), "top", templateName, context);
    }
}
