/*
 * Wraps a tab bean under the tab tag, allowed only inside a tab panel element, and treats the tab
 * as applicable only when all of its child elements are.
 */
package com.garnolor.rdm.templates.server.config.elements.content;

import com.garnolor.mdm.shared.to.templates.content.BaseTemplateConfigObjectTO;
import com.garnolor.mdm.shared.to.templates.layout.TCTabTO;
import com.garnolor.rdm.templates.server.annotation.TemplateBeanDescriptor;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElement;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElementCustomizationContext;
import com.garnolor.rdm.templates.server.utils.TreeElement;
import com.garnolor.rdm.templates.server.validation.TemplateParentRestriction;

import java.util.List;

/**
 * Holder of {@link TCTabTO} bean.
 */
@TemplateBeanDescriptor(tag = "tab", bean = TCTabTO.class)
@TemplateParentRestriction(TCTabPanelElement.class)
public class TCTabElement extends AbstractContentElement<TCTabTO> {

    /**
     * Constructor of the element
     * @param configBean tab bean
     */
    public TCTabElement(TCTabTO configBean) {
        super(configBean);
    }

    @Override
    public boolean isApplicable(TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> treeElement, ITemplateElementCustomizationContext context) {
        // checking children - all of them must be applicable
        final List<TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>>> children = treeElement.getChildren();

        // Each child is asked in order with its own subtree and the same context, so nested
        // containers decide recursively.
        for (TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> childTree : children) {
            final ITemplateElement<? extends BaseTemplateConfigObjectTO> childElement = childTree.getElement();

            if (!childElement.isApplicable(childTree, context)) {
                // The first inapplicable child ends the check; with children A, B and C where B
                // fails, C is never asked.
                return false;
            }
        }
        // Also reached for a tab with no children, which therefore counts as applicable.
        return true;
    }

}
