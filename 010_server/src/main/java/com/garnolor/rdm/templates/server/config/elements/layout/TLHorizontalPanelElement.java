package com.garnolor.rdm.templates.server.config.elements.layout;

import com.garnolor.mdm.shared.to.templates.layout.TLHorizontalPanelTO;
import com.garnolor.rdm.templates.server.annotation.TemplateBeanDescriptor;

/**
 * Holder of {@link TLHorizontalPanelTO} bean.
 */
@TemplateBeanDescriptor(tag = "horizontalPanel", bean = TLHorizontalPanelTO.class)
public class TLHorizontalPanelElement extends AbstractLayoutElement<TLHorizontalPanelTO> {

    /**
     * Constructor of the element
     * @param configBean horizontal panel bean
     */
    public TLHorizontalPanelElement(TLHorizontalPanelTO configBean) {
        // Adds nothing beyond the tag mapping. Applicability and hide-when-empty come from
        // AbstractLayoutElement.
        super(configBean);
    }
}
