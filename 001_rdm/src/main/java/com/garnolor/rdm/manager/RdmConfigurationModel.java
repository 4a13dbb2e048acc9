/*
 * Builds an in-memory model of the RDM configuration from a file system when constructed, then
 * serves it through read-only accessors. The constructor reads config.xml first and takes every
 * other file name from its model section. It then loads users, login, data services, systems,
 * customizations, partitioning and the model definition, and validates the model. If the reporter
 * holds fatal messages at that point, it stops by throwing. Otherwise it goes on to hierarchies,
 * validators, workflow, input tables, tasks, profile, diagrams, filters, alter hints, audit
 * writers, physical adjustments, templates, CSS and GUI locale. The system/owner maps, input
 * descriptions, alter hints and CSS map are filled only during construction; afterwards they are
 * only read. The class also serves as the FK column name creator that model validation calls back
 * into.
 */
package com.garnolor.rdm.manager;

import com.garnolor.auditing.bus.IEventBus;
import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.dqc.commons.util.MultiHashMap;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.reflect.SimplePropertySelector;
import com.garnolor.mdm.be.shared.filesystem.FilesystemException;
import com.garnolor.mdm.be.shared.filesystem.IFile;
import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.mdm.gwt.StreamUtil;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.manager.audit.LoggerAuditWriter;
import com.garnolor.rdm.manager.config.IRdmUsersProviderConfig;
import com.garnolor.rdm.manager.config.RdmAuditConfig;
import com.garnolor.rdm.manager.config.RdmColumnConfig;
import com.garnolor.rdm.manager.config.RdmEntityConfig;
import com.garnolor.rdm.manager.config.RdmHierarchiesConfig;
import com.garnolor.rdm.manager.config.RdmInputColumnConfig;
import com.garnolor.rdm.manager.config.RdmInputConfig;
import com.garnolor.rdm.manager.config.RdmInputEntityConfig;
import com.garnolor.rdm.manager.config.RdmInputsConfig;
import com.garnolor.rdm.manager.config.RdmMainConfig;
import com.garnolor.rdm.manager.config.RdmModelConfig;
import com.garnolor.rdm.manager.config.RdmModelMainConfig;
import com.garnolor.rdm.manager.config.RdmRelationshipConfig;
import com.garnolor.rdm.manager.config.RdmSystemConfig;
import com.garnolor.rdm.manager.config.RdmSystemsConfig;
import com.garnolor.rdm.manager.config.RdmTasksConfig;
import com.garnolor.rdm.manager.config.RdmUserReferenceInSystemConfig;
import com.garnolor.rdm.manager.config.RdmUsersConfig;
import com.garnolor.rdm.manager.config.RdmValidatorsConfig;
import com.garnolor.rdm.manager.config.RdmWorkflowConfig;
import com.garnolor.rdm.manager.config.dataServices.RdmDataServicesConfigBean;
import com.garnolor.rdm.manager.config.diagrams.RdmDiagramsConfig;
import com.garnolor.rdm.manager.config.filters.RdmFilterSearchDefinitionsConfig;
import com.garnolor.rdm.manager.config.inputs.IRdmGrouperConfig;
import com.garnolor.rdm.manager.config.login.RdmLoginConfigBean;
import com.garnolor.rdm.manager.config.partitioning.IRdmUserPartitioningConfig;
import com.garnolor.rdm.manager.config.partitioning.RdmUserPartitiongConfig;
import com.garnolor.rdm.manager.config.partitioning.RdmUsersListRestrictedUserPartitioningConfig;
import com.garnolor.rdm.manager.config.physical.RdmPhysicalAdjustementsConfig;
import com.garnolor.rdm.manager.config.profile.RdmProfileManagerConfig;
import com.garnolor.rdm.manager.config.provider.IRdmFileSystem;
import com.garnolor.rdm.manager.config.provider.RdmFileSystemVersion;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;
import com.garnolor.rdm.manager.names.RdmSqlNamesValidator;
import com.garnolor.rdm.manager.tasks.RdmSystem;
import com.garnolor.rdm.model.alterer.hints.AlterHintsModel;
import com.garnolor.rdm.model.alterer.hints.RdmAlterHints;
import com.garnolor.rdm.model.alterer.hints.RdmHintHelper;
import com.garnolor.rdm.templates.server.manager.TemplatesManager;
import com.garnolor.rdm.utils.RdmUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * In-memory model of the RDM configuration.
 */
