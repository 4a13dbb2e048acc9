/*
 * Filters and adapts template elements for the current user through a data customization context.
 * Each call builds a per-node context from the template path, the node's path, that data context
 * and the reporter. The element's own isApplicable and customize methods do the work.
 */
package com.garnolor.rdm.templates.server.preprocessing.customizers;

import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.mdm.shared.to.templates.content.BaseTemplateConfigObjectTO;
import com.garnolor.rdm.templates.server.config.elements.ITemplateDataCustomizationContext;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElement;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElementCustomizationContext;
import com.garnolor.rdm.templates.server.utils.Path;
import com.garnolor.rdm.templates.server.utils.TreeElement;

public class SecurityCustomizer implements ITemplateCustomizer{

    private final ITemplateDataCustomizationContext context;
    private final ISimpleServerMessageReporter reporter;
    private final String templatePath;

    public SecurityCustomizer(final String templatePath,final ITemplateDataCustomizationContext context,final ISimpleServerMessageReporter reporter) {
        this.context = context;
        this.reporter = reporter;
        this.templatePath = templatePath;
    }

    @Override
    public ITemplateElement<? extends BaseTemplateConfigObjectTO> customize(final TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> element,final Path path) {
        final ITemplateElementCustomizationContext ctx = new TemplateElementCustomizerContext(templatePath,path,context,reporter);
        // When the element is not applicable, the method returns null instead of any element.
        if(element.getElement().isApplicable(element,ctx)) {
            ITemplateElement<? extends BaseTemplateConfigObjectTO> customized = element.getElement().customize(ctx);
            // A null result from the element's customize means the element keeps its current form,
            // so the original element is returned.
            if(customized == null) {
                customized = element.getElement();
            }
            return customized;
        } else {
            return null;
        }
    }
}
