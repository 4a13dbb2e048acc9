/*
 * Template element for the fieldValidity tag and its TCFieldValidityTO bean; it inherits a
 * validation that does nothing and applicability that is always true.
 */
package com.garnolor.rdm.templates.server.config.elements.content;

import com.garnolor.mdm.shared.to.templates.content.TCFieldValidityTO;
import com.garnolor.rdm.templates.server.annotation.TemplateBeanDescriptor;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElement;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElementCustomizationContext;

/**
 * Element of configuration - configuration extracted from fieldValidity TAGs
 *
 */
@TemplateBeanDescriptor(tag = "fieldValidity", bean = TCFieldValidityTO.class)
public class TCFieldValidityElement extends AbstractContentElement<TCFieldValidityTO> {
    /**
     * Creates new instance.
     *
     * @param config configuration bean
     */
    public TCFieldValidityElement(TCFieldValidityTO config) {
        super(config);
    }

    @Override
    public ITemplateElement<TCFieldValidityTO> customize(ITemplateElementCustomizationContext context) {
        // Returns a separate element built on a cloned bean with actions customized for the
        // context, so the customized result does not share this element's bean.
        return new TCFieldValidityElement(createCustomizedBean(context));
    }
}
