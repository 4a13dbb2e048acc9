/*
 * Checks a row-grid content element against the data model. Its relation must be set and must
 * resolve from the base entity. Any configured sort column must exist in the entity the relation
 * points to. A missing or unresolvable relation is reported as an error and ends the check. An
 * unknown sort column is removed from the config bean and reported only as a warning.
 */
package com.garnolor.rdm.templates.server.validation;

import com.garnolor.mdm.shared.data.IDataRelationDescriptor;
import com.garnolor.mdm.shared.to.templates.content.BaseTemplateConfigObjectTO;
import com.garnolor.mdm.shared.to.templates.content.TCRowGridTO;
import com.garnolor.mdm.shared.to.templates.elements.TSortInfoTO;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElement;
import com.garnolor.rdm.templates.server.utils.TreeElement;

/**
 * Validator for grids.
 */
public class TCListGridValidator implements IElementValidator {

    @Override
    public void validate(TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> object, String templateName, ITemplateValidationContext context) {
        // The cast is unchecked, so this validator must only receive elements whose config bean is
        // a TCRowGridTO.
        TCRowGridTO list = (TCRowGridTO) object.getElement().getConfigBean();
        String relation = list.getRelation();
        String errPrefix = prefix(list.getLayoutId(), templateName);
        if (relation == null) {
            context.error(errPrefix + "missing 'relation' attribute in content for layout '" + list.getLayoutId() + "' in template '" + templateName + "'");
            return;
        }
        // The relation is resolved from the base entity, but the sort column below is checked
        // against the relation's target entity, not the base entity.
        IDataRelationDescriptor<String> relDesc = context.resolveRelationDescriptor(context.getBaseEntity().getName(), relation);
        if (relDesc == null) {
            context.error(errPrefix + "invalid relation value '" + relation + "'");
            return; // not much to validate more...
        }
        TSortInfoTO sort = list.getSort();
        if (sort != null) {
            String baseEntity = relDesc.getToEntityName();
            String column = sort.getColumn();
            if (!context.hasEntityField(baseEntity, column)) {
                // This changes the model: clearing the sort lets validation pass with a warning
                // and the invalid column is dropped.
                list.setSort(null);
                context.warning(errPrefix + "missing column '" + column + "' in entity '" + baseEntity + "', ignoring configured sort: " + sort);
            }
        }
    }

    private String prefix(String panelId, String templateName) {
        return "template '" + templateName + "', content for panel '" + panelId + "': ";
    }
}