public class RdmConfigurationModel implements RdmConfigurationModelValidator.IRdmFkColumnNameCreator {
    /**
     * Resource looked up by setupAlterationHints; when the file system has no item with this name,
     * no hints are loaded and the hints model stays empty.
     */
    private static final String ALTER_HINTS_RESOURCE_NAME = "alter-hints.xml";
    /**
     * Compared against the lower-cased file name with endsWith and no dot, so "Main.CSS" matches
     * and so does "theme.scss".
     */
    private static final String CSS_SUFFIX = "css";
    /**
     * Locale used when neither the customizations nor the model section of config.xml gives one.
     */
    private static final String GUI_LOCALE_DEFAULT = "en";

    private final RdmMainConfig mainConfig;
    private final RdmModelConfig modelConfig;
    private final RdmUsersConfig usersConfig;
    private final RdmHierarchiesConfig hierarchiesConfig;
    private final RdmValidatorsConfig validatorsConfig;
    private final RdmWorkflowConfig workflowConfig;
    private final RdmTasksConfig tasksConfig;
    private final RdmUserPartitiongConfig userPartitioningConfig;
    private final RdmPhysicalAdjustementsConfig physicalAdjustments;
    private final RdmLoginConfigBean loginConfig;
    private final RdmDataServicesConfigBean dataServicesConfig;
    private final RdmSystemsConfig systemsBean;
    private final RdmDiagramsConfig diagramsConfig;
    private final RdmFilterSearchDefinitionsConfig filtersConfig;
    private final RdmProfileManagerConfig profileConfig;

    /**
     * Maps one system name to all of its owners' usernames, which are converted through the
     * environment's username provider in setupSystems.
     */
    private final MultiHashMap<String, CaseCapableString> system2SystemOwner = new MultiHashMap<>();
    /**
     * Reverse lookup from owner to system; a plain HashMap, so if one user is listed under two
     * systems, the system read later replaces the earlier one.
     */
    private final Map<CaseCapableString, String> systemOwner2System = new HashMap<>();
    /**
     * Systems in the order the systems config lists them; name lookups scan this list.
     */
    private final List<RdmSystem> systems = new ArrayList<>();
    /**
     * Keyed by entity name; holds one entry per model entity, but only when setupInputTables ran
     * without fatal messages being reported.
     */
    private final Map<String, TableInputTableDescription> inputsMap = new HashMap<>();
    /**
     * Stays empty unless alter-hints.xml exists; setupAlterationHints loads into it and validates
     * it against the target model.
     */
    private final AlterHintsModel alterHintsModel = new AlterHintsModel();
    private final RdmCustomizationsModel customizations;
    /**
     * CSS file name to file content, filled by loadConfigurationCss.
     */
    private final Map<String, String> cssDefinitions = new HashMap<>();
    private final boolean workflowUsed;
    private final boolean useInputs;
    private final TemplatesManager<RdmFsContext> templates;
    private final String guiLocale;
    private final boolean rowPermissionEditable;

    private final IRdmFileSystem fileSystem;
    private final RdmFileSystemVersion version;
    private final RdmEnvironment environment;

