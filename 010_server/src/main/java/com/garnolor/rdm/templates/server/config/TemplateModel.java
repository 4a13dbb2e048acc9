/*
 * Holds one configured template in memory: its element tree, name, checksum, the mappings that
 * tell where it applies, its slot options, its declared parameter names and its parts. The main
 * constructor rejects mappings without a context type. TemplateParts is built from configuration
 * with problems reported to the processing context, and its definitions and providers compile
 * their expressions only when validate is called. Compiled expressions give the column names that
 * collectDrivingFields merges. copy builds a new model that shares the root and the parameter
 * declarations but holds its own mappings, parts and slot options.
 */
package com.garnolor.rdm.templates.server.config;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.expressions.compile.IGeneralExpressionCompiler;
import com.garnolor.dqc.expressions.model.elements.ColumnValue;
import com.garnolor.dqc.expressions.model.util.ExpressionConfigException;
import com.garnolor.dqc.expressions.model.util.IExpressionTreeVisitor;
import com.garnolor.dqc.expressions.model.util.IGeneralExpression;
import com.garnolor.mdm.shared.template.TemplateContextType;
import com.garnolor.mdm.shared.to.templates.TemplateMappingsModelTO;
import com.garnolor.mdm.shared.to.templates.TemplateParameterDeclarationTO;
import com.garnolor.mdm.shared.to.templates.TemplatePartDefinitionTO;
import com.garnolor.mdm.shared.to.templates.TemplatePartProviderTO;
import com.garnolor.mdm.shared.to.templates.TemplatePartsTO;
import com.garnolor.mdm.shared.to.templates.TemplateRequestConfigTO;
import com.garnolor.mdm.shared.to.templates.TemplateSetupTO;
import com.garnolor.mdm.shared.to.templates.TemplateSlotOptionTO;
import com.garnolor.mdm.shared.to.templates.content.BaseTemplateConfigObjectTO;
import com.garnolor.rdm.templates.server.ITemplateConfigurationProcessingContext;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElement;
import com.garnolor.rdm.templates.server.utils.TreeElement;
import com.garnolor.rdm.templates.server.validation.ITemplateValidationContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Core in memory tracked business representation of a configured template
 *
 *
 */
public class TemplateModel {
    /**
     * Element tree of the template; copy keeps this reference unless a new root is supplied.
     */
    private final TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> root; // short access
    /**
     * Passed through unchanged by copy, so every copy reports the checksum of the configuration it
     * came from.
     */
    private final String checksum;
    private final String name;
    private final TemplateParts parts;
    private final TemplateMappingsModel mappings;
    private final TemplateSlotOptions slotOptions;
    private final TemplateParameterDeclarations parameterDeclarations;

    /**
     * Converts transfer objects into the model types; a null setup gives an empty TemplateParts,
     * and part problems go to the context's error reporting rather than being thrown.
     */
    public TemplateModel(final String name,
            final TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> root, final TemplateSetupTO setup,
            final TemplateMappingsModelTO mappings, final TemplateSlotOptionTO[] options,
            final TemplateParameterDeclarationTO[] parameters, final String inputChecksum,
            final ITemplateConfigurationProcessingContext context) {
        this(name, root, TemplateParts.from(setup != null ? setup.getParts() : null, context),
                TemplateMappingsModel.from(mappings), TemplateSlotOptions.from(options),
                TemplateParameterDeclarations.from(parameters), inputChecksum);
    }

    /**
     * Fails with IllegalStateException when the mappings carry no context type, because
     * getContextType and the dynamic checks below rely on it.
     */
    public TemplateModel(final String name,
            final TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> root,
            final TemplateParts parts,
            final TemplateMappingsModel mappingsModel,
            final TemplateSlotOptions slotOptions,
            final TemplateParameterDeclarations parameters,
            final String checksum) {
        this.name = name;
        this.root = root;
        this.mappings = mappingsModel;
        this.parameterDeclarations = parameters;
        this.slotOptions = slotOptions;
        this.checksum = checksum;
        this.parts = parts;
        if (mappings.getContextType() == null) {
            throw new IllegalStateException("Missing contextType in mappings for template '" + name + "'");
        }
    }

    public TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> getRoot() {
        return root;
    }

    public String getName() {
        return name;
    }

    public TemplateContextType getContextType() {
        return mappings.getContextType();
    }

