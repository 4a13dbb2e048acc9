/*
 * Template element for the rowIterator tag, which iterates rows reached through a relation of the
 * base entity. validate runs the iterator validator and, when the context has no errors, resolves
 * the relation, caches its descriptor and sets the bean's base entity to the relation's target
 * entity, or to null when the relation does not resolve. isApplicable checks the user's access to
 * the relation's entities from this element's bean and the cached descriptor. customize clones the
 * bean, customizes header and body actions against the original's base entity, and hands the
 * descriptor on to the new element.
 */
package com.garnolor.rdm.templates.server.config.elements.content;

import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.dqc.commons.util.reflect.ReflectionException;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.mdm.shared.data.IDataRelationDescriptor;
import com.garnolor.mdm.shared.to.templates.content.BaseTemplateConfigObjectTO;
import com.garnolor.mdm.shared.to.templates.content.TCRowIteratorTO;
import com.garnolor.rdm.templates.server.annotation.TemplateBeanDescriptor;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElement;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElementCustomizationContext;
import com.garnolor.rdm.templates.server.utils.CustomizationUtils;
import com.garnolor.rdm.templates.server.utils.TreeElement;
import com.garnolor.rdm.templates.server.utils.ValidationUtils;
import com.garnolor.rdm.templates.server.validation.ITemplateValidationContext;
import com.garnolor.rdm.templates.server.validation.TCRowIteratorValidator;

/**
 * Element of configuration extracted from rowIterator TAGs
 *
 */
@TemplateBeanDescriptor(tag = "rowIterator", bean = TCRowIteratorTO.class)
public class TCRowIteratorElement extends AbstractContentElement<TCRowIteratorTO> {
    private final TCRowIteratorValidator validator = new TCRowIteratorValidator();
    /**
     * Set only by validate; null before validation, after a failed validation, or when the
     * relation does not resolve.
     */
    private IDataRelationDescriptor<String> relationDescriptor;

    /**
     * Creates new instance.
     *
     * @param config element configuration
     */
    public TCRowIteratorElement(TCRowIteratorTO config) {
        super(config);
    }

    @Override
    public void validate(TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> treeElement, ITemplateValidationContext context) {        
        validator.validate(treeElement, context.getTemplatePath(), context);
        // With errors already reported, neither the descriptor nor the base entity is changed.
        if (!context.hasErrors()) {
            TCRowIteratorTO iBean = (TCRowIteratorTO) treeElement.getElement().getConfigBean();
            // The descriptor is resolved from the context's base entity name and the configured
            // relation, and the base entity then becomes its target entity or null, so an unknown
            // relation clears any previous base entity.
            relationDescriptor = context.resolveRelationDescriptor(context.getBaseEntity().getName(), iBean.getRelation());

            // update base entity from chosen relation
            iBean.setBaseEntity(relationDescriptor != null ? relationDescriptor.getToEntityName() : null);
        }
    }

    /**
     * Unlike the row grid, reads the relation name from this element's own bean rather than from
     * the tree element's bean.
     */
    @Override
    public boolean isApplicable(TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> treeElement, ITemplateElementCustomizationContext context) {
        // check whether rows may be shown to user
        boolean applicable = ValidationUtils.checkRelationEntitiesAccessible(bean.getRelation(), relationDescriptor, context, true);

        return applicable;
    }

    @Override
    public ITemplateElement<TCRowIteratorTO> customize(ITemplateElementCustomizationContext context) {
        try {
            TCRowIteratorTO out = (TCRowIteratorTO) ObjectUtils.cloneBean(getConfigBean());
            // The original bean's base entity, as set during validation, selects the entity for
            // action rights; the original supplies the actions and the clone receives the
            // customized ones.
            CustomizationUtils.customizeHeaderBodyElementActions(bean.getBaseEntity(), bean, out, context);
            TCRowIteratorElement rie = new TCRowIteratorElement(out);
            // The constructor does not set the descriptor, so the copy takes the one this element
            // resolved during validation for its own applicability checks.
            if (relationDescriptor != null) {
                rie.relationDescriptor = relationDescriptor;
            }
            return rie;
        } catch (ReflectionException e) {
            throw new WrappingRuntimeException(e);
        }
    }
}