    /**
     * Loads and validates the whole configuration in a fixed order, because later steps read
     * fields set by earlier ones. Problems are collected in msgReporter. A RuntimeException is
     * thrown when model validation leaves fatal messages, or when alter hints cannot be set up.
     * Either way no model is handed back to the caller, and the reporter holds the details.
     */
    @SuppressWarnings({"checkstyle:AnonInnerLength"})
    public RdmConfigurationModel(final IRdmFileSystem fileSystem, final RdmFileSystemVersion version,
                                 final IRdmTransaction t, final RdmEnvironment environment,
                                 final ISimpleServerMessageReporter msgReporter) throws Exception {
        super();

        this.fileSystem = fileSystem;
        this.version = version;
        // The environment must be stored before setupSystems runs, because it converts usernames
        // through the environment's username provider.
        this.environment = environment;

        // One context, built from the given transaction, is shared by every load in the
        // constructor so that all files are read through it.
        final RdmFsContext context = new RdmFsContext(t);

        final RdmConfigurationModelInitializer init =
                new RdmConfigurationModelInitializer(fileSystem, context, msgReporter);
        // config.xml is the only file named directly; all other configuration file names come from
        // its model section, so it has to be loaded first.
        this.mainConfig = init.required(new RdmMainConfig(), "config.xml");

        final RdmModelMainConfig cfgModel = this.mainConfig.getModel();
        // If config.xml has no model section, requireNonNull throws NullPointerException and
        // construction stops here.
        this.useInputs = Objects.requireNonNull(cfgModel).isUseInputs();
        this.rowPermissionEditable = cfgModel.isRowPermissionEditable();

        // The anonymous selector makes bean population skip any property whose type is
        // IRdmUsersProviderConfig, and otherwise defers to the default selection.
        this.usersConfig = init.optionalOrEmpty(new RdmUsersConfig(), cfgModel.getUsersConfigFile(),
                new SimplePropertySelector() {
                    @Override
                    public boolean isSupportedProperty(final Class clazz, final String propertyName,
                                                       final Class propertyType) {
                        if (propertyType == IRdmUsersProviderConfig.class) {
                            //Skip dynamic changing of property type
                            return false;
                        }

                        return super.isSupportedProperty(clazz, propertyName, propertyType);
                    }
                });
        if (this.usersConfig != null) { //NOSONAR
            this.usersConfig.validate();
        }

        this.loginConfig = init
                .optionalOrEmpty(new RdmLoginConfigBean(), cfgModel.getLoginConfigFile());
        this.dataServicesConfig = init.optionalOrEmpty(new RdmDataServicesConfigBean(), cfgModel
                .getDataServicesFile());

        // setupSystems reads systemsBean, so it must run after this assignment.
        this.systemsBean = init.optionalOrEmpty(new RdmSystemsConfig(), cfgModel.getSystemsConfigFile());
        setupSystems();

        this.customizations = new RdmCustomizationsModel(this.mainConfig, fileSystem, context,
                msgReporter);

        // The supplier builds a partitioning config restricted to a users list; optionalOrCustom
        // receives it as the alternative to reading a partition file.
        this.userPartitioningConfig = init.optionalOrCustom(new RdmUserPartitiongConfig(),
                cfgModel.getUserPartitionFile(), () -> {
                    final RdmUserPartitiongConfig config = new RdmUserPartitiongConfig();
                    config.setUserPartitioning(new RdmUsersListRestrictedUserPartitioningConfig());
                    return config;
                });

        this.modelConfig = init.required(new RdmModelConfig(), cfgModel.getModelConfigFile());

        final RdmSqlNamesValidator nameValidator =
                RdmSqlNamesValidator.getInstance();
        // Passes this as the FK column name creator; that works before the constructor ends
        // because createRelationFkColumnName reads only mainConfig, which is already set.
        RdmConfigurationModelValidator.validateModel(this.modelConfig, cfgModel.getPkColumnName(),
                msgReporter, nameValidator, this);

        // The reporter is checked here, so fatals from any earlier load or from model validation
        // stop construction before the rest of the configuration is read.
        if (msgReporter.hasFatals()) {
            //Abort initialization on fatal error without reading the rest of the configuration
            this.hierarchiesConfig = new RdmHierarchiesConfig();
            this.validatorsConfig = new RdmValidatorsConfig();
            this.workflowConfig = null;
            this.workflowUsed = false;
            this.tasksConfig = new RdmTasksConfig();
            this.profileConfig = new RdmProfileManagerConfig();
            this.diagramsConfig = null;
            this.filtersConfig = new RdmFilterSearchDefinitionsConfig();
            this.physicalAdjustments = new RdmPhysicalAdjustementsConfig();
            this.templates = new TemplatesManager<>(fileSystem, msgReporter);
            this.guiLocale = GUI_LOCALE_DEFAULT;
            throw new RuntimeException("Failed to create model");
        }

        this.hierarchiesConfig = init.optionalOrEmpty(new RdmHierarchiesConfig(), cfgModel.getHierarchiesConfigFile());
        this.validatorsConfig = init.optionalOrEmpty(new RdmValidatorsConfig(), cfgModel.getValidatorsConfigFile());
        this.workflowConfig = init.optionalOrNull(new RdmWorkflowConfig(), cfgModel.getWorkflowConfigFile());
        // Workflow counts as used exactly when a workflow config was loaded; getWorkflowConfig
        // returns null otherwise.
        this.workflowUsed = Objects.nonNull(this.workflowConfig);

        // ib is null when no inputs file is configured; setupInputTables then still records an
        // empty input description for every entity.
        final RdmInputsConfig ib = init.optionalOrNull(new RdmInputsConfig(), cfgModel.getInputsConfigFile());
        setupInputTables(msgReporter, ib, nameValidator);

        this.tasksConfig = init.optionalOrEmpty(new RdmTasksConfig(), cfgModel.getTasksConfigFile());
        this.profileConfig = init.optionalOrEmpty(new RdmProfileManagerConfig(), cfgModel.getProfileConfigFile());
        this.diagramsConfig = init
                .optionalOrNull(new RdmDiagramsConfig(), cfgModel.getDiagramsConfigFile());
        this.filtersConfig = init
                .optionalOrEmpty(new RdmFilterSearchDefinitionsConfig(), cfgModel.getFiltersConfigFile());

        // Any exception from loading or validating hints is reported as an error and turned into a
        // RuntimeException, so construction fails.
        try {
            setupAlterationHints(fileSystem, msgReporter, context);
        } catch (final Exception e) {
            msgReporter
                    .error("Problem creating alter hints model: " + ExceptionUtil.getExceptionMessage(e));
            // Remaining final fields get defaults before the throw, as in the fatal-validation
            // branch above.
            this.physicalAdjustments = new RdmPhysicalAdjustementsConfig();
            this.templates = new TemplatesManager<>(fileSystem, msgReporter);
            this.guiLocale = GUI_LOCALE_DEFAULT;
            throw new RuntimeException("Failed to setup alteration hints");
        }

        // Audit problems are only reported to msgReporter; unlike the steps above, they do not
        // stop construction.
        setupAudit(fileSystem, msgReporter, context);

        this.physicalAdjustments = init.optionalOrEmpty(new RdmPhysicalAdjustementsConfig(),
                cfgModel.getPhysicalAdjustmentsFile());
        // Validation runs only when a physical adjustments file is named, not for the empty bean
        // used otherwise.
        if (cfgModel.getPhysicalAdjustmentsFile() != null) {
            this.physicalAdjustments.validate(msgReporter);
        }

        this.templates = new TemplatesManager<>(fileSystem, msgReporter);
        // Templates are initialized with the same shared context used for every other load.
        this.templates.initialize(context);

        loadConfigurationCss(fileSystem, context);

        // Locale precedence: customizations first, then the model section of config.xml, then
        // "en". Example: customizations give no locale and the model gives "de", so the result is
        // "de".
        if (this.mainConfig.getCustomizations() != null
                && this.mainConfig.getCustomizations().getGuiLocale() != null) {
            this.guiLocale = this.mainConfig.getCustomizations().getGuiLocale();
        } else if (cfgModel.getGuiLocale() != null) {
            this.guiLocale = cfgModel.getGuiLocale();
        } else {
            this.guiLocale = GUI_LOCALE_DEFAULT;
        }
    }

