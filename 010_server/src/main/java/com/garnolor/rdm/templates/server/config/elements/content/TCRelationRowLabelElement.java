/*
 * Template element for the relationRowLabel tag that, unlike the plain content elements, checks
 * its place in the template tree during validation by delegating to its own validator.
 * Customization still clones the bean with context-customized actions into a new element, and
 * applicability stays always true.
 */
package com.garnolor.rdm.templates.server.config.elements.content;

import com.garnolor.mdm.shared.to.templates.content.BaseTemplateConfigObjectTO;
import com.garnolor.mdm.shared.to.templates.content.TCRelationRowLabelTO;
import com.garnolor.rdm.templates.server.annotation.TemplateBeanDescriptor;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElement;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElementCustomizationContext;
import com.garnolor.rdm.templates.server.utils.TreeElement;
import com.garnolor.rdm.templates.server.validation.ITemplateValidationContext;
import com.garnolor.rdm.templates.server.validation.TCRelationRowLabelValidator;

/**
 * Element of configuration - configuration extracted from 'relationRowLabel' TAGs
 * 
 *
 */
@TemplateBeanDescriptor(tag = "relationRowLabel", bean = TCRelationRowLabelTO.class)
public class TCRelationRowLabelElement extends AbstractContentElement<TCRelationRowLabelTO> {
    /**
     * Each instance creates its own validator, so the element returned by customize gets a fresh
     * one rather than sharing this one.
     */
    private final TCRelationRowLabelValidator validator = new TCRelationRowLabelValidator();

    /**
     * Creates new instance.
     *
     * @param config configuration bean
     */
    public TCRelationRowLabelElement(TCRelationRowLabelTO config) {
        super(config);
    }

    @Override
    public void validate(TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> treeElement, ITemplateValidationContext context) {
        // Passes the tree element, the context's template path and the context itself to the
        // validator; this method adds no checks of its own.
        validator.validate(treeElement, context.getTemplatePath(), context);
    }

    @Override
    public ITemplateElement<TCRelationRowLabelTO> customize(ITemplateElementCustomizationContext context) {
        // The copy is built through the constructor, so it carries a cloned bean and a new
        // validator.
        return new TCRelationRowLabelElement(createCustomizedBean(context));
    }
}
