/*
 * Requires a tab panel to have at least one child and every child to be a tab element. A null or
 * empty child list yields a single error; otherwise each non-tab child yields its own error naming
 * its element class.
 */
package com.garnolor.rdm.templates.server.validation;

import com.garnolor.mdm.shared.to.templates.content.BaseTemplateConfigObjectTO;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElement;
import com.garnolor.rdm.templates.server.config.elements.content.TCTabElement;
import com.garnolor.rdm.templates.server.utils.TreeElement;

import java.util.List;

/**
 * Validator for tab panels (elements below tabPanel may be just tabs).
 */
public class TLTabPanelValidator implements IElementValidator {

    @Override
    public void validate(TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> object, String templateName, ITemplateValidationContext context) {
        List<TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>>> children = object.getChildren();
        if (children == null || children.size() == 0) {
            context.error("tabPanel in template " + templateName + " does not contain any tabs. tabPane must contain at least one tab");
        } else {
            for (TreeElement<?> o : children) {
                // The error names the tree element's class, not the config bean's class.
                if (!o.is(TCTabElement.class)) {
                    context.error("tabPanel contains invalid element " + o.getElement().getClass().getSimpleName() + ". tabPanel may contain " + "only tabs");
                }
            }
        }

    }

}