    /**
     * Does nothing unless alter-hints.xml exists. Otherwise it populates an RdmAlterHints bean
     * from the file and loads it into alterHintsModel. It then validates the hints against the
     * target model: a map of entity name to column names and a map of child entity to FK column
     * names, both built from the model config. It needs modelConfig and mainConfig to be set, so
     * the constructor calls it only after both are loaded.
     */
    private void setupAlterationHints(final IRdmFileSystem fileSystem,
                                      final ISimpleServerMessageReporter msgReporter,
                                      final RdmFsContext context) throws Exception {
        if (fileSystem
                .hasItem(ALTER_HINTS_RESOURCE_NAME, context)) {
            final RdmAlterHints alterHintsConfig = new RdmAlterHints();
            msgReporter.info("Detected alter-hints: processing altering definitions");
            final IFile<RdmFsContext> alterHintsFile =
                    fileSystem.getItem(ALTER_HINTS_RESOURCE_NAME, context);
            RdmUtil.setupBean(alterHintsConfig, alterHintsFile, context);
            RdmHintHelper.loadHints(alterHintsConfig, this.alterHintsModel);
            this.alterHintsModel
                    .validateToTarget(makeEntityColMap(getModel().getEntities()),
                            makeFkColumnsMap(getModel().getRelationships()));
        }
    }

