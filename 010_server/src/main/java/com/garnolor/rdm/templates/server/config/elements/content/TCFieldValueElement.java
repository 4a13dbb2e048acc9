/*
 * Template element for the fieldValue tag and its TCFieldValueTO bean; validation does nothing, it
 * is always applicable, and customize produces a copy.
 */
package com.garnolor.rdm.templates.server.config.elements.content;

import com.garnolor.mdm.shared.to.templates.content.TCFieldValueTO;
import com.garnolor.rdm.templates.server.annotation.TemplateBeanDescriptor;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElement;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElementCustomizationContext;

/**
 * Element of configuration - configuration extracted from fieldValue TAGs
 * 
 *
 */
@TemplateBeanDescriptor(tag = "fieldValue", bean = TCFieldValueTO.class)
public class TCFieldValueElement extends AbstractContentElement<TCFieldValueTO> {
    /**
     * Creates new instance.
     *
     * @param config configuration bean
     */
    public TCFieldValueElement(TCFieldValueTO config) {
        super(config);
    }

    @Override
    public ITemplateElement<TCFieldValueTO> customize(ITemplateElementCustomizationContext context) {
        // The copy wraps a cloned bean whose actions were customized against the home entity of
        // the context's data context.
        return new TCFieldValueElement(createCustomizedBean(context));
    }
}
