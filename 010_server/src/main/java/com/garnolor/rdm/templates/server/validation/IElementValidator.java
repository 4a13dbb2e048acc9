package com.garnolor.rdm.templates.server.validation;

import com.garnolor.mdm.shared.to.templates.content.BaseTemplateConfigObjectTO;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElement;
import com.garnolor.rdm.templates.server.utils.TreeElement;

/**
 * Interface for specific element validators.
 */
public interface IElementValidator {

    /**
     * Validate the <code>object</code>.
     *
     * @param object       object to validate
     * @param templateName template name
     * @param context      context
     */
    public void validate(TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> object, String templateName,
            ITemplateValidationContext context);
}