    public String getChecksum() {
        return checksum;
    }

    public TemplateSlotOptions getSlotOptions() {
        return slotOptions;
    }

    public TemplateMappingsModel getMappings() {
        return mappings;
    }

    public TemplateParts getParts() {
        return parts;
    }

    public TemplateParameterDeclarations getParameterDeclarations() {
        return parameterDeclarations;
    }

    /**
     * Trims the mapped entity and treats a blank value as absent, so an entity of "  " gives null
     * and needsDynamicEntityResolution may then return true.
     */
    public String getBaseEntity() {
        return mappings != null ? StringUtil.trimToNull(mappings.getEntity()) : null;
    }

    /**
     * Model of template mapping - conditions under which the template can be applied
     *
     *
     */
    public static class TemplateMappingsModel {
        private final String slot;
        private final String entity;
        /**
         * Modes and roles are filled from copies of the caller's sets, so later changes to those
         * sets do not reach the model.
         */
        private final Set<String> modes = new HashSet<>();
        private final Set<String> roles = new HashSet<>();
        private final String refRelation;
        private final TemplateContextType contextType;

        /**
         * Null modes or roles give empty sets rather than null.
         */
        TemplateMappingsModel(final String slot,
                final String entity,
                final TemplateContextType contextType,
                final Set<String> modes,
                final Set<String> roles,
                final String refRelation) {
            this.slot = slot;
            this.entity = entity;
            this.refRelation = refRelation;
            this.contextType = contextType;
            if (modes != null) {
                this.modes.addAll(modes);
            }
            if (roles != null) {
                this.roles.addAll(roles);
            }
        }

        /**
         * Trims each value and drops null or blank ones, so {" a ", "a", ""} becomes {"a"}; a null
         * array gives an empty set.
         */
        private static Set<String> asSet(String[] values) {
            final Set<String> out = new HashSet<>();
            if (values != null) {
                for (final String value : values) {
                    final String tValue = StringUtil.trimToNull(value);
                    if (tValue != null) {
                        out.add(tValue);
                    }
                }
            }
            return out;
        }

        public TemplateContextType getContextType() {
            return contextType;
        }

        public String getSlot() {
            return slot;
        }

        public String getEntity() {
            return entity;
        }

        public String getRefRelation() {
            return refRelation;
        }

        /**
         * Returns a fresh copy each call, so callers cannot change the model's modes; getRoles
         * works the same way.
         */
        public Set<String> getModes() {
            return new LinkedHashSet<>(modes);
        }

        public Set<String> getRoles() {
            return new LinkedHashSet<>(roles);
        }

        /**
         * Expects a non-null config; slot, entity, context type and reference relation are taken
         * as they are, while modes and roles are trimmed through asSet.
         */
        public static TemplateMappingsModel from(final TemplateMappingsModelTO config) {
            return new TemplateMappingsModel(config.getSlot(), config.getEntity(), config.getContextType(),
                    asSet(config.getModes()), asSet(config.getRoles()), config.getRefRelation());
            // do not resolve mappings here - e.g. check rights
        }

        public boolean isApplicable(final TemplateRequestConfigTO request) {
            return false;
        }
    }

    public static class TemplateParameterDeclarations {
        /**
         * Only parameter names are kept, in insertion order, and a repeated name is stored once.
         */
        private Set<String> declarations = new LinkedHashSet<>();

        /**
         * Null declarations are skipped, so a null array element adds nothing.
         */
        public void addDeclaration(final TemplateParameterDeclarationTO decl) {
            if (decl == null) {
                return;
            }
            declarations.add(decl.getName());
        }

        public boolean hasDeclarationFor(final String name) {
            return declarations.contains(name);
        }

        public Set<String> getDeclaredParameters() {
            return new LinkedHashSet<>(declarations);
        }

        /**
         * A null array gives an empty declaration set, which makes isParametric false.
         */
        public static TemplateParameterDeclarations from(final TemplateParameterDeclarationTO[] config) {
            final TemplateParameterDeclarations decl = new TemplateParameterDeclarations();
            if (config != null) {
                for (final TemplateParameterDeclarationTO cfg : config) {
                    decl.addDeclaration(cfg);
                }
            }
            return decl;
        }

        /**
         * Counts distinct names, not declarations; two declarations named "p" give 1.
         */
        public int size() {
            return declarations.size();
        }
    }

