package com.garnolor.rdm.templates.server.config.elements.layout;

import com.garnolor.mdm.shared.to.templates.layout.TLSplitMasterTO;
import com.garnolor.rdm.templates.server.annotation.TemplateBeanDescriptor;
import com.garnolor.rdm.templates.server.validation.TemplateParentRestriction;

/**
 * Holder of {@link TLSplitMasterTO} bean.
 */
@TemplateBeanDescriptor(tag = "splitMaster", bean = TLSplitMasterTO.class)
@TemplateParentRestriction(TLSplitPanelElement.class)
public class TLSplitMasterElement extends AbstractLayoutElement<TLSplitMasterTO> {

    /**
     * Constructor of the element
     * @param configBean split master bean
     */
    public TLSplitMasterElement(TLSplitMasterTO configBean) {
        // Allowed only directly under a split panel, which in turn accepts only master and detail
        // children.
        super(configBean);
    }
}
