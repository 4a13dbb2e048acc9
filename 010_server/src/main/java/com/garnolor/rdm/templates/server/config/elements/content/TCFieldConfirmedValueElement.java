/*
 * Template element for the fieldConfirmedValue tag and its TCFieldConfirmedValueTO bean; its
 * validation does nothing and it is always applicable, so customize is the only behaviour of its
 * own.
 */
package com.garnolor.rdm.templates.server.config.elements.content;

import com.garnolor.mdm.shared.to.templates.content.TCFieldConfirmedValueTO;
import com.garnolor.rdm.templates.server.annotation.TemplateBeanDescriptor;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElement;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElementCustomizationContext;

/**
 * Element of configuration - configuration extracted from fieldConfirmedValue TAGs
 *
 */
@TemplateBeanDescriptor(tag = "fieldConfirmedValue", bean = TCFieldConfirmedValueTO.class)
public class TCFieldConfirmedValueElement extends AbstractContentElement<TCFieldConfirmedValueTO> {
    /**
     * Creates new instance.
     *
     * @param config configuration bean
     */
    public TCFieldConfirmedValueElement(TCFieldConfirmedValueTO config) {
        super(config);
    }

    @Override
    public ITemplateElement<TCFieldConfirmedValueTO> customize(ITemplateElementCustomizationContext context) {
        // Returns a new element wrapping a cloned bean with context-customized actions, so the
        // caller receives a copy rather than this element's bean.
        return new TCFieldConfirmedValueElement(createCustomizedBean(context));
    }
}