    public static class TemplateSlotOptions {
        /**
         * Keyed by option name, so a later option with the same name replaces the earlier value.
         */
        private final Map<String, String> optionsMap = new HashMap<>();

        public void addOption(final String name, final String value) {
            optionsMap.put(name, value);
        }

        public boolean hasOption(final String key) {
            return optionsMap.containsKey(key);
        }

        public Map<String, String> getOptions() {
            return new HashMap<>(optionsMap);
        }

        public String getOption(final String key) {
            return optionsMap.get(key);
        }

        /**
         * A null array gives empty options; with two options named "x" the last one's value is
         * kept.
         */
        public static TemplateSlotOptions from(final TemplateSlotOptionTO[] options) {
            final TemplateSlotOptions out = new TemplateSlotOptions();
            if (options == null) {
                return out;
            }
            for (final TemplateSlotOptionTO opt : options) {
                out.addOption(opt.getName(), opt.getValue());
            }
            return out;
        }

        /**
         * Builds a new map so adding options to the copy leaves this instance unchanged.
         */
        public TemplateSlotOptions copy() {
            final TemplateSlotOptions out = new TemplateSlotOptions();
            out.optionsMap.putAll(optionsMap);
            return out;
        }
    }

    public static class TemplateParts {
        /**
         * Both lists are public and mutable; copy and the getters return new lists holding the
         * same or copied elements.
         */
        public List<TemplatePartDefinition> definitions = new ArrayList<>();
        public List<TemplatePartProvider> providers = new ArrayList<>();

        /**
         * Null until the first collectDrivingFields call, then holds the merged used columns of
         * all parts.
         */
        private Set<String> drivingFields;

        /**
         * Instances come only from from and copy.
         */
        private TemplateParts() {
        }

        /**
         * Checks each configured definition and provider and reports missing names, duplicate
         * names and missing expressions to the context, but keeps going and still adds a part for
         * every entry, even an invalid one. Parts are created uncompiled and with no used columns.
         */
        public static TemplateParts from(final TemplatePartsTO setup, final ITemplateConfigurationProcessingContext context) {
            final List<String> usedNames = new ArrayList<>();
            final TemplateParts model = new TemplateParts();
            if (setup == null) {
                return model;
            }

            final TemplatePartDefinitionTO[] defs = setup.getDefinitions();
            final List<String> errors = new ArrayList<>();

            if (defs != null) {
                // Zero-based position of the entry, used to identify it in messages when it has no
                // name.
                int counter = 0;
                for (final TemplatePartDefinitionTO def : defs) {
                    // Names and conditions are trimmed before use, so " a " and "a" are both "a".
                    final String sName = StringUtil.trimToNull(def.getName());
                    final String sCondition = StringUtil.trimToNull(def.getCondition());
                    if (sName == null) {
                        context.error("part definitions - missing part name for definition #" + counter, null);
                    }
                    // Checked against trimmed names already seen; null names are never recorded,
                    // so several unnamed definitions give only the missing-name error, while a
                    // second "a" reports "duplicated part name 'a'".
                    if (usedNames.contains(sName)) {
                        context.error("part definitions - duplicated part name '" + sName + "'", null);
                    }
                    if (sName != null) {
                        usedNames.add(sName);
                    }
                    if (sCondition == null) {
                        context.error(asError("part definitions - missing condition for definition", sName, counter), null);
                    }
                    // Compiled expression and used columns stay empty here; validate fills them.
                    model.definitions.add(new TemplatePartDefinition(sName, sCondition, null, null));
                    counter++;
                }
            }

            final TemplatePartProviderTO[] providerConfigs = setup.getProviders();
            if (providerConfigs != null) {
                int counter = 0;
                for (final TemplatePartProviderTO provider : providerConfigs) {
                    final String sId = StringUtil.trimToNull(provider.getId());
                    final String sExpression = StringUtil.trimToNull(provider.getExpression());
                    // A provider's id is not required; only a missing expression is reported,
                    // naming the provider by id or else by position.
                    if (sExpression == null) {
                        context.error(asError("part providers - missing expression for provider", sId, counter), null);
                    }
                    model.providers.add(new TemplatePartProvider(sId, sExpression, null, null));
                    counter++;
                }
            }

            return model;
        }

