/*
 * Holds one template model bound to an optional entity and a parameter set, with a key built from
 * the template name, entity and a hash of the parameters. The constructor copies the model it is
 * given, so each prototype works on a model of its own. An alias name, when present, replaces the
 * entity in getEntity and thus in the key. copy makes a new prototype with copied parameters, a
 * model copied onto a new root and no alias.
 */
package com.garnolor.rdm.templates.server.config;

import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.mdm.shared.to.templates.content.BaseTemplateConfigObjectTO;
import com.garnolor.mdm.shared.to.templates.content.TemplateParameterTO;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElement;
import com.garnolor.rdm.templates.server.utils.TreeElement;
import com.garnolor.rdm.templates.server.validation.ITemplateValidationContextDataProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Runtime prototype holding model for particular parameterized (or not) template bound to (optional) entity
 *
 *
 */
public class TemplateModelPrototype {
    private final String entity;
    private final TemplateParameterTO[] parameters;
    private final TemplateModel model;
    private final String key;

    /**
     * When present, replaces the stored entity in getEntity and in the key.
     */
    private final Optional<String> aliasName;

    /**
     * The alias, entity and model must be assigned before the key, because calculateKey reads the
     * model's name and getEntity, which checks the alias. A null entity falls back to the model's
     * trimmed base entity.
     */
    private TemplateModelPrototype(final String entity,
            final TemplateParameterTO[] parameters,
            final TemplateModel model,
            final Optional<String> aliasName) {
        this.aliasName = aliasName;
        this.entity = entity != null ? entity : model.getBaseEntity();
        this.parameters = parameters;
        // The model is copied with its current root, so changes through this prototype do not
        // affect the caller's model.
        this.model = model.copy(null); // make an own copy of the model
        this.key = calculateKey();
    }

    public static TemplateModelPrototype createPrototype(final String entity,
            final TemplateParameterTO[] parameters,
            final TemplateModel model,
            final Optional<String> aliasName) {

        return new TemplateModelPrototype(entity, parameters, model, aliasName);
    }

    public void validate(final ITemplateValidationContextDataProvider provider /* todo: e.g. can access prepared model */) {
    }

    /**
     * Joins name, entity and parameter hash with "_"; with no parameters the last element is "0".
     */
    public static String calculateKey(final String name, final String entity, final TemplateParameterTO[] parameters) {
        return StringUtil.join(new String[] { name, entity, String.valueOf(hashParameters(parameters)) }, "_");
    }

    private String calculateKey() {
        return calculateKey(model.getName(), getEntity(), parameters);
    }

    /**
     * Null or empty arrays hash to 0; otherwise the element hashes are combined with prime 31 from
     * a start of 1, so one parameter with hash h gives 31 + h, and two give 31 * (31 + h1) + h2.
     */
    private static int hashParameters(final TemplateParameterTO[] parameters) {
        if ((parameters == null) || (parameters.length == 0)) {
            return 0;
        }

        final int prime = 31;
        int result = 1;
        for (final Object element : parameters) {
            result = prime * result + (element == null ? 0 : element.hashCode());
        }
        return result;
    }

    public String getName() {
        return model.getName();
    }

    public String getEntity() {
        // The alias, when present, takes precedence over the stored entity.
        return getAliasName().orElse(entity);
    }

    public String getKey() {
        return key;
    }

    public TemplateModel getModel() {
        return model;
    }

    public TemplateParameterTO[] getParameters() {
        return parameters;
    }

    /**
     * Copies each parameter through its copy method; a null array gives an empty array, which
     * hashes to 0 just as null does.
     */
    private TemplateParameterTO[] safeCopy(final TemplateParameterTO[] params) {
        final List<TemplateParameterTO> out = new ArrayList<>();
        if (params != null) {
            for (final TemplateParameterTO par : params) {
                out.add(par.copy());
            }
        }
        return out.toArray(new TemplateParameterTO[0]);
    }

    /**
     * Uses the stored entity and drops the alias, so the copy's getEntity and key may differ from
     * this prototype's. The copied model is copied once more by the constructor.
     */
    public TemplateModelPrototype copy(final TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> newRoot) {
        return new TemplateModelPrototype(entity, safeCopy(parameters), model.copy(newRoot), Optional.empty());
    }

    /**
     * Compares names with String.equals, so matching is case-sensitive; a prototype with no entity
     * matches any name, null included.
     */
    public boolean isOnEntity(final String entityName) {
        final String mEntity = getEntity();
        if (mEntity != null) { // bound to specific entity
            return mEntity.equals(entityName);
        } else {
            // not bound to specific entity - applicable everywhere
            return true;
        }
    }

    public boolean isEntity() {
        return getEntity() != null;
    }

    public Optional<String> getAliasName() {
        return aliasName;
    }
}
