/*
 * Template element for the fieldLabel tag and its TCFieldLabelTO bean; validation does nothing, it
 * is always applicable, and only customization is specific.
 */
package com.garnolor.rdm.templates.server.config.elements.content;

import com.garnolor.mdm.shared.to.templates.content.TCFieldLabelTO;
import com.garnolor.rdm.templates.server.annotation.TemplateBeanDescriptor;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElement;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElementCustomizationContext;

/**
 * Element of configuration - configuration extracted from fieldLabel TAGs
 *
 */
@TemplateBeanDescriptor(tag = "fieldLabel", bean = TCFieldLabelTO.class)
public class TCFieldLabelElement extends AbstractContentElement<TCFieldLabelTO> {
    /**
     * Creates new instance.
     *
     * @param config configuration bean
     */
    public TCFieldLabelElement(TCFieldLabelTO config) {
        super(config);
    }

    @Override
    public ITemplateElement<TCFieldLabelTO> customize(ITemplateElementCustomizationContext context) {
        // Customization yields a new element around a cloned bean whose actions were customized
        // for the home entity of the context.
        return new TCFieldLabelElement(createCustomizedBean(context));
    }
}
