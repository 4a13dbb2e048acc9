/*
 * Template element for the fieldDescription tag and its TCFieldDescriptionTO bean; it inherits a
 * validation that does nothing and applicability that is always true, and only overrides
 * customize.
 */
package com.garnolor.rdm.templates.server.config.elements.content;

import com.garnolor.mdm.shared.to.templates.content.TCFieldDescriptionTO;
import com.garnolor.rdm.templates.server.annotation.TemplateBeanDescriptor;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElement;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElementCustomizationContext;

/**
 * Element of configuration - configuration extracted from fieldDescription TAGs
 *
 */
@TemplateBeanDescriptor(tag = "fieldDescription", bean = TCFieldDescriptionTO.class)
public class TCFieldDescriptionElement extends AbstractContentElement<TCFieldDescriptionTO> {
    /**
     * Creates new instance.
     *
     * @param config configuration bean
     */
    public TCFieldDescriptionElement(TCFieldDescriptionTO config) {
        super(config);
    }

    @Override
    public ITemplateElement<TCFieldDescriptionTO> customize(ITemplateElementCustomizationContext context) {
        // Wraps a cloned bean whose actions were customized for the context in a fresh element of
        // the same type.
        return new TCFieldDescriptionElement(createCustomizedBean(context));
    }
}
