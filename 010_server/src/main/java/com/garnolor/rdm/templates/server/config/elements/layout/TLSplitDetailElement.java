package com.garnolor.rdm.templates.server.config.elements.layout;

import com.garnolor.mdm.shared.to.templates.layout.TLSplitDetailTO;
import com.garnolor.rdm.templates.server.annotation.TemplateBeanDescriptor;
import com.garnolor.rdm.templates.server.validation.TemplateParentRestriction;

/**
 * Holder of {@link TLSplitDetailTO} bean.
 */
@TemplateBeanDescriptor(tag = "splitDetail", bean = TLSplitDetailTO.class)
@TemplateParentRestriction(TLSplitPanelElement.class)
public class TLSplitDetailElement extends AbstractLayoutElement<TLSplitDetailTO> {

    /**
     * Constructor of the element
     * @param configBean split detail bean
     */
    public TLSplitDetailElement(TLSplitDetailTO configBean) {
        // Allowed only directly under a split panel, which in turn accepts only master and detail
        // children.
        super(configBean);
    }
}
