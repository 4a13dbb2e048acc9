/*
 * Template element for the image tag and its TCImageTO bean; it keeps the inherited no-op
 * validation and always-true applicability.
 */
package com.garnolor.rdm.templates.server.config.elements.content;

import com.garnolor.mdm.shared.to.templates.content.TCImageTO;
import com.garnolor.rdm.templates.server.annotation.TemplateBeanDescriptor;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElement;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElementCustomizationContext;

/**
 * Element of configuration - configuration extracted from image TAGs
 * 
 *
 */
@TemplateBeanDescriptor(tag = "image", bean = TCImageTO.class)
public class TCImageElement extends AbstractContentElement<TCImageTO> {

    /**
     * Creates new instance.
     *
     * @param config configs
     */
    public TCImageElement(TCImageTO config) {
        super(config);
    }

    @Override
    public ITemplateElement<TCImageTO> customize(ITemplateElementCustomizationContext context) {
        // Returns a new element on a cloned bean with context-customized actions, not this element
        // with its bean modified.
        return new TCImageElement(createCustomizedBean(context));
    }
    
    

}
