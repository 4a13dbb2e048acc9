package com.garnolor.rdm.templates.server.config.elements.layout;

import com.garnolor.mdm.shared.to.templates.layout.TLTableCellTO;
import com.garnolor.rdm.templates.server.annotation.TemplateBeanDescriptor;
import com.garnolor.rdm.templates.server.validation.TemplateParentRestriction;

/**
 * Holder of {@link TLTableCellTO} bean.
 */
@TemplateBeanDescriptor(tag = "td", bean = TLTableCellTO.class)
@TemplateParentRestriction(TLTableRowElement.class)
public class TLTableCellElement extends AbstractLayoutElement<TLTableCellTO> {

    /**
     * Constructor of the element
     * @param configBean table cell bean
     */
    public TLTableCellElement(TLTableCellTO configBean) {
        // A td cell is accepted only directly under a tr row element.
        super(configBean);
    }
}
