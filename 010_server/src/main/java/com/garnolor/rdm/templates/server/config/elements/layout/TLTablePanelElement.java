package com.garnolor.rdm.templates.server.config.elements.layout;

import com.garnolor.mdm.shared.to.templates.layout.TLTablePanelTO;
import com.garnolor.rdm.templates.server.annotation.TemplateBeanDescriptor;

/**
 * Holder of {@link TLTablePanelTO} bean.
 */
@TemplateBeanDescriptor(tag = "table", bean = TLTablePanelTO.class)
public class TLTablePanelElement extends AbstractLayoutElement<TLTablePanelTO> {

    /**
     * Constructor of the element
     * @param configBean table panel bean
     */
    public TLTablePanelElement(TLTablePanelTO configBean) {
        // Row elements require this table as their direct parent.
        super(configBean);
    }
}
