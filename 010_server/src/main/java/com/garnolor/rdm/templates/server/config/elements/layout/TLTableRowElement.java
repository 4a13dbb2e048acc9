package com.garnolor.rdm.templates.server.config.elements.layout;

import com.garnolor.mdm.shared.to.templates.layout.TLTableRowTO;
import com.garnolor.rdm.templates.server.annotation.TemplateBeanDescriptor;
import com.garnolor.rdm.templates.server.validation.TemplateParentRestriction;

/**
 * Holder of {@link TLTableRowTO} bean.
 */
@TemplateBeanDescriptor(tag = "tr", bean = TLTableRowTO.class)
@TemplateParentRestriction(TLTablePanelElement.class)
public class TLTableRowElement extends AbstractLayoutElement<TLTableRowTO> {

    /**
     * Constructor of the element
     * @param configBean table row bean
     */
    public TLTableRowElement(TLTableRowTO configBean) {
        // A tr row is accepted only directly under a table element, and td cells only under rows.
        super(configBean);
    }
}
