/*
 * Customization context passed to template elements: besides the inherited reporting features, it
 * exposes the data-rights context and the current template path.
 */
package com.garnolor.rdm.templates.server.config.elements;

import com.garnolor.rdm.templates.server.utils.Path;
import com.garnolor.rdm.templates.server.validation.ITemplateReportingContext;

public interface ITemplateElementCustomizationContext extends ITemplateReportingContext {
    ITemplateDataCustomizationContext getDataContext();

    /**
     * Path related path validation.
     */
    Path getPath();

    /**
     * Path string representation.
     */
    String getTemplatePath();
}