    public boolean isRowPermissionEditable() {
        return this.rowPermissionEditable;
    }

    public RdmFilterSearchDefinitionsConfig getFiltersConfig() {
        return this.filtersConfig;
    }

    /**
     * Null when no diagrams file is configured, because the constructor loads it with
     * optionalOrNull.
     */
    public RdmDiagramsConfig getDiagramsConfig() {
        return this.diagramsConfig;
    }

    public RdmProfileManagerConfig getProfileConfig() {
        return this.profileConfig;
    }

    /**
     * Lists file system items whose lower-cased names end in "css", ignoring the directory
     * argument of the filter. Each file is read as UTF-8 and stored under its name. A null listing
     * means there are no CSS files and leaves the map empty.
     */
    @SuppressWarnings("checkstyle:DesignForExtension")
    private void loadConfigurationCss(final IRdmFileSystem fs, final RdmFsContext context)
            throws FilesystemException, IOException {
        final Collection<String> cssFiles = fs.listItems(new FilenameFilter() {
            @Override
            public boolean accept(final File dir, final String name) {
                return name.toLowerCase().endsWith(CSS_SUFFIX);
            }
        }, context);
        if (cssFiles == null) {
            //No CSS files
            return;
        }

        for (final String name : cssFiles) {
            final String css =
                    StreamUtil.readToString(fs.getItem(name, context).open(context), "UTF-8", 1024);
            this.cssDefinitions.put(name, css);
        }
    }

    /**
     * Checks the hints against a source model given by the caller, built into maps the same way as
     * for the target model in setupAlterationHints. Any exception is reported as an error and not
     * rethrown, so the caller has to inspect msgReporter.
     */
    public void validateAlterationsToSource(final RdmEntityConfig[] entities,
                                            final RdmRelationshipConfig[] relations,
                                            final ISimpleServerMessageReporter msgReporter) {
        try {
            this.alterHintsModel.validateToSource(makeEntityColMap(entities),
                    makeFkColumnsMap(relations));
        } catch (final Exception e) {
            msgReporter.error("Problem creating alter hints model (validateAlterationsToSource): "
                    + ExceptionUtil.getExceptionMessage(e));
        }
    }

    public RdmCustomizationsModel getCustomizations() {
        return this.customizations;
    }

    /**
     * Model validation calls this back; the name is derived only from the model section of
     * config.xml.
     */
    @Override
    @SuppressWarnings({"checkstyle:DesignForExtension"})
    public String createRelationFkColumnName(final String relationName) {
        return this.mainConfig.getModel().createRelationFkColumnName(relationName);
    }

    /**
     * Reads the writers from the audit section of config.xml and validates each against the file
     * system. Nothing happens when there is no audit section or no writer list. Positions count
     * from 1. The loop returns at the first writer whose ID is null or trims to null, so writers
     * after it are never validated. Example: for IDs "a", "  ", "c", the error names position 2
     * and writer "c" is skipped.
     */
    @SuppressWarnings({"checkstyle:AnonInnerLength"})
    private void setupAudit(final IRdmFileSystem fs, final ISimpleServerMessageReporter msgReporter,
                            final RdmFsContext context) throws Exception {
        final RdmAuditConfig auditorConfig = getAuditModel();
        if (auditorConfig == null) {
            return;
        }
        final LoggerAuditWriter[] writers = auditorConfig.getWriters();
        if (writers == null) {
            return;
        }
        int pos = 1;
        for (final LoggerAuditWriter writer : writers) {
            if (StringUtil.trimToNull(writer.getId()) == null) {
                msgReporter.error("Audit writer at position " + pos + ": missing ID");
                return;
            }
            writer.validate(fs, context, msgReporter);
            pos++;
        }
    }

    /**
     * Groups column names by entity name. Example: entity CUSTOMER with columns ID and NAME gives
     * CUSTOMER mapped to ID and NAME. Each entity must have a non-null column array.
     */
    private MultiHashMap<String, String> makeEntityColMap(final RdmEntityConfig[] entities) {
        final MultiHashMap<String, String> out = new MultiHashMap<>();

        for (final RdmEntityConfig entity : entities) {
            for (final RdmColumnConfig column : entity.getColumns()) {
                out.put(entity.getName(), column.getName());
            }
        }

        return out;
    }

