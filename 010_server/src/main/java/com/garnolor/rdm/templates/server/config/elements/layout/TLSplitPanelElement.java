/*
 * Wraps a split panel bean under the splitPanel tag and names split master and split detail
 * elements as its allowed children; those elements in turn name this class as their parent
 * restriction. A split panel validator checks the whole subtree.
 */
package com.garnolor.rdm.templates.server.config.elements.layout;

import com.garnolor.mdm.shared.to.templates.content.BaseTemplateConfigObjectTO;
import com.garnolor.mdm.shared.to.templates.layout.TLSplitPanelTO;
import com.garnolor.rdm.templates.server.annotation.TemplateBeanDescriptor;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElement;
import com.garnolor.rdm.templates.server.utils.TreeElement;
import com.garnolor.rdm.templates.server.validation.ITemplateValidationContext;
import com.garnolor.rdm.templates.server.validation.TLSplitPanelValidator;
import com.garnolor.rdm.templates.server.validation.TemplateElementRestriction;

/**
 * Holder of {@link TLSplitPanelTO} bean.
 */
@TemplateBeanDescriptor(tag = "splitPanel", bean = TLSplitPanelTO.class)
@TemplateElementRestriction(allowed = {TLSplitMasterElement.class, TLSplitDetailElement.class})
public class TLSplitPanelElement extends AbstractLayoutElement<TLSplitPanelTO> {

    // Created with the element and reused for every validate call.
    private final TLSplitPanelValidator validator = new TLSplitPanelValidator();

    public TLSplitPanelElement(TLSplitPanelTO panel) {
        super(panel);
    }

    @Override
    public void validate(
            TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> treeElement,
            ITemplateValidationContext context) {

        // Receives the tree node, so the validator has the children as well as the bean, plus the
        // context's template path.
        validator.validate(treeElement, context.getTemplatePath(), context);
    }
}