        /**
         * Names the entry by quoted name when present, otherwise by position, so asError("part
         * providers - missing expression for provider", null, 2) gives "part providers - missing
         * expression for provider #2".
         */
        private static String asError(final String prefix, final String name, final int counter) {
            final StringBuilder sb = new StringBuilder();
            sb.append(prefix).append(" ");
            if (name != null) {
                sb.append("'").append(name).append("'");
            } else {
                sb.append("#").append(counter);
            }
            return sb.toString();
        }

        /**
         * Compiles and type-checks every definition and then every provider against the validation
         * context, which also fills each part's used columns.
         */
        public void validate(final ITemplateValidationContext context) { // TODO: validate duplicates
            for (final TemplatePartDefinition pd : definitions) {
                pd.validate(context);
            }

            for (final TemplatePartProvider pp : providers) {
                pp.validate(context);
            }
        }

        /**
         * Copies every definition and provider but not drivingFields, so the copy works out its
         * driving fields again on first use.
         */
        public TemplateParts copy() {
            final TemplateParts out = new TemplateParts();

            for (final TemplatePartDefinition def : definitions) {
                out.definitions.add(def.copy());
            }
            for (final TemplatePartProvider prov : providers) {
                out.providers.add(prov.copy());
            }

            return out;
        }

        public List<TemplatePartDefinition> getDefinitions() {
            return new ArrayList<>(definitions);
        }

        public List<TemplatePartProvider> getProviders() {
            return new ArrayList<>(providers);
        }

        /**
         * Builds the set only once, from the used columns that the parts hold at that moment;
         * every later call keeps the same set.
         */
        private void ensureDrivingFields() {
            if (drivingFields != null) {
                return;
            }
            drivingFields = new HashSet<>();

            for (final TemplatePartDefinition def : getDefinitions()) {
                drivingFields.addAll(def.getUsedColumns());
            }
            for (final TemplatePartProvider prov : getProviders()) {
                drivingFields.addAll(prov.getUsedColumns());
            }
        }

        /**
         * Returns the cached set itself, not a copy, so changes made by a caller show up in later
         * calls.
         */
        public Set<String> collectDrivingFields() {
            ensureDrivingFields();
            return drivingFields;
        }
    }

    /**
     * Shared base for parts: keeps the source expression and the type its result must have, and
     * gets its compiled form and used columns from validate.
     */
    public static abstract class TemplateAbstractPart {
        private final String id;
        protected final String expression;
        /**
         * Type the compiled expression must yield: boolean for part definitions, string for
         * providers.
         */
        private final RuntimeDataType dataType;

        protected IGeneralExpression eCompiled; // intentionally not resolved initially - needs to be validated in context
        /**
         * Column names read by the compiled expression, in traversal order and possibly repeated;
         * copies receive their own list.
         */
        protected final List<String> usedColumns = new ArrayList<>();

        protected TemplateAbstractPart(final String id,
                final String expression,
                final RuntimeDataType requiredReturnType,
                final IGeneralExpression eCompiled,
                final List<String> usedColumns) {
            this.id = id;
            this.expression = expression;
            this.dataType = requiredReturnType;
            this.eCompiled = eCompiled;

            if (usedColumns != null) {
                this.usedColumns.addAll(usedColumns);
            }
        }

        /**
         * Compiles the expression with the context's parts compiler and reports an error when its
         * type differs from the required one. Failures go to context.error rather than being
         * thrown; an ExpressionConfigException leaves the earlier compiled value and columns
         * unchanged.
         */
        protected void validate(final ITemplateValidationContext context) {
            try {
                final IGeneralExpressionCompiler gec = context.getPartsExpressionCompiler();
                if (gec != null) {
                    eCompiled = context.getPartsExpressionCompiler().compileWithException(expression);
                    if (!dataType.equals(eCompiled.getType())) {
                        context.error("expression '" + expression + "' does not evaluate to " + dataType +
                                " (current result type is " + eCompiled.getType() + ")");
                    }
                    // Columns are added even after a type error, so driving fields still include
                    // them.
                    usedColumns.addAll(ColumnValueFinder.findColumnNames(eCompiled));
                } else {
                    // With no compiler the expression stays uncompiled and no columns are added.
                    context.error("cannot resolve expression compiler for template (e.g. template binds to undefined entity)");
                }
            } catch (final ExpressionConfigException e) {
                context.error("problem parsing expression '" + expression + "'", e);
            }
        }