    /**
     * Maps each relation's child entity to the FK column name derived from the relation name, so a
     * child in several relations collects several FK names.
     */
    private MultiHashMap<String, String> makeFkColumnsMap(
            final RdmRelationshipConfig[] relations) {
        final MultiHashMap<String, String> out = new MultiHashMap<>();

        for (final RdmRelationshipConfig relation : relations) {
            out.put(relation.getChildEntity(), createRelationFkColumnName(relation.getName()));
        }

        return out;
    }

    public int getMoveOperationToBackgroundIntervalSecs() {
        return this.mainConfig.getModel().getMoveOperationToBackgroundIntervalSecs();
    }

    public RdmUsersConfig getUsersConfig() {
        return this.usersConfig;
    }

    /**
     * Adds an RdmSystem for every configured system and records each listed user in both owner
     * maps. Usernames are converted through the environment's provider, and getSystemForOwner
     * converts its argument the same way so that lookups match. A system without users still gets
     * an RdmSystem.
     */
    private void setupSystems() {
        final RdmSystemConfig[] systemsConfig = this.systemsBean.getSystems();
        if (systemsConfig != null) {
            for (final RdmSystemConfig s : systemsConfig) {
                this.systems.add(new RdmSystem(s.getName()));
                if (s.getUsers() != null) {
                    for (final RdmUserReferenceInSystemConfig u : s.getUsers()) {
                        CaseCapableString usernameConverted = this.environment.getUsernameValuesProvider()
                                .createUsername(
                                u.getName());
                        this.system2SystemOwner.put(s.getName(), usernameConverted);
                        this.systemOwner2System.put(usernameConverted, s.getName());
                    }
                }
            }
        }
    }

    /**
     * Returns an empty array when there is no inputs config, the inputs of the first entity whose
     * name equals the argument exactly, and null when no entity matches.
     */
    public RdmInputConfig[] getInitInputConfigs(final String name, final RdmInputsConfig inputsBean) {
        if (inputsBean == null) {
            return new RdmInputConfig[0];
        }
        for (final RdmInputEntityConfig inputEntityConfig : inputsBean.getEntities()) {
            if (name.equals(inputEntityConfig.getName())) {
                return inputEntityConfig.getInputs();
            }
        }
        return null;
    }

    /**
     * Validation runs only if an inputs config exists. The map is filled only when the shared
     * reporter has no fatals. That covers fatals from this validation and from every earlier step,
     * and when any exist inputsMap stays empty and getInputTables returns null for every entity.
     */
    private void setupInputTables(final ISimpleServerMessageReporter msgReporter, final RdmInputsConfig ib,
                                  final RdmSqlNamesValidator nameValidator) {
        if (ib != null) {
            ib.validate(getModel().getEntities(), msgReporter, nameValidator);
        }

        if (!msgReporter.hasFatals()) {
            for (final RdmEntityConfig entity : getModel().getEntities()) {
                final RdmInputEntityConfig inputEntity = getInputEntity(entity, ib);
                this.inputsMap.put(entity.getName(), createInputTablesDescriptions(inputEntity));
            }
        }
    }

    /**
     * Returns the input entity whose name equals the model entity's name, or null when there is no
     * inputs config or no match.
     */
    private RdmInputEntityConfig getInputEntity(final RdmEntityConfig entity,
                                                final RdmInputsConfig inputsBean) {
        if (inputsBean == null) {
            return null;
        }
        for (final RdmInputEntityConfig entityInInputs : inputsBean.getEntities()) {
            if (entityInInputs.getName().equals(entity.getName())) {
                return entityInInputs;
            }
        }

        return null;
    }

    /**
     * An entity with no input config, or with a null input array, still gets a description with an
     * empty list; its grouper is null only when the input entity itself is absent.
     */
    private TableInputTableDescription createInputTablesDescriptions(
            final RdmInputEntityConfig inputEntity) {
        final List<InputTableDescription> descs = new ArrayList<>();
        if (inputEntity != null) {
            final RdmInputConfig[] inputConfigs = inputEntity.getInputs();
            if (inputConfigs != null) {
                for (final RdmInputConfig inputConfig : inputConfigs) {
                    final String inputName = inputConfig.getName();
                    descs.add(new InputTableDescription(inputName, inputConfig.getColumns()));
                }
            }
        }

        return new TableInputTableDescription(descs,
                inputEntity != null ? inputEntity.getGrouper() : null);
    }

