/*
 * Template element for the label tag and its TCLabelTO bean; validation does nothing, it is always
 * applicable, and customize returns a copy.
 */
package com.garnolor.rdm.templates.server.config.elements.content;

import com.garnolor.mdm.shared.to.templates.content.TCLabelTO;
import com.garnolor.rdm.templates.server.annotation.TemplateBeanDescriptor;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElement;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElementCustomizationContext;

/**
 * Element of configuration - configuration extracted from label TAGs
 * 
 *
 */
@TemplateBeanDescriptor(tag = "label", bean = TCLabelTO.class)
public class TCLabelElement extends AbstractContentElement<TCLabelTO> {
    /**
     * Creates new instance.
     *
     * @param config configs
     */
    public TCLabelElement(TCLabelTO config) {
        super(config);
    }

    @Override
    public ITemplateElement<TCLabelTO> customize(ITemplateElementCustomizationContext context) {
        // The new element wraps a cloned bean whose actions were customized for the home entity
        // taken from the context.
        return new TCLabelElement(createCustomizedBean(context));
    }    
}
