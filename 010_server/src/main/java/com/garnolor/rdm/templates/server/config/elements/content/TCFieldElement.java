/*
 * Template element for the field tag and its TCFieldTO bean; validation does nothing, it is always
 * applicable, and customize returns a copy.
 */
package com.garnolor.rdm.templates.server.config.elements.content;

import com.garnolor.mdm.shared.to.templates.content.TCFieldTO;
import com.garnolor.rdm.templates.server.annotation.TemplateBeanDescriptor;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElement;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElementCustomizationContext;

/**
 * Element of configuration - configuration extracted from field TAGs
 *
 */
@TemplateBeanDescriptor(tag = "field", bean = TCFieldTO.class)
public class TCFieldElement extends AbstractContentElement<TCFieldTO> {
    /**
     * Creates new instance.
     *
     * @param config element configuration
     */
    public TCFieldElement(TCFieldTO config) {
        super(config);
    }

    @Override
    public ITemplateElement<TCFieldTO> customize(ITemplateElementCustomizationContext context) {
        // The new element wraps a cloned bean carrying actions customized for the context's home
        // entity, not this element's bean.
        return new TCFieldElement(createCustomizedBean(context));
    }
}
