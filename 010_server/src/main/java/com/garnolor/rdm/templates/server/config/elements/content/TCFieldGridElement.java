/*
 * Template element for the fieldGrid tag and its TCFieldGridTO bean; it keeps the inherited no-op
 * validation and always-true applicability.
 */
package com.garnolor.rdm.templates.server.config.elements.content;

import com.garnolor.mdm.shared.to.templates.content.TCFieldGridTO;
import com.garnolor.rdm.templates.server.annotation.TemplateBeanDescriptor;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElement;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElementCustomizationContext;

/**
 * Element of configuration extracted from fieldGrid TAGs
 *
 */
@TemplateBeanDescriptor(tag = "fieldGrid", bean = TCFieldGridTO.class)
public class TCFieldGridElement extends AbstractContentElement<TCFieldGridTO> {
    /**
     * Creates new instance.
     *
     * @param config configuration bean
     */
    public TCFieldGridElement(TCFieldGridTO config) {
        super(config);
    }

    @Override
    public ITemplateElement<TCFieldGridTO> customize(ITemplateElementCustomizationContext context) {
        // Builds the customized copy from a cloned bean with context-customized actions, leaving
        // this element's own bean as the source rather than the target.
        return new TCFieldGridElement(createCustomizedBean(context));
    }
}