        public IGeneralExpression getExpression() {
            return eCompiled;
        }

        public List<String> getUsedColumns() {
            return new ArrayList<>(usedColumns);
        }

        protected String getId() {
            return id;
        }
    }

    public static class TemplatePartDefinition extends TemplateAbstractPart {
        private TemplatePartDefinition(final String name,
                final String condition,
                final IGeneralExpression eCompiled,
                final List<String> usedColumns) {
            // Definitions are conditions, so their expression must evaluate to a boolean.
            super(name, condition, RuntimeDataType.valueOf(DataTypeEnum.BOOLEAN), eCompiled, usedColumns);
        }

        @Override
        public void validate(final ITemplateValidationContext context) {
            super.validate(context);
        }

        public String getName() {
            return getId();
        }

        public TemplatePartDefinition copy() {
            // The copy shares the compiled expression but holds its own used-column list.
            return new TemplatePartDefinition(getName(), expression, eCompiled, new ArrayList<>(usedColumns));
        }
    }

    public static class TemplatePartProvider extends TemplateAbstractPart {
        public TemplatePartProvider(final String id,
                final String expression,
                final IGeneralExpression eCompiled,
                final List<String> usedColumns) {
            // Providers must yield a string value.
            super(id, expression, RuntimeDataType.valueOf(DataTypeEnum.STRING), eCompiled, usedColumns);
        }

        public TemplatePartProvider copy() {
            return new TemplatePartProvider(getId(), expression, eCompiled, new ArrayList<>(usedColumns));
        }
    }

    private static class ColumnValueFinder {
        /**
         * Walks the expression tree and collects the column name of every ColumnValue node in
         * preorder; a column read twice, as in A = B or A = C, gives "A" twice.
         */
        public static List<String> findColumnNames(final IGeneralExpression expression) {
            final List<String> names = new ArrayList<>();
            expression.acceptVisitor(new IExpressionTreeVisitor() {
                @Override
                public void visitPreorder(final IGeneralExpression expression) {
                    if (expression instanceof ColumnValue) {
                        names.add(((ColumnValue) expression).getColumnName());
                    }
                }

                @Override
                public void visitPostorder(final IGeneralExpression expression) {
                }
            });
            return names;
        }
    }

    /**
     * These helpers pass null through and otherwise return a new set, a copied TemplateParts or
     * copied slot options.
     */
    private Set<String> safeCopy(final Set<String> origin) {
        if (origin == null) {
            return null;
        }
        return new HashSet<>(origin);
    }

    private TemplateParts safeCopy(final TemplateParts parts) {
        if (parts == null) {
            return null;
        }
        return parts.copy();
    }

    private TemplateSlotOptions safeCopy(final TemplateSlotOptions options) {
        if (options == null) {
            return null;
        }
        return options.copy();
    }

    /**
     * Builds a new model that keeps this root when newRoot is null. Mappings, modes, roles, parts
     * and slot options are copied, while parameter declarations are shared with this model.
     */
    public TemplateModel copy(final TreeElement<ITemplateElement<? extends BaseTemplateConfigObjectTO>> newRoot) {
        // Uses the trimmed base entity, so a blank entity becomes null in the copy.
        final TemplateMappingsModel mm = new TemplateMappingsModel(getMappings().getSlot(), getBaseEntity(),
                getMappings().getContextType(), safeCopy(getMappings().getModes()), safeCopy(getMappings().getRoles()),
                getMappings().getRefRelation());

        final TemplateModel out = new TemplateModel(getName(),
                newRoot != null ? newRoot : getRoot(),
                safeCopy(getParts()),
                mm, safeCopy(getSlotOptions()),
                getParameterDeclarations(),
                getChecksum());

        return out;
    }

    /**
     * True when at least one distinct parameter name is declared.
     */
    public boolean isParametric() {
        return parameterDeclarations != null && parameterDeclarations.size() > 0;
    }

    /**
     * True when the context type requires entity resolution and no non-blank base entity is
     * mapped.
     */
    public boolean needsDynamicEntityResolution() {
        return getContextType().needsEntityResolution() && getBaseEntity() == null;
    }

    /**
     * True for a parametric template or one whose entity must be found at run time.
     */
    public boolean isDynamic() {
        return isParametric() || needsDynamicEntityResolution();
    }

}
