/*
 * Maps the div, panel and content tags to one panel layout element, which is always applicable as
 * a layout and whose validation checks only its configuration bean.
 */
package com.garnolor.rdm.templates.server.config.elements.layout;

import com.garnolor.mdm.shared.to.templates.content.BaseTemplateConfigObjectTO;
import com.garnolor.mdm.shared.to.templates.layout.TLPanelTO;
import com.garnolor.rdm.templates.server.annotation.TemplateBeanDescriptor;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElement;
import com.garnolor.rdm.templates.server.utils.TreeElement;
import com.garnolor.rdm.templates.server.validation.ITemplateValidationContext;
import com.garnolor.rdm.templates.server.validation.TLPanelValidator;

@TemplateBeanDescriptor(tag = {"div", "panel", "content"}, bean = TLPanelTO.class)
public class TLPanelElement extends AbstractLayoutElement<TLPanelTO> {

    private final TLPanelValidator validator = new TLPanelValidator();

    public TLPanelElement(TLPanelTO panel) {
        super(panel);
    }

    @Override
    public void validate(TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> treeElement, ITemplateValidationContext context) {

        // Unlike the split panel and tab panel elements, this passes only the bean to the
        // validator, not the tree node, so child elements are not part of this check.
        validator.validate(getConfigBean(), context.getTemplatePath(), context);

    }
}
