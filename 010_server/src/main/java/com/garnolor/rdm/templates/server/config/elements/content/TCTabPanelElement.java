/*
 * Wraps a tab panel bean, read by its own parser under the tabPanel tag; tab elements name it as
 * their required parent. Validation of the panel is handed to a tab panel validator.
 */
package com.garnolor.rdm.templates.server.config.elements.content;

import com.garnolor.mdm.shared.to.templates.content.BaseTemplateConfigObjectTO;
import com.garnolor.mdm.shared.to.templates.layout.TCTabPanelTO;
import com.garnolor.rdm.templates.server.annotation.TemplateBeanDescriptor;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElement;
import com.garnolor.rdm.templates.server.parser.TCTabPanelParser;
import com.garnolor.rdm.templates.server.utils.TreeElement;
import com.garnolor.rdm.templates.server.validation.ITemplateValidationContext;
import com.garnolor.rdm.templates.server.validation.TLTabPanelValidator;

/**
 * Holder of {@link TCTabPanelTO} bean.
 */
@TemplateBeanDescriptor(tag = "tabPanel", bean = TCTabPanelTO.class, parser = TCTabPanelParser.class)
public class TCTabPanelElement extends AbstractContentElement<TCTabPanelTO> {

    /**
     * Single validator instance per element, created with it and reused for every validate call.
     */
    private final TLTabPanelValidator validator = new TLTabPanelValidator();

    /**
     * Constructor of the element
     * @param configBean tab panel bean
     */
    public TCTabPanelElement(TCTabPanelTO configBean) {
        super(configBean);
    }

    @Override
    public void validate(TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> treeElement, ITemplateValidationContext context) {
        // Passes the whole tree node rather than just the bean, so the validator receives the
        // child tabs, together with the context's template path.
        validator.validate(treeElement, context.getTemplatePath(), context);
    }
}
