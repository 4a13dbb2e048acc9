/*
 * Wraps a switch panel bean, read by its own parser under the switchPanel tag, and decides its
 * applicability from its option children, each of which in turn asks its own single child.
 */
package com.garnolor.rdm.templates.server.config.elements.content;

import com.garnolor.mdm.shared.to.templates.content.BaseTemplateConfigObjectTO;
import com.garnolor.mdm.shared.to.templates.content.TCSwitchPanelTO;
import com.garnolor.rdm.templates.server.annotation.TemplateBeanDescriptor;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElement;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElementCustomizationContext;
import com.garnolor.rdm.templates.server.parser.TCSwitchPanelParser;
import com.garnolor.rdm.templates.server.utils.TreeElement;

import java.util.List;

@TemplateBeanDescriptor(tag = "switchPanel", bean = TCSwitchPanelTO.class, parser = TCSwitchPanelParser.class)
public class TCSwitchPanelElement extends AbstractContentElement<TCSwitchPanelTO> {

    public TCSwitchPanelElement(TCSwitchPanelTO configBean) {
        super(configBean);
    }

    @Override
    public boolean isApplicable(
            TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> treeElement,
            ITemplateElementCustomizationContext context) {
        final List<TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>>> optionTrees = treeElement.getChildren();

        // application is based on at least one applicable option
        for (TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> optTree : optionTrees) {
            // Any one applicable option is enough, so the loop stops at the first hit; with three
            // options where only the second is applicable, the third is never asked.
            if (optTree.getElement().isApplicable(optTree, context)) {
                return true;
            }
        }
        // Reached when no option is applicable, including a panel with no children at all.
        return false;
    }

}
