/*
 * Decides whether a template tree node stays, when its layout is marked to hide when empty.
 * customize returns the node's element to keep it and null to drop it. Non-layout elements and
 * layouts without the hide flag pass through unchanged. A flagged layout stays only if
 * hasSomeContent finds an AbstractContentElement somewhere below it. A dropped node is reported as
 * an info message.
 */
package com.garnolor.rdm.templates.server.preprocessing.customizers;

import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.mdm.shared.to.templates.BaseLayoutObjectTO;
import com.garnolor.mdm.shared.to.templates.content.BaseTemplateConfigObjectTO;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElement;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElementCustomizationContext;
import com.garnolor.rdm.templates.server.config.elements.content.AbstractContentElement;
import com.garnolor.rdm.templates.server.config.elements.layout.AbstractLayoutElement;
import com.garnolor.rdm.templates.server.utils.Path;
import com.garnolor.rdm.templates.server.utils.TreeElement;

/**
 * Class HideIfEmptyCustomizer customizes the element and returns it only if it contains some content
 *
 */
public class HideIfEmptyCustomizer implements ITemplateCustomizer{

    private final String templatePath;
    private final ISimpleServerMessageReporter reporter;

    public HideIfEmptyCustomizer(final String templateName,final ISimpleServerMessageReporter reporter) {
        this.templatePath = templateName;
        this.reporter = reporter;
    }

    @Override
    public ITemplateElement<? extends BaseTemplateConfigObjectTO> customize(final TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> element, final Path path) {

        // The context is only used to report the drop, so it gets no data context (null).
        final ITemplateElementCustomizationContext ctx = new TemplateElementCustomizerContext(templatePath,path, null,reporter);
        if(element == null) {
            return null;
        }
        final ITemplateElement<? extends BaseTemplateConfigObjectTO> tElement = element.getElement();
        if(!(tElement instanceof AbstractLayoutElement)) {
            return tElement;
        }
        final AbstractLayoutElement<? extends BaseLayoutObjectTO> layout = (AbstractLayoutElement<? extends BaseLayoutObjectTO>) tElement;
        if(!layout.isHideWhenEmpty()) {
            return tElement;
        }

        // A flagged layout with no children, or with only layout descendants, has no content and
        // yields null here.
        final ITemplateElement<? extends BaseTemplateConfigObjectTO> out =  hasSomeContent(element)?tElement:null;
        if(out == null) {
            ctx.info("No content, dropping element");
        }
        return out;
    }

    /**
     * Depth-first search over the descendants only, not the node itself. It stops at the first
     * content element found. For example, a layout whose only child is a layout holding a content
     * element returns true from the recursive call.
     */
    private boolean hasSomeContent(final TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> element) {
        for(final TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> child: element.getChildren()) {
            final ITemplateElement<?> tChild = child.getElement();
            if(tChild instanceof AbstractContentElement) {
                return true;
            }
            if(hasSomeContent(child)) {
                return true;
            }
        }
        return false;
    }

}
