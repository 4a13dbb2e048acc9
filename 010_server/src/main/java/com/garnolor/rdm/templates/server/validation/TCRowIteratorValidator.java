/*
 * Validates a row-iterator content element. Its relation is resolved from the base entity, and an
 * unresolvable relation is an error that ends validation early. When a row template is named, it
 * must exist for the relation's target entity with ROW context and the given parameters. When none
 * is named, the passed parameters must have no duplicate names and must cover every parameter
 * declared by the current template. A sort whose column is not a field of the target entity is
 * removed from the config bean and reported as a warning.
 */
package com.garnolor.rdm.templates.server.validation;

import com.garnolor.mdm.shared.data.IDataRelationDescriptor;
import com.garnolor.mdm.shared.template.TemplateContextType;
import com.garnolor.mdm.shared.to.templates.content.BaseTemplateConfigObjectTO;
import com.garnolor.mdm.shared.to.templates.content.TCRowIteratorTO;
import com.garnolor.mdm.shared.to.templates.content.TemplateParameterTO;
import com.garnolor.mdm.shared.to.templates.elements.TSortInfoTO;
import com.garnolor.rdm.templates.server.config.TemplateModel;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElement;
import com.garnolor.rdm.templates.server.utils.TreeElement;

import java.util.HashSet;
import java.util.Set;

/**
 * Validator of iterators.
 */
public class TCRowIteratorValidator implements IElementValidator {

    @Override
    public void validate(TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> object, String templateName, ITemplateValidationContext context) {
        TCRowIteratorTO config = (TCRowIteratorTO) object.getElement().getConfigBean();
        String relation = config.getRelation();
        String errPrefix = prefix(config.getLayoutId(), templateName);
        // There is no separate null check on the relation here; only a null descriptor stops
        // validation.
        IDataRelationDescriptor<String> relDesc = context.resolveRelationDescriptor(context.getBaseEntity().getName(), relation);
        if (relDesc == null) {
            context.error(errPrefix + "invalid relation value '" + relation + "'");
            return; // not much to validate more...
        }
        String baseEntity = relDesc.getToEntityName();
        String template = config.getTemplate();
        if (template != null) {
            // The lookup uses the relation's target entity, not the base entity. Per the interface
            // contract, ensureTemplate may also accept a helper template.
            if (!context.ensureTemplate(baseEntity, template, TemplateContextType.ROW, config.getTemplateParameters())) {
                context.error(errPrefix + "template '" + template + "' cannot be found");
            }
        } else {

            TemplateModel.TemplateParameterDeclarations declParams =  context.getParameterDeclarations();
            TemplateParameterTO[] pars = config.getTemplateParameters();
            // Set.add returns false for a name already seen, so passing parameters [a, b, a]
            // produces one duplicate error, for a.
            Set<String> definedParams = new HashSet<String>();
            if (pars != null) {
                for (TemplateParameterTO p : pars) {
                    if (!definedParams.add(p.getName())) {
                        context.error("Template '" + templateName + "', RowIterator: duplicated definition of parameter '" + p.getName() + "'");
                    }
                }
            }
            // Every parameter declared by the enclosing template must be passed. With declarations
            // {a, c} and passed {a, b}, c is reported as missing. Extra passed parameters such as
            // b are not reported.
            for (String declParam : declParams.getDeclaredParameters()) {
                if (!definedParams.contains(declParam)) {
                    context.error("Template '" + templateName + "', RowIterator: missing parameter '" + declParam + " for calling row template '" + template + "'");

                }
            }

        }
        TSortInfoTO sort = config.getSort();
        if (sort != null) {
            String column = sort.getColumn();
            if (!context.hasEntityField(baseEntity, column)) {
                // As in the grid validator, an invalid sort is cleared on the model and only
                // warned about, so validation can still succeed.
                config.setSort(null);
                context.warning(errPrefix + "missing column '" + column + "' in entity '" + baseEntity + "', ignoring configured sort: " + sort);
            }
        }
    }

    private String prefix(String panelId, String templateName) {
        return "[Template '" + templateName + "'][Panel:'" + panelId + "'][RowIterator]:";
    }
}
