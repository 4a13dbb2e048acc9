/*
 * Template element for the rowGrid tag, whose rows come from a relation of the base entity.
 * validate runs the grid validator and, only when the context reports no errors, resolves the
 * relation, caches its descriptor and sets the bean's base entity to the relation's target entity.
 * isApplicable uses the cached descriptor to decide whether the rows may be shown, and customize
 * clones the bean, customizes header and body actions and carries the descriptor into the new
 * element. validate is the only place that sets the descriptor, so without it the other two
 * methods see null.
 */
package com.garnolor.rdm.templates.server.config.elements.content;

import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.dqc.commons.util.reflect.ReflectionException;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.mdm.shared.data.IDataRelationDescriptor;
import com.garnolor.mdm.shared.to.templates.content.BaseTemplateConfigObjectTO;
import com.garnolor.mdm.shared.to.templates.content.TCRowGridTO;
import com.garnolor.rdm.templates.server.annotation.TemplateBeanDescriptor;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElement;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElementCustomizationContext;
import com.garnolor.rdm.templates.server.utils.CustomizationUtils;
import com.garnolor.rdm.templates.server.utils.TreeElement;
import com.garnolor.rdm.templates.server.utils.ValidationUtils;
import com.garnolor.rdm.templates.server.validation.ITemplateValidationContext;
import com.garnolor.rdm.templates.server.validation.TCListGridValidator;

/**
 * Element of configuration extracted from rowGrid TAGs
 */
@TemplateBeanDescriptor(tag = "rowGrid", bean = TCRowGridTO.class)
public class TCRowGridElement extends AbstractContentElement<TCRowGridTO> {
    private final TCListGridValidator validator = new TCListGridValidator();
    /**
     * Relation resolved during validation; it stays null until then, or when the relation name
     * does not resolve.
     */
    private IDataRelationDescriptor<String> relationDescriptor;

    /**
     * Creates new instance.
     *
     * @param config configuration bean
     */
    public TCRowGridElement(TCRowGridTO config) {
        super(config);
    }

    @Override
    public void validate(TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> treeElement, ITemplateValidationContext context) {
        validator.validate(treeElement, context.getTemplatePath(), context);
        // Resolution is skipped once the context reports errors, leaving the descriptor and the
        // bean's base entity untouched.
        if (!context.hasErrors()) {
            // update base entity from chosen relation
            TCRowGridTO cfg = (TCRowGridTO) treeElement.getElement().getConfigBean();
            // Looked up from the context's base entity name and the configured relation name; e.g.
            // base entity "Order" with relation "items" yields a descriptor whose target entity
            // becomes the grid's base entity.
            relationDescriptor = context.resolveRelationDescriptor(context.getBaseEntity().getName(), cfg.getRelation());
            // An unresolved relation leaves the bean's previous base entity in place, whereas the
            // row iterator sets it to null.
            if (relationDescriptor != null) {
                cfg.setBaseEntity(relationDescriptor.getToEntityName());
            }
        }
    }

    @Override
    public boolean isApplicable(TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> treeElement, ITemplateElementCustomizationContext context) {
        // check whether rows may be shown to user
        TCRowGridTO cfg = (TCRowGridTO) treeElement.getElement().getConfigBean();
        String relName = cfg.getRelation();
        // The relation name is read from the tree element's bean rather than this element's own
        // bean.
        return ValidationUtils.checkRelationEntitiesAccessible(relName, relationDescriptor, context, true);
    }

    @Override
    public ITemplateElement<TCRowGridTO> customize(ITemplateElementCustomizationContext context) {
        try {
            TCRowGridTO out = (TCRowGridTO) ObjectUtils.cloneBean(getConfigBean());
            // Actions are customized against the original bean's base entity, which validation may
            // have replaced with the relation's target; the original supplies the actions and the
            // clone receives the result.
            CustomizationUtils.customizeHeaderBodyElementActions(bean.getBaseEntity(), bean, out, context);
            TCRowGridElement outEl = new TCRowGridElement(out);
            // The constructor leaves the descriptor null, so it is copied here so that
            // applicability checks on the customized element see the same relation.
            outEl.relationDescriptor = this.relationDescriptor;
            return outEl;
        } catch (ReflectionException e) {
            throw new WrappingRuntimeException(e);
        }
    }
}
