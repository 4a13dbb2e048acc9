/*
 * Wraps one option of a switch panel, allowed only under a switch panel element, and passes the
 * applicability question on to the one element it contains.
 */
package com.garnolor.rdm.templates.server.config.elements.content;

import com.garnolor.mdm.shared.to.templates.content.BaseTemplateConfigObjectTO;
import com.garnolor.mdm.shared.to.templates.content.TCSwitchPanelOptionTO;
import com.garnolor.rdm.templates.server.annotation.TemplateBeanDescriptor;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElement;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElementCustomizationContext;
import com.garnolor.rdm.templates.server.utils.TreeElement;
import com.garnolor.rdm.templates.server.validation.ITemplateValidationContext;
import com.garnolor.rdm.templates.server.validation.TemplateParentRestriction;

import java.util.List;

@TemplateBeanDescriptor(tag = "option", bean = TCSwitchPanelOptionTO.class)
@TemplateParentRestriction(TCSwitchPanelElement.class)
public class TCSwitchPanelOptionElement extends AbstractContentElement<TCSwitchPanelOptionTO> {

    public TCSwitchPanelOptionElement(TCSwitchPanelOptionTO configBean) {
        super(configBean);
    }

    @Override
    public void validate(TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> treeElement, ITemplateValidationContext context) {
        // Delegates unchanged to the inherited validation.
        super.validate(treeElement, context);
    }

    @Override
    public boolean isApplicable(
            TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> treeElement,
            ITemplateElementCustomizationContext context) {

        final List<TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>>> children = treeElement.getChildren();

        // Only an option holding exactly one child is considered; null, empty and multi-child
        // options fall through to false, so an option with two children is never applicable even
        // if both children are.
        if (children != null && children.size() == 1) {

            final TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> childTree = children.get(0);
            final ITemplateElement<? extends BaseTemplateConfigObjectTO> childElement = childTree.getElement();

            // The child's answer becomes the option's answer, so an option wrapping a tab is
            // applicable only when every element in that tab is.
            return childElement.isApplicable(childTree, context);
        }

        return false;
    }
}