    /**
     * Linear, case-sensitive search over the model entities; null when none matches.
     */
    public RdmEntityConfig findEntity(final String name) {
        for (final RdmEntityConfig entity : this.modelConfig.getEntities()) {
            if (entity.getName().equals(name)) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Linear, case-sensitive search over the entity's columns; null when none matches.
     */
    public RdmColumnConfig findColumn(final RdmEntityConfig entity, final String name) {
        for (final RdmColumnConfig column : entity.getColumns()) {
            if (column.getName().equals(name)) {
                return column;
            }
        }
        return null;
    }

    public RdmModelConfig getModel() {
        return this.modelConfig;
    }

    /**
     * Unknown systems and systems without owners get a new mutable empty list; otherwise the
     * caller gets an unmodifiable view of the stored list.
     */
    public List<CaseCapableString> getSystemUsers(final String system) {
        List<CaseCapableString> usernames = this.system2SystemOwner.get(system);
        if (usernames == null || usernames.size() == 0) {
            return new ArrayList<>();
        }
        return Collections.unmodifiableList(usernames);
    }

    /**
     * Unlike existsSystem, an unknown name is treated as an internal error and throws
     * IllegalStateException.
     */
    public RdmSystem getSystem(final String name) {
        for (final RdmSystem s : this.systems) {
            if (s.getName().equals(name)) {
                return s;
            }
        }
        throw new IllegalStateException("System '" + name + "' not found. Internal error.");
    }

    /**
     * Converts the username with the same provider setupSystems used; returns null when the user
     * owns no system.
     */
    public String getSystemForOwner(final String username) {
        return this.systemOwner2System.get(
                this.environment.getUsernameValuesProvider().createUsername(username));
    }

    /**
     * Returns a new array on every call, so changing it does not affect the stored list.
     */
    public RdmSystem[] getSystems() {
        return this.systems.toArray(new RdmSystem[0]);
    }

    public boolean existsSystem(final String system) {
        for (final RdmSystem s : this.systems) {
            if (s.getName().equals(system)) {
                return true;
            }
        }
        return false;
    }

    public boolean isWorkflowUsed() {
        return this.workflowUsed;
    }

    public String getPkColumnName() {
        return this.mainConfig.getModel().getPkColumnName();
    }

    public RdmHierarchiesConfig getHierarchiesConfig() {
        return this.hierarchiesConfig;
    }

    public RdmValidatorsConfig getValidatorsConfig() {
        return this.validatorsConfig;
    }

    /**
     * The environment's application URL takes precedence; the appServer value from config.xml is
     * used only when the environment gives none.
     */
    public String getAppServer() {
        String appServer = this.environment.getApplicationUrl();
        return appServer != null ? appServer : this.mainConfig.getModel().getAppServer();
    }

    public RdmRowSelectionInfo.RdmViewMode getDefaultViewMode() {
        return this.mainConfig.getModel().getDefaultViewMode();
    }

    public RdmWorkflowConfig getWorkflowConfig() {
        return this.workflowConfig;
    }

    public RdmSystemConfig[] getSystemsConfig() {
        return this.systemsBean.getSystems();
    }

    public RdmTasksConfig getTasksConfig() {
        return this.tasksConfig;
    }

    public RdmFileSystemVersion getVersion() {
        return this.version;
    }

    public TableInputTableDescription getInputTables(final String entityName) {
        return this.inputsMap.get(entityName);
    }

    public AlterHintsModel getAlterHintsModel() {
        return this.alterHintsModel;
    }

    public RdmAuditConfig getAuditModel() {
        return this.mainConfig.getAudit();
    }

    public boolean isUseInputs() {
        return this.useInputs;
    }

    public boolean isSendLongOperationToThreads() {
        return this.mainConfig.getModel().isSendLongOperationToThreads();
    }

    public RdmLoginConfigBean getLoginConfig() {
        return this.loginConfig;
    }

    public RdmDataServicesConfigBean getDataServicesConfig() {
        return this.dataServicesConfig;
    }

    public RdmPhysicalAdjustementsConfig getPhysicalAdjustments() {
        return this.physicalAdjustments;
    }

    public TemplatesManager<RdmFsContext> getTemplates() {
        return this.templates;
    }

    public IEventBus getEventBus() {
        return this.environment.getEventBus();
    }

    /**
     * Read-only view; callers cannot change the loaded CSS.
     */
    public Map<String, String> getConfigurationCss() {
        return Collections.unmodifiableMap(this.cssDefinitions);
    }

    public String getGuiLocale() {
        return this.guiLocale;
    }

    public boolean isUnattended() {
        return this.mainConfig.getModel().isUnattended();
    }

    /**
     * Runs the read in a new file system context. The lambda wraps FilesystemException in a
     * RuntimeException because it cannot throw checked exceptions. An RdmSqlException from opening
     * the context is turned into a FilesystemException.
     */
    @SuppressWarnings("checkstyle:DesignForExtension")
    public String readResource(final String name) throws FilesystemException {
        try {
            return this.fileSystem.runWithNewContext(context -> {
                try {
                    return readResource(name, context);
                } catch (final FilesystemException e) {
                    throw new RuntimeException(e);
                }
            });
        } catch (final RdmSqlException e) {
            throw new FilesystemException(e);
        }
    }

    /**
     * A null context is rejected with IllegalStateException, and a missing item gives null rather
     * than an exception. The content is read as UTF-8, an IOException becomes a
     * FilesystemException naming the resource, and the stream is closed in finally on both paths.
     */
    @SuppressWarnings("checkstyle:DesignForExtension")
    public String readResource(final String name, final RdmFsContext fsContext)
            throws FilesystemException {
        if (fsContext == null) {
            throw new IllegalStateException("Internal error.");
        }
        final IFile<RdmFsContext> f = this.fileSystem.getItem(name, fsContext);
        if (f == null) {
            // Resource not found
            return null;
        }
        final InputStream is = f.open(fsContext);
        try {
            return StreamUtil.readToString(is, "UTF-8", 1024);
        } catch (final IOException e) {
            throw new FilesystemException(
                    "Problem reading configuration resource '" + name + "'", e);
        } finally {
            StreamUtil.safeClose(is);
        }
    }

    public boolean omitMoveToPublish() {
        return this.customizations.omitMoveToPublish();
    }

    public boolean hideShowChildren() {
        return this.customizations.hideShowChildren();
    }

    /**
     * Returns the inner partitioning setting of the loaded or substituted partitioning config, not
     * the wrapper.
     */
    public IRdmUserPartitioningConfig getUserPartitioningConfig() {
        return this.userPartitioningConfig.getUserPartitioning();
    }

    /**
     * Input descriptions of one model entity, plus that entity's grouper config, which is null
     * when the entity has no input config.
     */
    public static class TableInputTableDescription {
        private final IRdmGrouperConfig grouperConfig;
        private final List<InputTableDescription> inputsDescriptions;

        public TableInputTableDescription(final List<InputTableDescription> inputsDescriptions,
                                          final IRdmGrouperConfig grouperConfig) {
            this.inputsDescriptions = inputsDescriptions;
            this.grouperConfig = grouperConfig;
        }

        public List<InputTableDescription> getInputsDescriptions() {
            return this.inputsDescriptions;
        }

        public IRdmGrouperConfig getGrouperConfig() {
            return this.grouperConfig;
        }
    }

    /**
     * One input table and its columns. The constructor is private, so only the enclosing model
     * creates instances. Columns are copied into this instance's own list, and a null column array
     * makes Arrays.asList throw NullPointerException.
     */
    public static class InputTableDescription {
        private final String inputTableName;
        private List<RdmInputColumnConfig> inputColumns = new ArrayList<>();

        private InputTableDescription(final String inputName,
                                      final RdmInputColumnConfig[] inputColumns) {
            this.inputTableName = inputName;
            this.inputColumns.addAll(Arrays.asList(inputColumns));
        }

        public List<RdmInputColumnConfig> getInputColumns() {
            return this.inputColumns;
        }

        public String getInputTableName() {
            return this.inputTableName;
        }
    }
}
