/*
 * Builds the in-memory model of a reference-data application from a configuration model and then
 * answers lookups against it. The constructor only takes collaborators from the environment.
 * `init` must run before anything else, because it fills every table, view, data set,
 * relationship, hierarchy, validator, workflow, system table, category, diagram and filter
 * structure, in an order where each step reads what earlier steps produced. After `init`, the
 * getters and lookup methods serve the shared arrays and maps, and `confirmed` forwards confirm
 * events to the views and data sets that registered as listeners during setup.
 */
package com.garnolor.rdm.manager;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.dqc.commons.util.MultiHashMap;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.mdm.shared.data.IDescriptorProvider;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.commons.exceptions.RdmExecException;
import com.garnolor.rdm.commons.exceptions.RdmRuntimeException;
import com.garnolor.rdm.commons.utils.RdmNames;
import com.garnolor.rdm.config.category.RdmCategoryItem;
import com.garnolor.rdm.dblayer.persistence.IRdmAfterTableCreateSqlRunner;
import com.garnolor.rdm.dblayer.persistence.IRdmDbInfo;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.RdmIdsAuxiliaryTablesPool;
import com.garnolor.rdm.dblayer.persistence.generators.IRdmColumnValueGenerator;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.config.IRdmRecordEnricherConfig;
import com.garnolor.rdm.manager.config.IRdmUsersProviderConfig;
import com.garnolor.rdm.manager.config.IRdmValidatorConfig;
import com.garnolor.rdm.manager.config.IRdmValuePresenterConfig;
import com.garnolor.rdm.manager.config.RdmColumnConfig;
import com.garnolor.rdm.manager.config.RdmDomainConfig;
import com.garnolor.rdm.manager.config.RdmEntityConfig;
import com.garnolor.rdm.manager.config.RdmHierarchiesConfig;
import com.garnolor.rdm.manager.config.RdmHierarchyConfig;
import com.garnolor.rdm.manager.config.RdmHierarchyReferenceConfig;
import com.garnolor.rdm.manager.config.RdmHierarchyStructureConfig;
import com.garnolor.rdm.manager.config.RdmHierarchyViewConfig;
import com.garnolor.rdm.manager.config.RdmInputColumnConfig;
import com.garnolor.rdm.manager.config.RdmKeyColumnConfig;
import com.garnolor.rdm.manager.config.RdmModelConfig;
import com.garnolor.rdm.manager.config.RdmRelationshipColumnPair;
import com.garnolor.rdm.manager.config.RdmRelationshipConfig;
import com.garnolor.rdm.manager.config.RdmSystemConfig;
import com.garnolor.rdm.manager.config.RdmUniqueKeyConfig;
import com.garnolor.rdm.manager.config.RdmUsersConfig;
import com.garnolor.rdm.manager.config.RdmValidatedEntityConfig;
import com.garnolor.rdm.manager.config.RdmValidatorsConfig;
import com.garnolor.rdm.manager.config.RdmWorkflowConfig;
import com.garnolor.rdm.manager.config.RdmWorkflowEntityConfig;
import com.garnolor.rdm.manager.config.category.RdmCategoryConfigUtils;
import com.garnolor.rdm.manager.config.category.RdmCategoryItemCategoryConfig;
import com.garnolor.rdm.manager.config.customizations.contributions.RdmMenuContributorsConfig;
import com.garnolor.rdm.manager.config.dataServices.IRdmDataServiceConfig;
import com.garnolor.rdm.manager.config.dataServices.RdmDataServicesConfigBean;
import com.garnolor.rdm.manager.config.datasets.IRdmDataSetContainer;
import com.garnolor.rdm.manager.config.datasets.IRdmDataSetRow;
import com.garnolor.rdm.manager.config.datasets.RdmDataSetColumnConfig;
import com.garnolor.rdm.manager.config.datasets.RdmDataSetConfig;
import com.garnolor.rdm.manager.config.diagrams.IRdmDiagramObjectsProviderConfigInstance;
import com.garnolor.rdm.manager.config.diagrams.RdmDiagramTypeConfig;
import com.garnolor.rdm.manager.config.diagrams.RdmDiagramsConfig;
import com.garnolor.rdm.manager.config.entity.RdmRelatedEntityConfig;
import com.garnolor.rdm.manager.config.generators.IRdmColumnValueEncrypter;
import com.garnolor.rdm.manager.config.login.RdmLoginConfigBean;
import com.garnolor.rdm.manager.config.physical.RdmClientSettingsConfig;
import com.garnolor.rdm.manager.config.physical.RdmPhysicalAdjustementsConfig;
import com.garnolor.rdm.manager.config.provider.RdmFileSystemVersion;
import com.garnolor.rdm.manager.config.replacements.ConfigReplacementProcessor;
import com.garnolor.rdm.manager.config.security.RdmTokenAuthConfig;
import com.garnolor.rdm.manager.config.systems.RdmSystemTableConfig;
import com.garnolor.rdm.manager.config.systems.RdmTableDependConfig;
import com.garnolor.rdm.manager.config.validations.RdmAbstractConfirmFinalValidationConfig;
import com.garnolor.rdm.manager.config.view.RdmViewConfig;
import com.garnolor.rdm.manager.data.IRdmConfirmStrategy;
import com.garnolor.rdm.manager.data.IRdmEntity;
import com.garnolor.rdm.manager.data.IRdmEntityBase;
import com.garnolor.rdm.manager.data.IRdmSecurityFilterProvider;
import com.garnolor.rdm.manager.data.RdmColumn;
import com.garnolor.rdm.manager.data.RdmEntity;
import com.garnolor.rdm.manager.data.RdmHierarchy;
import com.garnolor.rdm.manager.data.RdmHierarchyStructureNode;
import com.garnolor.rdm.manager.data.RdmInputColumn;
import com.garnolor.rdm.manager.data.RdmLockManager;
import com.garnolor.rdm.manager.data.RdmMoveToWaitingForConfirmStrategy;
import com.garnolor.rdm.manager.data.RdmOmitMoveToWaitingForConfirmStrategy;
import com.garnolor.rdm.manager.data.RdmRowEditState;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;
import com.garnolor.rdm.manager.data.RdmTable;
import com.garnolor.rdm.manager.data.RdmTableFilter;
import com.garnolor.rdm.manager.data.RdmTableInput;
import com.garnolor.rdm.manager.data.dataSets.IRdmDataSetColumn;
import com.garnolor.rdm.manager.data.dataSets.IRdmDataSetColumnAdapter;
import com.garnolor.rdm.manager.data.dataSets.RdmDataSetColumn;
import com.garnolor.rdm.manager.data.dataSets.RdmDataSetColumnValue;
import com.garnolor.rdm.manager.data.dataSets.RdmSqlDataSet;
import com.garnolor.rdm.manager.data.diagrams.rdm_er_diagram.RdmErDiagramInstance;
import com.garnolor.rdm.manager.data.link.RdmHierarchyViewLink;
import com.garnolor.rdm.manager.data.link.RdmSoftLinksManager;
import com.garnolor.rdm.manager.data.relationships.Rdm1NRelationship;
import com.garnolor.rdm.manager.data.relationships.Rdm1NRelationships;
import com.garnolor.rdm.manager.data.relationships.RdmMNDomain;
import com.garnolor.rdm.manager.data.relationships.RdmMNRelationship;
import com.garnolor.rdm.manager.data.setserializer.IRdmTablesIdsProvider;
import com.garnolor.rdm.manager.data.systems.RdmSystemTable;
import com.garnolor.rdm.manager.data.validations.RdmTableValidationsStorage;
import com.garnolor.rdm.manager.data.workflow.IRdmTableRowHistoryChangesProvider;
import com.garnolor.rdm.manager.data.workflow.IRdmWorkflowAllTablesEngine;
import com.garnolor.rdm.manager.data.workflow.IRdmWorkflowAllTablesSession;
import com.garnolor.rdm.manager.data.workflow.IRdmWorkflowEngine;
import com.garnolor.rdm.manager.data.workflow.IRdmWorkflowSession;
import com.garnolor.rdm.manager.data.workflow.RdmDummyWorkflowEngine;
import com.garnolor.rdm.manager.data.workflow.RdmWorkflowAllTablesEngine;
import com.garnolor.rdm.manager.data.workflow.RdmWorkflowEngine;
import com.garnolor.rdm.manager.diagrams.IRdmDiagrams;
import com.garnolor.rdm.manager.diagrams.RdmDiagrams;
import com.garnolor.rdm.manager.filters.RdmFilterSearchDefinition;
import com.garnolor.rdm.manager.filters.RdmFilterSearchDefinitions;
import com.garnolor.rdm.manager.model.view.RdmView;
import com.garnolor.rdm.manager.model.view.RdmViewModel;
import com.garnolor.rdm.manager.notificator.IRdmEmailSupport;
import com.garnolor.rdm.manager.notificator.IRdmNotificator;
import com.garnolor.rdm.manager.notificator.IRdmNotificatorImpl;
import com.garnolor.rdm.manager.notificator.RdmEmailNotificatorFactory;
import com.garnolor.rdm.manager.notificator.RdmLimitedNotificator;
import com.garnolor.rdm.manager.persistence.IRdmBusinessDatesSpi;
import com.garnolor.rdm.manager.persistence.IRdmMNRelationshipManagerSpi;
import com.garnolor.rdm.manager.persistence.IRdmManagerSpi;
import com.garnolor.rdm.manager.persistence.IRdmPersistenceFactory;
import com.garnolor.rdm.manager.persistence.RdmDefaultBusinessDatesSpi;
import com.garnolor.rdm.manager.persistence.SqlCommandRegexped;
import com.garnolor.rdm.manager.persistence.derby.RdmDerbyPersistenceFactory;
import com.garnolor.rdm.manager.persistence.mssql.RdmMsSqlPersistenceFactory;
import com.garnolor.rdm.manager.persistence.oracle.RdmOraclePersistenceFactory;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForInput;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalSharedColumns;
import com.garnolor.rdm.manager.persistence.postgressql.RdmPostgressqlPersistenceFactory;
import com.garnolor.rdm.manager.tasks.RdmSystem;
import com.garnolor.rdm.templates.server.manager.TemplatesManager;
import com.garnolor.rdm.templates.server.validation.ITemplateValidationContextDataProvider;
import com.garnolor.rdm.utils.RdmUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.stringtemplate.v4.ST;

/**
 * Configuration container build from a configuration.
 */
public class RdmStaticConfigurationContainer implements IRdmConfigurationContainer, IRdmConfirmListener {
    public static final String IDS_AUX_INPUT_TABLE_PREFIX = "idsatbbia";
    /**
     * Prefix given to the ids auxiliary table pool that `init` creates; the pool builds its table
     * names from it.
     */
    public static final String IDS_AUX_TABLE_PREFIX = "idsatbbiu";

    /**
     * The entity arrays start empty rather than null, so lookups made before `init` fall through
     * their loops and return null or throw their not-found error instead of failing on a null
     * array. `setupTables`, `setupViews` and `setupDataSets` each replace the whole array.
     */
    private RdmTable[] tables = new RdmTable[0];
    private RdmView[] views = new RdmView[0];
    private RdmSqlDataSet[] dataSets = new RdmSqlDataSet[0];
    /**
     * Stays null until `setupHierarchies` runs in `init`; `getHierarchy` and `getHierarchies`
     * therefore depend on `init` having completed, while `calculateHierarchyViewBindings` checks
     * for null itself.
     */
    private RdmHierarchy[] hierarchies;

    //indexed by referenceName
    private final Map<String, Rdm1NRelationship> relationships1N = new HashMap<>();
    /**
     * Receives two kinds of view links: the explicit view links declared inside hierarchy
     * structures (`setupNode`) and the implicit table-to-view links found by
     * `buildHierarchyBindingsFor`, whose hierarchy name is null.
     */
    private final RdmSoftLinksManager softLinks = new RdmSoftLinksManager();
    /**
     * Holds every hierarchy structure node, root and nested, under its own id, so
     * `getHierarchyStructureNode` can resolve a node without walking the trees.
     */
    private final Map<String, RdmHierarchyStructureNode> id2HierarchyNode = new HashMap<>();
    /**
     * Maps a system name to the names of its dominant tables. A `LinkedHashSet` is used per
     * system, so `getTablesForSystem` returns each name once, in the order `setupSystemTables`
     * first recorded it.
     */
    private Map<String, Collection<String>> systemEntitiesMap = new HashMap<>();
    private final IRdmPersistenceLayer persistenceLayer;
    private final RdmLockManager lockManager;
    private final ILogger logger = new StdOutLogger();
    private final Optional<IRdmEmailSupport> emailSupport;
    private IRdmNotificator notificator;
    /**
     * Filled in `initTables` only for domains of type `MNREFERENCES`, keyed by the domain name
     * after `RdmNames.normalizeName`; each value pairs the parent table with the domain's filter.
     */
    private final Map<String, RdmMNDomain> domain2MNParentTable = new HashMap<>();
    private final List<RdmSystemTable> systemTables = new ArrayList<>();
    private RdmCategoryItem categoryModel;
    private final Map<String, IRdmValuePresenterConfig> valuePresenters = new HashMap<>();
    /**
     * One pool is shared by every table and view created in `init`, and it is released in
     * `dispose`.
     */
    private RdmTableIdsAuxiliaryTablesPool idsAuxTablesPool;
    /**
     * Becomes true in `init` as soon as one workflow entity reports `isWorkflowUsed`; it stays
     * false when no workflow configuration or no entities exist.
     */
    private boolean workflowUsed;
    private boolean useInputs;
    private IRdmWorkflowAllTablesEngine workflowAllTablesEngine;
    private IRdmMNRelationshipManagerSpi mnRelationshipManager;
    private final ConfigReplacementProcessor processor;
    private IDescriptorProvider descriptorProvider;
    /**
     * Views are added in `setupViews` and data sets in `setupDataSets`. Because `init` runs views
     * first, `confirmed` notifies all views before any data set.
     */
    private final Collection<IRdmConfirmListener> confirmListeners = new ArrayList<>();
    private RdmDiagrams diagrams;
    private RdmFilterSearchDefinitions filters;
    private boolean rowPermissionEditable;
    private final Map<String, RdmPhysicalDescriptionsForEntity> physicalTables = new HashMap<>();
    private RdmConfigurationModel configurationModel;
    private IRdmConfirmStrategy confirmStrategy;
    private IRdmPersistenceFactory persistenceFactory;
    private IRdmAfterTableCreateSqlRunner afterTableCreateRunner;
    /**
     * Built as the last step of `init` and handed to the persistence factory by
     * `getPersistenceAfterTableCreationRunner`; before `init` it is null.
     */
    private IRdmPersistenceFactory.ITableNamesMatcher tablesMatcher;
    private final RdmEnvironment environment;
    /**
     * A composite built in `setupValidators` that runs all configured confirm-final validations
     * and merges their results.
     */
    private RdmAbstractConfirmFinalValidationConfig.IRdmConfirmFinalValidation confirmFinalValidation;

    /**
     * Creates configuration container for given {@link RdmEnvironment}.
     *
     * @param environment RDM environment.
     */
    public RdmStaticConfigurationContainer(RdmEnvironment environment) {
        // Only collaborators are taken from the environment here; all model state is built later
        // by `init`.
        this.environment = environment;
        this.processor = new ConfigReplacementProcessor(environment.getExpressionReplacements());
        this.lockManager = environment.getLockManager();
        this.persistenceLayer = environment.getPersistenceLayer();
        // The descriptor provider receives this container while its arrays are still empty, so it
        // sees the model only through later calls, after `init` has filled it.
        this.descriptorProvider = new DescriptorProvider(this);
        this.emailSupport = environment.getEmailSupport();
        this.environment.getExpressionReplacements();
    }

    /**
     * The setup order is significant. The confirm strategy and after-create runner must exist
     * before the persistence factory. Value presenters must be indexed before tables, because
     * `createColumns` looks them up. Tables and 1:N relationships must exist before views, and
     * data sets before related entities, since `getEntityBase` falls back to data sets. Views and
     * relationships must exist before hierarchies, and the finished tables before validators,
     * workflows and system tables. The returned manager SPI is the same instance every table, view
     * and data set was built with.
     */
    @Override
    public IRdmManagerSpi init(RdmConfigurationModel configurationModel, ISimpleServerMessageReporter context, RdmOperationsScheduler scheduler) throws RdmException {
        this.configurationModel = configurationModel;
        afterTableCreateRunner = createAfterRunner(configurationModel);
        // With `omitMoveToPublish` the strategy that skips the waiting-for-confirm step is chosen;
        // otherwise rows are moved to waiting-for-confirm. The same strategy later seeds each
        // table's own strategy and the dummy workflow engines.
        confirmStrategy = configurationModel.omitMoveToPublish() ? new RdmOmitMoveToWaitingForConfirmStrategy() : new RdmMoveToWaitingForConfirmStrategy();
        persistenceFactory = createPersistenceFactory(environment.getDbInfo(), environment.getPersistenceLayer(), environment.getSecurityPersistenceLayer(), configurationModel.getUsersConfig(), confirmStrategy, afterTableCreateRunner);
        this.useInputs = configurationModel.isUseInputs();
        String pkColumnName = configurationModel.getPkColumnName();
        final RdmPhysicalSharedColumns sharedCols = persistenceFactory.getSharedColumnsDescription();
        // The pool's tables carry the shared primary key and group primary key columns that the
        // chosen database factory describes, so the pool can only be built after the factory.
        idsAuxTablesPool = new RdmTableIdsAuxiliaryTablesPool(IDS_AUX_TABLE_PREFIX, persistenceLayer, logger, sharedCols.getPrimaryKeyColumn(), sharedCols.getGroupPrimaryKeyColumn(), afterTableCreateRunner);
        IRdmManagerSpi managerSpi = persistenceFactory.createManagerSpi(idsAuxTablesPool);
        mnRelationshipManager = persistenceFactory.createMNRelationshipManagerSpi();
        setupValuePresenters(configurationModel.getModel().getValuePresenters());
        setupTables(configurationModel.getModel(), pkColumnName, logger, managerSpi, scheduler);
        setupViews(configurationModel.getModel(), context, managerSpi, scheduler);
        setupDataSets(configurationModel.getModel(), context, managerSpi);
        setupRelatedEntities(configurationModel.getModel().getEntities());
        setupHierarchies(configurationModel.getHierarchiesConfig());
        calculateHierarchyViewBindings();
        setupValidators(configurationModel.getValidatorsConfig(), context, configurationModel);
        setupWorkflows(configurationModel.getWorkflowConfig(), configurationModel.getAppServer(), context);
        setupSystemTables(configurationModel.getSystemsConfig(), scheduler);
        setupCategories(configurationModel.getModel().getCategoryModel(), configurationModel.getModel().getCategories());
        // Scans the workflow entities and stops at the first one with `isWorkflowUsed`; a null
        // config or an empty or null entity array leaves `workflowUsed` false.
        RdmWorkflowConfig wfConfig = configurationModel.getWorkflowConfig();
        if (wfConfig != null) {
            RdmWorkflowEntityConfig[] ents = wfConfig.getEntities();
            if (ents != null && ents.length > 0) {
                for (RdmWorkflowEntityConfig ent : ents) {
                    if (ent.isWorkflowUsed()) {
                        workflowUsed = true;
                        break;
                    }
                }
            }
        }

        this.rowPermissionEditable = configurationModel.isRowPermissionEditable();
        setupDataServices(configurationModel.getDataServicesConfig(), context);

        // Templates are validated against a data provider that wraps this container, so the check
        // sees the tables, views and data sets built above.
        final TemplatesManager<RdmFsContext> templates = configurationModel.getTemplates();
        final ITemplateValidationContextDataProvider dataProvider = new TemplateValidationDataProvider(this);
        templates.validate(dataProvider);

        // A diagrams registry is always created, so `getDiagrams` never returns null after `init`;
        // providers are registered only when a diagrams configuration exists.
        diagrams = new RdmDiagrams(this, persistenceLayer, context, scheduler);
        if (configurationModel.getDiagramsConfig() != null) {
            setupDiagrams(configurationModel.getDiagramsConfig(), context);
        }
        filters = new RdmFilterSearchDefinitions(configurationModel.getFiltersConfig(), this, context);
        // The matcher answers name questions for the after-create runner. `matchesEditTable`
        // compares a physical edit table name exactly and returns the logical table name. The
        // other two take a logical name and return the delete-flag or primary key column name of
        // its edit table. Each returns null when no table matches; for example, an unknown name
        // yields null rather than an exception.
        tablesMatcher = new IRdmPersistenceFactory.ITableNamesMatcher() {
            @Override
            public String matchesEditTable(String name) {
                return Arrays.stream(tables).filter(t -> t.getEditTable().getPhysicalTable().getName().equals(name)).map(RdmTable::getName).findFirst().orElse(null);
            }

            @Override
            public String getEditDeletedColumnForTable(String name) {
                return Arrays.stream(tables).filter(t -> t.getName().equals(name)).map(t -> t.getEditTable().getDeleteColumn().getName()).findFirst().orElse(null);
            }

            @Override
            public String getEditPkColumnForTable(String name) {
                return Arrays.stream(tables).filter(t -> t.getName().equals(name)).map(t -> t.getEditTable().getPrimaryKeyColumn().getName()).findFirst().orElse(null);
            }
        };
        return managerSpi;
    }

    /**
     * Commands that lack a table name regex or an SQL template are dropped while the list is
     * built. The returned runner passes every remaining command, in configuration order, the
     * logical table name, SQL table name and connection, and `SqlCommandRegexped.apply` decides
     * per command what to run.
     */
    private IRdmAfterTableCreateSqlRunner createAfterRunner(RdmConfigurationModel configurationModel) {
        List<SqlCommandRegexped> afterTableCreateCommands = new ArrayList<>();
        for (RdmPhysicalAdjustementsConfig.RdmTablesSqlCommandConfig cmd : configurationModel.getPhysicalAdjustments().getAfterTableCreationCommands()) {
            if (cmd.getTableNameRegex() != null && cmd.getCommand().getSqlTemplate() != null) {
                afterTableCreateCommands.add(new SqlCommandRegexped(cmd.getTableNameRegex(), cmd.getCommand().getSqlTemplate()));
            }
        }
        return (tableName, sqlTableName, conn) -> {
            for (SqlCommandRegexped cmd : afterTableCreateCommands) {
                cmd.apply(tableName, sqlTableName, conn);
            }
        };
    }

    /**
     * Picks the persistence factory by database type; both supported MSSQL versions share one
     * factory. Every factory receives the same arguments, and any other type ends in an
     * `IllegalStateException`.
     */
    private IRdmPersistenceFactory createPersistenceFactory(IRdmDbInfo dbInfo, IRdmPersistenceLayer persistenceLayer, IRdmPersistenceLayer securityPersistanceLayer, RdmUsersConfig usersConfig, IRdmConfirmStrategy confirmStrategy, IRdmAfterTableCreateSqlRunner afterTableCreateSqlRunner) {
        final IRdmUsersProviderConfig usersProvider = environment.getStaticConfig().getUsersProvider();
        IRdmServerMessages<RdmMessageTO> serverMessages = environment.getServerMessages();
        final UsernameValuesProvider usernameValuesProvider = environment.getUsernameValuesProvider();
        switch (dbInfo.getDatabaseType()) {
            case ORACLE:
                return new RdmOraclePersistenceFactory(persistenceLayer, securityPersistanceLayer, usersProvider, dbInfo, confirmStrategy, usersConfig.getRolesDefinitionsProvider(), afterTableCreateSqlRunner, usernameValuesProvider, serverMessages);
            case POSTGRES:
                return new RdmPostgressqlPersistenceFactory(persistenceLayer, securityPersistanceLayer, usersProvider, dbInfo, confirmStrategy, usersConfig.getRolesDefinitionsProvider(), afterTableCreateSqlRunner, usernameValuesProvider, serverMessages);
            case DERBY:
                return new RdmDerbyPersistenceFactory(persistenceLayer, securityPersistanceLayer, usersProvider, dbInfo, confirmStrategy, usersConfig.getRolesDefinitionsProvider(), afterTableCreateSqlRunner, usernameValuesProvider, serverMessages);
            case MSSQL2012:
            case MSSQL2005:
                return new RdmMsSqlPersistenceFactory(persistenceLayer, securityPersistanceLayer, usersProvider, dbInfo, confirmStrategy, usersConfig.getRolesDefinitionsProvider(), afterTableCreateSqlRunner, usernameValuesProvider, serverMessages);
        }
        throw new IllegalStateException("Not implemented db type.");
    }

    /**
     * Each configured diagram type gets its own objects-provider instance, registered under the
     * configured type name. When the internal ER diagram is enabled, an extra provider over all
     * tables is registered under the type that instance reports.
     */
    private void setupDiagrams(RdmDiagramsConfig diagramsConfig, ISimpleServerMessageReporter context) {
        if (diagramsConfig.getDiagramTypes() != null) {
            for (RdmDiagramTypeConfig dt : diagramsConfig.getDiagramTypes()) {
                final IRdmDiagramObjectsProviderConfigInstance diagramObjectsProvider = dt.getObjectsProvider().createInstance(context, persistenceLayer);
                diagrams.registerProvider(diagramObjectsProvider, dt.getName());
            }
        }
        if (diagramsConfig.isShowInternalERDiagram()) {
            final RdmErDiagramInstance erDiagramInstance = new RdmErDiagramInstance("ERD", tables);
            diagrams.registerProvider(erDiagramInstance, erDiagramInstance.getType());
        }
    }

    /**
     * Must run after `setupDataSets`, because related entity names are resolved through
     * `getEntityBase`, which tries tables, then views, then data sets. Since `mustExist` is true,
     * an unknown name raises `RdmExecException`, and `getConfigTable` raises
     * `IllegalStateException` for a table without an entity entry.
     */
    private void setupRelatedEntities(RdmEntityConfig[] entities) throws RdmExecException {
        for (RdmTable t : tables) {
            RdmEntityConfig configTable = getConfigTable(t.getName(), entities);
            RdmRelatedEntityConfig[] relatedEntitiesConfig = configTable.getRelatedEntities();
            IRdmEntityBase<?>[] relatedEntities = new IRdmEntityBase[relatedEntitiesConfig.length];
            int i = 0;
            for (RdmRelatedEntityConfig relatedTable : relatedEntitiesConfig) {
                relatedEntities[i] = getEntityBase(relatedTable.getName(), true);
                i++;
            }
            t.initRelatedEntities(relatedEntities);
        }
    }

    /**
     * Callback invoked once per table marker found in a rendered data set template, in the order
     * the markers appear.
     */
    interface Visitor {
        void visit(String tableName, ParametersSeries tableParameters);
    }

    /**
     * Ordered list of select parameters. Order matters because `registerParameters` registers them
     * on the builder exactly in list order, and `add` appends, so combining series keeps the
     * placeholder order of the rendered SQL.
     */
    private static class ParametersSeries {
        private final List<IRdmSelect.RdmSelectParameter> parameters = new ArrayList<>();

        ParametersSeries(List<IRdmSelect.RdmSelectParameter> parameters) {
            this.parameters.addAll(parameters);
        }

        /**
         * Empty series used as an accumulator by `getParametersSeries`.
         */
        ParametersSeries() {
        }

        public void registerParameters(IRdmStatements.IRdmSqlSelectBuilder select) {
            parameters.forEach(p -> select.registerParameter(p.getType(), p.getValue()));
        }

        public void add(ParametersSeries tableParameters) {
            parameters.addAll(tableParameters.parameters);
        }
    }

    /**
     * Data sets are built only when the model declares some; otherwise the array becomes empty.
     * Each data set is also registered as a confirm listener.
     */
    private void setupDataSets(RdmModelConfig model, ISimpleServerMessageReporter context, IRdmManagerSpi managerSpi) {
        Collection<RdmSqlDataSet> dataSets = new ArrayList<>();
        if (model.getDataSets() != null) {
            // The container renders a data set's SQL template twice. A first pass replaces each
            // table placeholder with a marker so the referenced tables and their parameters can be
            // collected in order. A second pass substitutes the real table SQL, with those
            // parameters registered first.
            final IRdmDataSetContainer container = new IRdmDataSetContainer() {
                @Override
                public IRdmStatements.IRdmSqlSelectBuilder createSelect(String selectTemplate, RdmRowSelectionInfo si) {
                    final IRdmStatements.IRdmSqlSelectBuilder select = persistenceLayer.createSqlSelectBuilder();
                    final ParametersSeries parametersSeries = getParametersSeries(selectTemplate, si);
                    parametersSeries.registerParameters(select);
                    final ST st = RdmUtil.createST(selectTemplate);
                    for (RdmTable t : getTables()) {
                        // Placeholders follow the pattern `table_<name>` and
                        // `table_<name>_column_<column>`. A column placeholder renders as its own
                        // name; for a table CUSTOMER with column ID, the attribute
                        // `table_CUSTOMER_column_ID` renders as the text
                        // `table_CUSTOMER_column_ID`.
                        String tablePH = "table_" + t.getName();
                        // A throwaway parameter list is passed here because the parameters were
                        // already registered from the marker pass in `getParametersSeries`.
                        st.add(tablePH, t.getTableAsSql(si, new ArrayList<>()));
                        for (RdmColumn col : t.getColumns()) {
                            final String columnPH = tablePH + "_column_" + col.getName();
                            st.add(columnPH, columnPH);
                        }
                    }
                    select.append(st.render());
                    return select;
                }

                // Concatenates the per-table parameter series in marker order; a table referenced
                // twice in the template contributes its parameters twice, once per occurrence.
                private ParametersSeries getParametersSeries(String selectTemplate, RdmRowSelectionInfo si) {
                    final ParametersSeries parameters = new ParametersSeries();
                    visitParameters(selectTemplate, si, new Visitor() {
                        @Override
                        public void visit(String tableName, ParametersSeries tableParameters) {
                            parameters.add(tableParameters);
                        }
                    });
                    return parameters;
                }

                // Each table placeholder renders as the table name wrapped in NUL characters. For
                // example, the template `select * from <table_A> join <table_B>` renders as
                // `select * from \0A\0 join \0B\0`, and the loop then visits A and then B. Each
                // table's parameters are collected up front by calling `getTableAsSql` with a list
                // to fill.
                private void visitParameters(String selectTemplate, RdmRowSelectionInfo si, Visitor visitor) {
                    final ST st = RdmUtil.createST(selectTemplate);
                    final Map<String, ParametersSeries> tables2Parameters = new HashMap<>();
                    for (RdmTable t : getTables()) {
                        String tablePH = "table_" + t.getName();
                        st.add(tablePH, "\0" + t.getName() + "\0");
                        for (RdmColumn col : t.getColumns()) {
                            final String columnPH = tablePH + "_column_" + col.getName();
                            st.add(columnPH, columnPH);
                        }
                        final List<IRdmSelect.RdmSelectParameter> parameters = new ArrayList<>();
                        t.getTableAsSql(si, parameters);
                        tables2Parameters.put(t.getName(), new ParametersSeries(parameters));
                    }
                    String s = st.render();
                    int startI;
                    do {
                        // `indexOf(0)` searches for the character with code zero, the marker
                        // written above. The loop ends when no further opening marker remains.
                        startI = s.indexOf(0);
                        if (startI >= 0) {
                            s = s.substring(startI + 1);
                            int endI = s.indexOf(0);
                            final String tableName = s.substring(0, endI);
                            s = s.substring(endI + 1);
                            // The text between two markers is exactly `t.getName()`, the same key
                            // used in `tables2Parameters`, so the lookup finds that table's
                            // series.
                            visitor.visit(tableName, tables2Parameters.get(tableName));
                        }
                    } while (startI >= 0);
                }

                @Override
                public RdmTable[] getAffectingTables(String selectTemplate) {
                    final Collection<String> tableNames = new HashSet<>();
                    visitParameters(selectTemplate, RdmRowSelectionInfo.readOnlyConfirmedSI(), (tableName, parameters) -> tableNames.add(tableName));
                    Collection<RdmTable> affectingTables = new HashSet<>();
                    for (RdmTable t : getTables()) {
                        if (tableNames.contains(t.getName())) {
                            affectingTables.add(t);
                        }
                    }
                    return affectingTables.toArray(new RdmTable[0]);
                }
            };
            for (RdmDataSetConfig dsc : model.getDataSets()) {
                // Adapter built once per data set configuration. It maps each configured column
                // name to a natural column built from the source name and type, to a matching
                // hidden column, and to the key columns derived from the order columns.
                final IRdmDataSetColumnAdapter columnAdapter = new IRdmDataSetColumnAdapter() {
                    private final Map<String, IRdmTableNaturalColumn> colNameToNaturalColumn = new HashMap<>();
                    private final Map<String, IRdmTableNaturalColumn> colNameToHiddenNaturalColumn = new HashMap<>();
                    private IRdmTableNaturalColumn[] keyColumns;

                    {
                        // Holds two entries per column, the source name followed by the natural
                        // column type, so three columns give an array of six.
                        Object[] prefixesForHiddenColumns = new Object[2 * dsc.getColumns().length];
                        int i = 0;
                        for (RdmDataSetColumnConfig configCol : dsc.getColumns()) {
                            final IRdmTableNaturalColumn col = persistenceLayer.createNaturalColumn1(configCol.getSourceName(), configCol.getType(), null);
                            colNameToNaturalColumn.put(configCol.getName(), col);
                            prefixesForHiddenColumns[i] = configCol.getSourceName();
                            i++;
                            prefixesForHiddenColumns[i] = col.getType();
                            i++;
                        }
                        // One hidden column per natural column is requested from the persistence
                        // layer, which receives the source-name and type pairs built above; the
                        // hidden columns are then assigned to the configured columns by position.
                        final IRdmTableNaturalColumn[] hiddenColumns = persistenceLayer.generateNonExistingColumns(colNameToNaturalColumn.values().toArray(new IRdmTableNaturalColumn[0]), prefixesForHiddenColumns);
                        i = 0;
                        for (RdmDataSetColumnConfig configCol : dsc.getColumns()) {
                            colNameToHiddenNaturalColumn.put(configCol.getName(), hiddenColumns[i]);
                            i++;
                        }

                        // The key array has one slot per order column and is filled, in data set
                        // column order, with every column whose name is listed among the order
                        // columns. These key columns are created from the column name, not its
                        // source name.
                        keyColumns = new IRdmTableNaturalColumn[dsc.getOrderColumns().length];
                        i = 0;
                        for (RdmDataSetColumnConfig c : dsc.getColumns()) {
                            if (isKeyColumn(c)) {
                                keyColumns[i] = persistenceLayer.createNaturalColumn1(c.getName(), c.getType(), null);
                                i++;
                            }
                        }
                    }

                    @Override
                    public RdmDataSetColumnValue getValue(IRdmDataSetRow row, IRdmDataSetColumn column) {
                        // Reads the raw value by column name from the row and wraps it without
                        // conversion.
                        final Object value = row.getValue(column.getName());
                        return new RdmDataSetColumnValue(value);
                    }

                    @Override
                    public IRdmTableNaturalColumn asNaturalColumn(IRdmDataSetColumn col) {
                        return colNameToNaturalColumn.get(col.getName());
                    }

                    @Override
                    public IRdmTableNaturalColumn asHiddenNaturalColumn(IRdmDataSetColumn col) {
                        return colNameToHiddenNaturalColumn.get(col.getName());
                    }

                    @Override
                    public IRdmTableNaturalColumn[] getKeyColumns() {
                        return keyColumns;
                    }

                    // A column counts as a key when its name equals an order column name exactly,
                    // compared case-sensitively with `equals`.
                    private boolean isKeyColumn(RdmDataSetColumnConfig c) {
                        for (RdmEntityConfig.RdmColumnOrderConfig kc : dsc.getOrderColumns()) {
                            if (kc.getName().equals(c.getName())) {
                                return true;
                            }
                        }
                        return false;
                    }
                };

                // Builds the runtime columns with their value presenters. An unknown presenter
                // name throws from `createValuePresenter`. The from and to business-date columns
                // are remembered as they are seen.
                Collection<RdmDataSetColumn> columns = new ArrayList<>();
                RdmDataSetColumn businessDateFromColumn = null;
                RdmDataSetColumn businessDateToColumn = null;
                IRdmBusinessDatesSpi businessDatesSpi = null;
                for (RdmDataSetColumnConfig col : dsc.getColumns()) {
                    final IRdmValuePresenterConfig valuePresenter = createValuePresenter(col.getLabel(), col.getValuePresenter());
                    final RdmDataSetColumn column = new RdmDataSetColumn(col, valuePresenter);
                    columns.add(column);
                    if (dsc.isFromBusinessDateColumn(col)) {
                        businessDateFromColumn = column;
                    } else if (dsc.isToBusinessDateColumn(col)) {
                        businessDateToColumn = column;
                    }
                }
                // A business-dates SPI is created only when both the from and the to column were
                // found; with only one of them, the data set gets a null SPI.
                if (businessDateFromColumn != null && businessDateToColumn != null) {
                    businessDatesSpi = new RdmDefaultBusinessDatesSpi(columnAdapter.asNaturalColumn(businessDateFromColumn), columnAdapter.asNaturalColumn(businessDateToColumn), persistenceLayer, dsc.getBusinessDatesColumns().getFromInfinity(), dsc.getBusinessDatesColumns().getToInfinity(), dsc.getBusinessDatesColumns().getFromToDifference());
                }
                // The source instance receives the container above, so a source can build SQL
                // through `createSelect` and ask for `getAffectingTables`.
                RdmSqlDataSet dataSet = new RdmSqlDataSet(dsc.getSource().createInstance(persistenceLayer, container, dsc, context, businessDatesSpi, environment.getServerMessages(), environment.getUsernameValuesProvider()), dsc.getName(), dsc.getLabel(), columns, dsc.getDescription(), dsc.getDocLink(), columnAdapter, persistenceLayer, afterTableCreateRunner, persistenceFactory.getSharedColumnsDescription(), managerSpi, businessDatesSpi, environment.getServerMessages(), environment.getUsernameValuesProvider());
                dataSets.add(dataSet);
                this.confirmListeners.add(dataSet);
            }
        }
        this.dataSets = dataSets.toArray(new RdmSqlDataSet[0]);
    }

    /**
     * Indexes presenters by name; a later presenter with the same name replaces an earlier one,
     * and a null array leaves the map empty.
     */
    private void setupValuePresenters(IRdmValuePresenterConfig[] presenters) {
        valuePresenters.clear();
        if (presenters == null) {
            return;
        }
        for (IRdmValuePresenterConfig cfg : presenters) {
            valuePresenters.put(cfg.getName(), cfg);
        }
    }

    /**
     * A category model in the new form wins. The older category array is converted only when no
     * new model is given, and when neither exists `categoryModel` stays null, so `getRootCategory`
     * returns null.
     */
    private void setupCategories(RdmCategoryItemCategoryConfig cModel, RdmCategoryItemCategoryConfig[] categoriesConfig) throws RdmExecException {
        if (categoriesConfig != null && cModel == null) {
            cModel = RdmCategoryConfigUtils.convertOldCategories(categoriesConfig);
        }
        if (cModel != null) {
            categoryModel = new RdmCategoryItem(cModel, this);
        }
    }

    /**
     * Only validates the services. The same `uniqueNames` list is passed to every `validate` call,
     * so anything one call records in it is visible to the next.
     */
    private void setupDataServices(RdmDataServicesConfigBean servicesConfig, ISimpleServerMessageReporter reporter) {
        final IRdmDataServiceConfig[] services = servicesConfig.getServices();
        if (services == null) {
            return;
        }
        List<String> uniqueNames = new ArrayList<>();
        for (IRdmDataServiceConfig service : services) {
            service.validate(uniqueNames, reporter);
        }
    }

    /**
     * Each system config is first validated against the built tables. For every system table, the
     * table owning its input is recorded as a dominant table, plus each table listed in `depends`,
     * which must exist. The dominant table names are then added to `systemEntitiesMap` under the
     * system name.
     */
    private void setupSystemTables(RdmSystemConfig[] systemsBean, RdmOperationsScheduler scheduler) {
        for (RdmSystemConfig sc : systemsBean) {
            sc.validate(this.tables);
            RdmSystem system = this.configurationModel.getSystem(sc.getName());
            for (RdmSystemTableConfig stc : sc.getTables()) {
                final String inputName = stc.getInput();
                Set<RdmSystemTable.RdmSystemDominantTable> dependants = new HashSet<>();
                // The increment flag is the negation of `isFullWhenIncrement`: a table marked
                // full-when-increment is recorded with increment false.
                RdmTableInput inputTable = getInputTable(inputName, dependants, !stc.isFullWhenIncrement());
                if (stc.getDepends() != null) {
                    for (RdmTableDependConfig dc : stc.getDepends()) {
                        RdmTable table = getTable(dc.getName());
                        AssertUtil.assertNotNull(table, "Table '" + dc.getName() + "' does not exist.");
                        dependants.add(new RdmSystemTable.RdmSystemDominantTable(table, !dc.isFullWhenIncrement()));
                    }
                }
                this.systemTables.add(new RdmSystemTable(system, stc.getName(), dependants, inputTable, lockManager, persistenceLayer, scheduler, afterTableCreateRunner, environment.getServerMessages()));
                for (RdmSystemTable.RdmSystemDominantTable d : dependants) {
                    systemEntitiesMap.computeIfAbsent(sc.getName(), k -> new LinkedHashSet<>()).add(d.getName());
                }
            }
        }
    }

    @Override
    public RdmTableInput getInputTable(String inputName) {
        for (RdmTable t : tables) {
            RdmTableInput inputTable = t.getInputTable(inputName);
            if (inputTable != null) {
                return inputTable;
            }
        }
        return null;
    }

    /**
     * Same search as the public overload, but it also records the owning table as a dominant table
     * with the given increment flag. When no table owns the input, nothing is added and null is
     * returned.
     */
    private RdmTableInput getInputTable(String inputName, Set<RdmSystemTable.RdmSystemDominantTable> dependants, boolean increment) {
        for (RdmTable t : tables) {
            RdmTableInput inputTable = t.getInputTable(inputName);
            if (inputTable != null) {
                dependants.add(new RdmSystemTable.RdmSystemDominantTable(t, increment));
                return inputTable;
            }
        }
        return null;
    }

    /**
     * The root entity of each hierarchy must name an existing table, or `getTable` throws
     * `IllegalStateException`. Hierarchies keep their configuration order.
     */
    private void setupHierarchies(RdmHierarchiesConfig hierarchiesConfig) {
        hierarchies = new RdmHierarchy[hierarchiesConfig.getHierarchies().length];
        int i = 0;
        for (RdmHierarchyConfig hc : hierarchiesConfig.getHierarchies()) {
            String rootName = hc.getRootEntityName();
            RdmTable rootTable = getTable(rootName, true);
            hierarchies[i] = new RdmHierarchy(hc.getName(), rootTable, buildHierarchyStructure(rootTable, hc));
            i++;
        }
    }

    /**
     * A hierarchy without a structure section gets a null structure root. Otherwise the root node
     * is registered by id before the recursive walk so it can be looked up like any child.
     */
    private RdmHierarchyStructureNode buildHierarchyStructure(RdmTable rootTable, RdmHierarchyConfig hc) {
        RdmHierarchyStructureConfig structureConfig = hc.getStructure();
        if (structureConfig == null) {
            return null;
        }
        RdmHierarchyStructureNode root = new RdmHierarchyStructureNode(rootTable, hc.getName(), processor.evaluate(structureConfig.getChildIconHref()), structureConfig.getOrders());
        id2HierarchyNode.put(root.getId(), root);
        setupNode(hc.getName(), rootTable, root, structureConfig.getReferences(), structureConfig.getViews());
        return root;
    }

    /**
     * Walks the structure recursively. The root table is passed only at the top level; child nodes
     * receive null, so their views are bound through the child table of the relationship that led
     * to them. Each referenced 1:N relationship and view must exist, and a view must have a join
     * level for that table, or an assertion error names the hierarchy.
     */
    private void setupNode(String hName, RdmTable rootTable, RdmHierarchyStructureNode node, RdmHierarchyReferenceConfig[] references, RdmHierarchyViewConfig[] views) {
        if (references != null) {
            for (RdmHierarchyReferenceConfig refCfg : references) {
                Rdm1NRelationship relation = get1NRelationship(refCfg.getName());
                AssertUtil.assertNotNull(relation, "Error parsing hierarchy definition '" + hName + "', relation '" + refCfg.getName() + "' not found.");
                RdmHierarchyStructureNode child = new RdmHierarchyStructureNode(hName, relation, refCfg.getLabel(), processor.evaluate(refCfg.getIconHref()), processor.evaluate(refCfg.getChildIconHref()), node, refCfg.getOrders());
                id2HierarchyNode.put(child.getId(), child);
                setupNode(hName, null, child, refCfg.getReferences(), refCfg.getViews());
                node.addRelation(child);
            }
        }
        if (views != null) {
            for (RdmHierarchyViewConfig view : views) {
                RdmView v = getView(view.getName(), true);
                AssertUtil.assertNotNull(v, "Error parsing hierarchy definition '" + hName + "', view '" + view.getName() + "' not found.");
                RdmViewModel.RdmViewLevel level;
                String tableLabel = null;
                RdmTable table;
                if (rootTable != null) {
                    table = rootTable;
                    tableLabel = rootTable.getLabel();
                    // At the root, views attach at their structure root level instead of searching
                    // for a level by table name.
                    level = v.getStrucureRoot();
                } else {
                    Rdm1NRelationship relation = node.getReferringRelation();
                    table = relation.getChildTable();
                    level = v.findLevelForTable(table.getName());
                }
                AssertUtil.assertNotNull(level, "Error parsing hierarchy definition '" + hName + "', cannot find join level for view '" + view.getName() + "'");
                RdmHierarchyViewLink link = new RdmHierarchyViewLink(hName, table, tableLabel, v, level.getUniqueName(), view.getOrders());
                link.setExplicitIcon(processor.evaluate(view.getIconHref()));
                link.setExplicitLabel(view.getLabel());
                softLinks.registerLink(link);
                node.addViewLink(link);
            }
        }
    }

    /**
     * When there is no workflow configuration, or it defines neither emails nor notifications, all
     * tables share a dummy all-tables engine and no notificator exists. Otherwise a notificator
     * limited per session and a real all-tables engine are built, and each table's engine is
     * registered with it. In both cases each table is handed the all-tables engine.
     */
    private void setupWorkflows(RdmWorkflowConfig workflowsBean, String appServer, ISimpleServerMessageReporter reporter) throws RdmException {
        RdmWorkflowAllTablesEngine workflowAllTableEngineReal = null;
        if (workflowsBean == null || (workflowsBean.getEmails() == null && workflowsBean.getNotifications() == null)) {
            notificator = null;
            this.workflowAllTablesEngine = new IRdmWorkflowAllTablesEngine() {
                // One dummy engine instance answers for every table in this mode, so `canExpire`
                // and the state names are the same for all tables.
                private final RdmDummyWorkflowEngine dummyTableWorkflowEngine = new RdmDummyWorkflowEngine(confirmStrategy);

                @Override
                public IRdmWorkflowAllTablesSession createSession(RdmWorkflowActionType actionType) {
                    return new IRdmWorkflowAllTablesSession() {

                        @Override
                        public void sendPublishEmails(String tableName, Long gpk, RdmRowEditState state, IRdmTableRowHistoryChangesProvider changesProvider, RdmSession session, Long hcn) {

                        }

                        @Override
                        public void finish(boolean commit) {

                        }

                        @Override
                        public IRdmWorkflowSession createSession(String tableName, String serializedStates, RdmRowEditState rowState, Long gpk, RdmSession userSession, Date now, Date expiryDate) {
                            // Workflow sessions come from the shared dummy engine, with null
                            // passed for its last argument; the table name and user session are
                            // not used.
                            return dummyTableWorkflowEngine.createSession(serializedStates, rowState, gpk, now, expiryDate, null);
                        }

                        @Override
                        public void sendRejectEmails(String tableName, IRdmWorkflowRejectEmailsRunner runner, RdmSession session) {

                        }
                    };
                }

                @Override
                public boolean canExpire(String tableName) {
                    return dummyTableWorkflowEngine.canExpire();
                }

                @Override
                public String[] getWorkflowStateNames(String tableName) {
                    return dummyTableWorkflowEngine.getWorkflowStateNames();
                }

                @Override
                public boolean isDummy() {
                    return true;
                }
            };
        } else {
            IRdmNotificatorImpl n = null;
            if (workflowsBean.getEmails() != null && workflowsBean.getEmails().getEmails() != null) {
                // Email notifications need email support from the environment. Without it,
                // `RdmRuntimeException` is thrown and `init` stops.
                n = RdmEmailNotificatorFactory.createNotificator(emailSupport.orElseThrow(() -> new RdmRuntimeException(new RdmMessageTO("Email support not defined. Please provide necessary spring.mail application properties.", null))), workflowsBean.getEmails().getFromAddress(), environment);
            } else {
                workflowsBean.getNotifications().getNotificators();
            }
            // The notificator is wrapped so that the number of messages per session is capped at
            // the configured `maxMessagesPerSession`.
            notificator = new RdmLimitedNotificator(n, workflowsBean.getMaxMessagesPerSession());
            workflowAllTableEngineReal = new RdmWorkflowAllTablesEngine(workflowsBean, notificator);
            this.workflowAllTablesEngine = workflowAllTableEngineReal;
        }
        for (RdmTable t : this.tables) {
            RdmWorkflowEntityConfig entityWorkflow = this.getEntityWorkflow(t.getName(), workflowsBean);
            IRdmWorkflowEngine workflowEngine;
            if (entityWorkflow != null) {
                // Each entity workflow is validated against the configuration model before its
                // engine is built; problems go to the reporter.
                entityWorkflow.validate(configurationModel, reporter);
                workflowEngine = new RdmWorkflowEngine(entityWorkflow, workflowsBean.getEmails(), t.getName(), appServer, t.getLabel(), t.getColumns(), environment.getServerMessages());
            } else {
                workflowEngine = new RdmDummyWorkflowEngine(confirmStrategy);
            }
            t.initWorkflow(workflowAllTablesEngine);
            if (workflowAllTableEngineReal != null) {
                workflowAllTableEngineReal.registerWorkflow(t.getName(), workflowEngine);
            }
        }
    }

    /**
     * Matches entity names with `RdmNames.namesEqual`. A null workflow configuration, or no
     * matching entity, gives null, and that table falls back to a dummy engine.
     */
    private RdmWorkflowEntityConfig getEntityWorkflow(String name, RdmWorkflowConfig workflowsBean) {
        if (workflowsBean != null) {
            for (RdmWorkflowEntityConfig e : workflowsBean.getEntities()) {
                if (RdmNames.namesEqual(name, e.getName())) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * Validator configuration is checked against all tables first. Each table then gets its
     * validators, enrichers and related validators, plus a shared map of every table's validation
     * storage, so a validator can reach other tables' storages. The SQL callback turns a table
     * name into a parenthesized subquery.
     */
    private void setupValidators(RdmValidatorsConfig validatorsBean, ISimpleServerMessageReporter context, RdmConfigurationModel resourceProvider) throws RdmException {
        validatorsBean.validate(tables, context);
        final Map<String, RdmTableValidationsStorage> table2ValidationStorages = new HashMap<>();
        for (RdmTable t : tables) {
            table2ValidationStorages.put(t.getName(), t.getValidationsStorage());
        }
        for (RdmTable t : tables) {
            RdmValidatedEntityConfig e = getValidatedEntity(t.getName(), validatorsBean.getEntities());
            IRdmValidatorConfig[] validators = e == null ? null : e.getValidators();
            IRdmRecordEnricherConfig[] enrichers = e == null ? null : e.getEnrichers();
            // Only the table name and mode are used. The callback returns the table's select query
            // wrapped in parentheses, for example `(select ... from ...)`, ready to embed in a
            // validator's SQL.
            t.initValidators(validators, enrichers, validatorsBean.getRelatedValidators(t.getName()), (tableName, changeRowsOnly, mode, parameters) -> {
                RdmTable table = getTable(tableName);
                return "(" + table.createSqlSelectQuery(mode, null, false, false, null, null).getText() + ")";
            }, table2ValidationStorages, resourceProvider);
        }
        // One validation instance is created per configured confirm-final validation, keeping
        // configuration order; an empty configuration yields a composite that checks nothing.
        RdmAbstractConfirmFinalValidationConfig.IRdmConfirmFinalValidation[] confirmFinalValidations = new RdmAbstractConfirmFinalValidationConfig.IRdmConfirmFinalValidation[validatorsBean.getConfirmFinalValidations().length];
        for (int i = 0; i < confirmFinalValidations.length; i++) {
            confirmFinalValidations[i] = validatorsBean.getConfirmFinalValidations()[i].createValidation(persistenceLayer);
        }
        this.confirmFinalValidation = new RdmComposedConfirmFinalValidation(confirmFinalValidations);
    }

    @Override
    public RdmAbstractConfirmFinalValidationConfig.IRdmConfirmFinalValidation getConfirmFinalValidation() {
        return confirmFinalValidation;
    }

    /**
     * Runs every delegate in array order and merges each result into one, without stopping early.
     * With no delegates it returns a fresh empty result, and an exception from any delegate aborts
     * the rest.
     */
    private static class RdmComposedConfirmFinalValidation implements RdmAbstractConfirmFinalValidationConfig.IRdmConfirmFinalValidation {
        private final RdmAbstractConfirmFinalValidationConfig.IRdmConfirmFinalValidation[] delegates;

        RdmComposedConfirmFinalValidation(RdmAbstractConfirmFinalValidationConfig.IRdmConfirmFinalValidation[] delegates) {
            this.delegates = delegates;
        }

        @Override
        public RdmAbstractConfirmFinalValidationConfig.IRdmConfirmFinalValidation.RdmConfirmFinalValidationResult validate(IRdmTablesIdsProvider idsProvider, IRdmSecurityFilterProvider securityFilterProvider, IRdmTransaction tran, Long hcn, RdmConfigurationModel resourceProvider, RdmTokenAuthConfig tokenAuthConfig) throws RdmException {
            final RdmAbstractConfirmFinalValidationConfig.IRdmConfirmFinalValidation.RdmConfirmFinalValidationResult result = new RdmAbstractConfirmFinalValidationConfig.IRdmConfirmFinalValidation.RdmConfirmFinalValidationResult();
            for (RdmAbstractConfirmFinalValidationConfig.IRdmConfirmFinalValidation d : delegates) {
                result.merge(d.validate(idsProvider, securityFilterProvider, tran, hcn, resourceProvider, tokenAuthConfig));
            }
            return result;
        }
    }

    /**
     * Returns the entry whose name matches by `RdmNames.namesEqual`, or null when the array is
     * null or nothing matches.
     */
    private RdmValidatedEntityConfig getValidatedEntity(String name, RdmValidatedEntityConfig[] entities) {
        if (entities == null) {
            return null;
        }
        for (RdmValidatedEntityConfig e : entities) {
            if (RdmNames.namesEqual(name, e.getName())) {
                return e;
            }
        }
        return null;
    }

    /**
     * Tables are built in three passes: objects with their physical descriptions, then columns,
     * keys and relationships, which need all tables to exist, then input tables, which need the
     * columns. The array is sized before the first pass, which fills it by index.
     */
    private void setupTables(RdmModelConfig modelConfig, String pkColumnName, ILogger logger, IRdmManagerSpi managerSpi, RdmOperationsScheduler scheduler) throws RdmException {
        RdmEntityConfig[] entities = modelConfig.getEntities();
        RdmRelationshipConfig[] relationships = modelConfig.getRelationships();
        RdmUniqueKeyConfig[] uniqueKeys = modelConfig.getUniqueKeys();
        RdmDomainConfig[] domains = modelConfig.getDomains();
        this.tables = new RdmTable[entities.length];
        createTables(entities, pkColumnName, relationships, logger, domains, managerSpi, scheduler);
        initTables(entities, pkColumnName, relationships, uniqueKeys, domains);
        createInputTables();
    }

    /**
     * Auxiliary pool whose tables have two columns, the id column and the group id column, with
     * only the id column as key.
     */
    public static class RdmTableIdsAuxiliaryTablesPool extends RdmIdsAuxiliaryTablesPool {
        private final IRdmTableNaturalColumn idColumn;
        private final IRdmTableNaturalColumn gidColumn;

        public RdmTableIdsAuxiliaryTablesPool(String prefix, IRdmPersistenceLayer persistanceLayer, ILogger logger, IRdmTableNaturalColumn idColumn, IRdmTableNaturalColumn gidColumn, IRdmAfterTableCreateSqlRunner afterCreateRunner) {
            super(prefix, persistanceLayer, logger, columns(idColumn, gidColumn), Collections.singletonList(idColumn), afterCreateRunner);
            this.idColumn = idColumn;
            this.gidColumn = gidColumn;
        }

        private static List<IRdmTableNaturalColumn> columns(IRdmTableNaturalColumn c1, IRdmTableNaturalColumn c2) {
            ArrayList<IRdmTableNaturalColumn> cols = new ArrayList<>();
            cols.add(c1);
            cols.add(c2);
            return cols;
        }

        /**
         * Wraps the pooled handle so callers can ask for the gpk and ggid columns directly; both
         * are resolved on the handle by the names of the columns given at construction.
         */
        @Override
        public IRdmAuxiliaryGpksTableHandle getTable(IRdmTransaction tran) {
            final IRdmTableHandle handle = super.getTable(tran);
            return new IRdmAuxiliaryGpksTableHandle() {
                @Override
                public IRdmSelect.IRdmResultSet openResultSet() {
                    return handle.openResultSet();
                }

                @Override
                public long getCount() {
                    return handle.getCount();
                }

                @Override
                public IRdmTableNaturalColumn getGpkColumn() {
                    return getColumn(idColumn.getName());
                }

                @Override
                public IRdmTableNaturalColumn getGgidColumn() {
                    return getColumn(gidColumn.getName());
                }

                @Override
                public IRdmTableNaturalColumn getColumn(String name) {
                    return handle.getColumn(name);
                }

                @Override
                public IRdmPersistenceLayer.IRdmPhysicalTable getPhysicalTable() {
                    return handle.getPhysicalTable();
                }
            };
        }
    }

    /**
     * Every table gets its configured inputs and always one import input that mirrors all of the
     * table's columns and adds a username column. An input column either maps onto an existing
     * table column, which must exist, or is defined by its own name, type and size. An input
     * grouper is added only when one is configured.
     */
    private void createInputTables() {
        for (RdmTable t : tables) {
            RdmPhysicalDescriptionsForEntity physicalTable = getPhysicalTable(t.getName());
            final List<RdmTableInput> inputTables = new ArrayList<>();
            final RdmConfigurationModel.TableInputTableDescription tableInputDescs = configurationModel.getInputTables(t.getName());
            final List<RdmConfigurationModel.InputTableDescription> descs = tableInputDescs.getInputsDescriptions();
            if (descs != null) {
                for (RdmConfigurationModel.InputTableDescription desc : descs) {
                    RdmPhysicalDescriptionsForInput physicalInputTable = physicalTable.createInputTable(desc.getInputTableName());
                    final List<RdmInputColumn> inputColumns = new ArrayList<>();
                    for (RdmInputColumnConfig inputColumnConfig : desc.getInputColumns()) {
                        String mappedColumn = inputColumnConfig.getMappedName();
                        RdmInputColumn inputColumn;
                        if (mappedColumn != null) {
                            final RdmColumn column = t.getColumn(mappedColumn);
                            AssertUtil.assertNotNull(column, "Internal error.");
                            inputColumn = new RdmInputColumn(column, physicalInputTable.getTablesSet());
                        } else {
                            inputColumn = new RdmInputColumn(inputColumnConfig.getName(), inputColumnConfig.getType(), inputColumnConfig.getDbTypeSize(), physicalInputTable.getTablesSet());
                        }
                        inputColumns.add(inputColumn);
                    }
                    inputTables.add(createInputTable(physicalInputTable, t, inputColumns, false));
                }
            }
            RdmPhysicalDescriptionsForInput physicalImportTable = physicalTable.getImportInputTable();
            final List<RdmInputColumn> inputColumns = new ArrayList<>();
            for (RdmColumn c : t.getColumns()) {
                inputColumns.add(new RdmInputColumn(c, physicalImportTable.getTablesSet()));
            }
            final RdmTableInput importInputTable = createInputTable(physicalImportTable, t, inputColumns, true);
            t.addInputTables(inputTables, importInputTable);
            if (tableInputDescs.getGrouperConfig() != null) {
                t.addInputGrouper(tableInputDescs.getGrouperConfig().getName(), tableInputDescs.getGrouperConfig().createGrouper());
            }
        }
    }

    /**
     * The input SPI is created from the same input columns and physical description as the input
     * table itself, so both agree on the layout.
     */
    private RdmTableInput createInputTable(RdmPhysicalDescriptionsForInput physicalTableDescriptions, RdmTable t, List<RdmInputColumn> inputColumns, boolean addUsernameColumn) {
        return new RdmTableInput(physicalTableDescriptions, t, inputColumns, lockManager, persistenceLayer, persistenceFactory.createInputTableSpi(inputColumns, addUsernameColumn, physicalTableDescriptions), environment.getServerMessages());
    }

    /**
     * Views are built from the finished tables, 1:N relationships and value presenters. Each view
     * is then initialized with the persistence factory and registered as a confirm listener.
     */
    private void setupViews(RdmModelConfig modelConfig, ISimpleServerMessageReporter context, IRdmManagerSpi managerSpi, RdmOperationsScheduler scheduler) throws RdmException {
        List<RdmView> vModels = createViews(modelConfig.getViews(), tables, relationships1N, valuePresenters, context, managerSpi, scheduler);
        this.views = vModels.toArray(new RdmView[0]);
        for (RdmView v : views) {
            v.initAfterAllTablesHaveColumns(persistenceFactory);
            confirmListeners.add(v);
        }
    }

    /**
     * Each hierarchy starts from a fresh list of all view names and walks from its root table, so
     * a view already bound in one hierarchy can be bound again from another root.
     */
    private void calculateHierarchyViewBindings() {
        if (views == null || views.length == 0 || hierarchies == null || hierarchies.length == 0) {
            return;
        }
        for (RdmHierarchy h : hierarchies) {
            List<String> availableViews = new ArrayList<>();
            for (RdmView v : this.views) {
                availableViews.add(v.getName());
            }
            buildHierarchyBindingsFor(h.getRootTable(), availableViews);
        }
    }

    /**
     * Every still-available view that has a level for this table gets an implicit link with no
     * hierarchy name and is removed from the list. Because the list is shared down the recursion,
     * the table nearest the root wins. For example, if view V has levels for ORDER and ITEM and
     * ITEM is a child of ORDER, only ORDER is linked to V.
     */
    private void buildHierarchyBindingsFor(RdmTable table, List<String> availableViews) {
        if (availableViews.size() == 0) {
            return;
        }
        final String tName = table.getName();
        final String tLabel = table.getLabel();
        final List<String> exclude = new ArrayList<>();
        for (String view : availableViews) {
            RdmView v = getView(view, true);
            RdmViewModel.RdmViewLevel level = v.findLevelForTable(tName);
            if (level != null) {
                //not a hierarchy
                softLinks.registerLink(new RdmHierarchyViewLink(null, table, tLabel, v, level.getUniqueName(), null));
                exclude.add(view);
            }
        }
        availableViews.removeAll(exclude);
        //process children rels
        table.get1NChildRelationships().runForAll(rel -> {
            RdmTable t = getTable(rel.getChildTableName());
            // A relationship whose child is the table itself is skipped, so the walk does not
            // re-enter the same table directly.
            if (t.getName().equals(table.getName())) {
                return null; // loop back
            }
            buildHierarchyBindingsFor(t, availableViews);
            return null;
        });
    }

    @Override
    public RdmSoftLinksManager getSoftLinksManager() {
        return softLinks;
    }

    /**
     * Runs after every table object exists. It wires columns and default order, collects M:N
     * domains, LOV columns, unique keys, 1:N relationships and M:N relationships, and then hands
     * each table its relationships. Relationship initialization comes last, once every table has
     * all of its columns.
     */
    private void initTables(RdmEntityConfig[] entities, String pkColumnName, RdmRelationshipConfig[] relationshipsConfig, RdmUniqueKeyConfig[] uniqueKeysConfig, RdmDomainConfig[] domains) throws RdmException {
        MultiHashMap<RdmColumn, RdmDomainConfig> column2Config = new MultiHashMap<>();
        for (RdmTable t : tables) {
            RdmEntityConfig configTable = getConfigTable(t.getName(), entities);
            RdmColumn[] columns = createColumns(t, column2Config);
            // The default order filter follows the entity's configured orders in sequence, each
            // ascending or descending as configured.
            RdmTableFilter defaultOrderFilter = t.createFilter(null);
            for (RdmEntityConfig.RdmColumnOrderConfig co : configTable.getOrders()) {
                defaultOrderFilter.addOrder(co.getName(), co.isDesc());
            }
            t.initColumns(columns, defaultOrderFilter);
        }

        for (RdmDomainConfig domain : domains) {
            if (RdmColumnType.MNREFERENCES.equals(domain.getType())) {
                domain2MNParentTable.put(RdmNames.normalizeName(domain.getName()), new RdmMNDomain(getTable(domain.getFkTable().getName()), domain.getFkTable().getFilter()));
            }
        }
        // For each column whose domain has a list of values, the LOV entity must exist; the column
        // found on it by name becomes the column's LOV column.
        for (Map.Entry<RdmColumn, RdmDomainConfig> e : column2Config.entries()) {
            RdmColumn columnWithLov = e.getKey();
            RdmDomainConfig domain = e.getValue();
            if (domain.getLov() != null) {
                RdmTable lovTable = getTable(domain.getLov().getEntity(), true);
                RdmColumn lovColumn = lovTable.getColumn(domain.getLov().getColumn());
                columnWithLov.setLovColumn(lovColumn);
            }
        }
        // The assertions on key columns take effect only when Java assertions are enabled;
        // otherwise a key is added with whatever columns are configured.
        for (RdmUniqueKeyConfig key : uniqueKeysConfig) {
            RdmTable t = getTable(key.getEntity(), true);
            RdmKeyColumnConfig[] keyConfigColumns = key.getColumns();
            assert keyConfigColumns != null && keyConfigColumns.length > 0;
            List<String> keyColumns = new ArrayList<>();
            for (RdmKeyColumnConfig keyColumnConfig : keyConfigColumns) {
                assert keyColumnConfig != null;
                keyColumns.add(keyColumnConfig.getName());
            }
            t.addUniqueKey(keyColumns, key.getName(), key.isPrimary());
        }

        // For each 1:N relationship both entities must exist. Child and parent columns are paired
        // by position. A new FK column named by the configuration model is registered on the
        // child's physical table, which returns the FK column and its hidden counterpart.
        for (RdmRelationshipConfig rc : relationshipsConfig) {
            RdmTable ct = getTable(rc.getChildEntity(), true);
            RdmTable pt = getTable(rc.getParentEntity(), true);
            RdmRelationshipColumnPair[] configColumns = rc.getColumns();
            RdmColumn[] childColumns = new RdmColumn[configColumns.length];
            RdmColumn[] parentColumns = new RdmColumn[configColumns.length];
            for (int i = 0; i < childColumns.length; i++) {
                childColumns[i] = ct.getColumn(configColumns[i].getChildKeyColumn());
                parentColumns[i] = pt.getColumn(configColumns[i].getParentKeyColumn());
            }
            RdmTable childTable = getTable(ct.getName());
            RdmPhysicalDescriptionsForEntity childPhysicalTable = getPhysicalTable(ct.getName());
            RdmPhysicalDescriptionsForEntity parentPhysicalTable = getPhysicalTable(pt.getName());
            final IRdmTableNaturalColumn[] registeredFkColumns = childPhysicalTable.registerColumn(configurationModel.createRelationFkColumnName(rc.getName()), RdmPhysicalDescriptionsForEntity.PK_COLUMN_TYPE, null, false);
            final IRdmTableNaturalColumn fkNaturalColumn = registeredFkColumns[0];
            final IRdmTableNaturalColumn hiddenFkNaturalColumn = registeredFkColumns[1];
            Rdm1NRelationship rel = new Rdm1NRelationship(rc.getName(), rc.getLabel(), childColumns, parentColumns, fkNaturalColumn, hiddenFkNaturalColumn, parentPhysicalTable, getTable(pt.getName()), childPhysicalTable, childTable, rc.getLookupType(), rc.getFilter(), rc.getOrders(), this.environment.getServerMessages());
            // Keyed by the relationship name exactly as configured; `get1NRelationship` and the
            // hierarchy reference lookups use the same key.
            relationships1N.put(rc.getName(), rel);
        }


        // Each `MNREFERENCES` column gets an ids column on its table named after the column with
        // `u` appended (TAGS gives TAGSu); registration returns that column and its hidden
        // counterpart. Its domain must have been collected above.
        final List<RdmMNRelationship> allMnRels = new ArrayList<>();
        for (RdmTable t : tables) {
            for (RdmColumn c : t.getColumns()) {
                if (RdmColumnType.MNREFERENCES.equals(c.getType())) {
                    RdmMNDomain mnDomain = domain2MNParentTable.get(c.getDomainName());
                    RdmTable parentTable = getTable(mnDomain.getParentTableName());
                    RdmPhysicalDescriptionsForEntity childPhysicalTable = getPhysicalTable(t.getName());
                    RdmPhysicalDescriptionsForEntity parentPhysicalTable = getPhysicalTable(parentTable.getName());
                    final IRdmTableNaturalColumn[] registeredMNColumns = childPhysicalTable.registerColumn(c.getName() + "u", RdmColumnType.IDS_MNREFERENCES, null,  false);
                    final IRdmTableNaturalColumn gidsColumn = registeredMNColumns[0];
                    final IRdmTableNaturalColumn hiddenGidsColumn = registeredMNColumns[1];
                    RdmMNRelationship rel = new RdmMNRelationship(mnDomain, gidsColumn, hiddenGidsColumn, t, parentTable, getPhysicalTable(t.getName()), parentPhysicalTable, c,
                            mnRelationshipManager.createMNRelationshipSpi(childPhysicalTable, gidsColumn, c.asNaturalColumn(), parentPhysicalTable), this.environment.getServerMessages());
                    allMnRels.add(rel);
                }
            }
        }

        // `childRels` holds the relationships in which `t` is the parent, leading to its children,
        // and `parentRels` those in which `t` is the child; `parentMnRels` holds the M:N
        // relationships whose parent table is `t`.
        for (RdmTable t : tables) {
            List<Rdm1NRelationship> childRels = new ArrayList<>();
            List<Rdm1NRelationship> parentRels = new ArrayList<>();
            List<RdmMNRelationship> parentMnRels = new ArrayList<>();
            for (Rdm1NRelationship r : relationships1N.values()) {
                if (r.getParentTableName().equals(t.getName())) {
                    childRels.add(r);
                }
                if (r.getChildTableName().equals(t.getName())) {
                    parentRels.add(r);
                }
            }
            for (RdmMNRelationship r : allMnRels) {
                if (r.isParentTable(t.getName())) {
                    parentMnRels.add(r);
                }
            }
            t.initAfterAllTablesHaveColumns(
                    new Rdm1NRelationships(childRels, t, null),
                    new Rdm1NRelationships(parentRels, null, t),
                    parentMnRels);

            // Hidden columns are generated only after every FK and ids column for this table has
            // been registered above.
            getPhysicalTable(t.getName()).generateHiddenColumns();
        }
        for (Rdm1NRelationship r : relationships1N.values()) {
            r.init(persistenceFactory);
        }
    }

    /**
     * Builds one runtime column per configured column, in configuration order, bound to the
     * natural column of the same name and its hidden column. The generator and encrypter are
     * optional, and an unknown value presenter throws. The domain of each column is recorded for
     * the LOV pass in `initTables`.
     */
    private RdmColumn[] createColumns(RdmTable t, MultiHashMap<RdmColumn, RdmDomainConfig> column2Config) {
        final RdmModelConfig model = configurationModel.getModel();
        final RdmPhysicalDescriptionsForEntity physicalTable = getPhysicalTable(t.getName());
        RdmColumnConfig[] configCols = model.getEntity(t.getName()).getColumns();
        RdmColumn[] columns = new RdmColumn[configCols.length];
        for (int i = 0; i < columns.length; i++) {
            RdmColumnConfig cc = configCols[i];
            RdmDomainConfig d = cc.getDomainObject();
            String format = cc.getDomainObject().getFormat();
            IRdmTableNaturalColumn naturalColumn = physicalTable.getColumn(cc.getName());
            IRdmColumnValueGenerator generator = cc.getGenerator() != null ? cc.getGenerator().createGenerator(naturalColumn, physicalTable, persistenceLayer) : null;
            final IRdmColumnValueEncrypter encrypter = (cc.getEncrypter() != null) ? cc.getEncrypter().createInstance() : null;
            final String valuePresenterName = cc.getValuePresenter();
            IRdmValuePresenterConfig valuePresenter = createValuePresenter(cc.getLabel(), valuePresenterName);
            columns[i] = new RdmColumn(t, naturalColumn, physicalTable.getHiddenColumn(naturalColumn), cc.getLabel(), new RdmDomainColumnValidator(d, cc.getDomain(), cc.isRequired(), environment.getServerMessages()), cc.isRequired(), cc.getDisplayMode(), cc.getSystem(), cc.isGenerated(), cc.getDomain(), cc.getDefaultValue(), format, valuePresenter, generator, cc.getDescription(), persistenceLayer, encrypter);
            column2Config.put(columns[i], cc.getDomainObject());
        }
        return columns;
    }

    /**
     * A presenter name that is null or only whitespace means no presenter, and any other name must
     * be registered. For example, " money " is trimmed to "money" and then looked up, throwing
     * `IllegalStateException` if absent.
     */
    private IRdmValuePresenterConfig createValuePresenter(String columnLabel, String valuePresenterName) {
        final String vPresenter = StringUtil.trimToNull(valuePresenterName);
        IRdmValuePresenterConfig valuePresenter = null;
        if (vPresenter != null) {
            if (!valuePresenters.containsKey(vPresenter)) {
                throw new IllegalStateException("Column '" + columnLabel + "', value presenter '" + vPresenter + "' was not found.");
            }
            valuePresenter = valuePresenters.get(vPresenter);
        }
        return valuePresenter;
    }

    /**
     * Finds the entity config by `RdmNames.namesEqual`. A table built from these entities always
     * has one, so a miss raises `IllegalStateException`.
     */
    private RdmEntityConfig getConfigTable(String name, RdmEntityConfig[] entities) {
        for (RdmEntityConfig e : entities) {
            if (RdmNames.namesEqual(e.getName(), name)) {
                return e;
            }
        }
        throw new IllegalStateException("Internal error.");
    }

    /**
     * Domains are set up on each entity before its physical description is created from it.
     * Physical descriptions are stored under the entity name exactly as configured, so
     * `getPhysicalTable` needs that exact name, while `getTable` ignores case.
     */
    private void createTables(RdmEntityConfig[] entities, String pkColumnName, RdmRelationshipConfig[] relationships, ILogger logger, RdmDomainConfig[] domains, IRdmManagerSpi managerSpi, RdmOperationsScheduler scheduler) {
        int i = 0;
        for (RdmEntityConfig e : entities) {
            e.setupDomains(domains);
            RdmPhysicalDescriptionsForEntity physicalTable = RdmEnvironment.createTableDescription(e, persistenceFactory);
            tables[i] = new RdmTable(physicalTable, persistenceLayer, persistenceFactory, managerSpi, logger, e, getSystems(e), scheduler, this.lockManager, idsAuxTablesPool,
                    e.getExecutionPlanConfig() == null ? null : e.getExecutionPlanConfig().createPlan(), confirmStrategy.createTableStrategy(physicalTable), afterTableCreateRunner,
                    environment.getEventBus(), environment.getServerMessages(), environment.getUsernameValuesProvider(), environment.getTokenAuthConfig());
            physicalTables.put(e.getName(), physicalTable);
            i++;
        }
    }

    /**
     * After each view model is built, the reporter is checked for fatal messages, including any
     * reported before this step; the first fatal stops view creation with `RdmException`.
     */
    private List<RdmView> createViews(RdmViewConfig[] views, RdmTable[] tables, Map<String, Rdm1NRelationship> relations, Map<String, IRdmValuePresenterConfig> valuePresenters, ISimpleServerMessageReporter reporter, IRdmManagerSpi managerSpi, RdmOperationsScheduler scheduler) throws RdmException {
        List<RdmView> out = new ArrayList<>();
        if (views != null) {
            for (RdmViewConfig vc : views) {
                RdmViewModel model = new RdmViewModel(vc, tables, relations, valuePresenters, reporter, persistenceLayer, environment.getServerMessages());
                if (reporter.hasFatals()) {
                    throw new RdmException(environment.getServerMessages().viewProcessingStopped());
                }
                out.add(new RdmView(model, persistenceLayer, managerSpi, scheduler, lockManager, idsAuxTablesPool, afterTableCreateRunner, environment.getEventBus(), environment.getServerMessages(), environment.getUsernameValuesProvider()));
            }
        }
        return out;
    }

    /**
     * An entity belongs to a system when a system table of that system lists the entity in its
     * `depends`, or uses one of the entity's inputs. The set keeps each system once.
     */
    private RdmSystem[] getSystems(RdmEntityConfig e) {
        Set<RdmSystem> systems = new HashSet<>();
        Set<String> inputs = new HashSet<>();
        for (final RdmConfigurationModel.InputTableDescription it : configurationModel.getInputTables(e.getName()).getInputsDescriptions()) {
            inputs.add(it.getInputTableName());
        }
        for (RdmSystemConfig sc : configurationModel.getSystemsConfig()) {
            for (RdmSystemTableConfig st : sc.getTables()) {
                if (st.getDepends() != null) {
                    for (RdmTableDependConfig dc : st.getDepends()) {
                        if (e.getName() != null && e.getName().equals(dc.getName())) {
                            systems.add(configurationModel.getSystem(sc.getName()));
                        }
                    }
                }
                if (inputs.contains(st.getInput())) {
                    systems.add(configurationModel.getSystem(sc.getName()));
                }
            }
        }
        return systems.toArray(new RdmSystem[0]);
    }

    @Override
    public RdmTable[] getTables() {
        return tables;
    }

    @Override
    public RdmView[] getViews() {
        return views;
    }

    /**
     * Returns null instead of throwing when the table does not exist.
     */
    public RdmTable getTable(String tableName) {
        return getTable(tableName, false);
    }

    /**
     * Linear, case-insensitive search; with `throwWhenNotFound` a miss raises
     * `IllegalStateException`, otherwise it returns null.
     */
    @Override
    public RdmTable getTable(String tableName, boolean throwWhenNotFound) {
        for (RdmTable t : tables) {
            if (t.getName().equalsIgnoreCase(tableName)) {
                return t;
            }
        }
        if (throwWhenNotFound) {
            throw new IllegalStateException("Table '" + tableName + "' not found.");
        }
        return null;
    }

    /**
     * Case-insensitive search over the views; the first match in configuration order wins.
     */
    @Override
    public RdmView getView(String viewName, boolean mustExist) {
        for (RdmView v : views) {
            if (v.getName().equalsIgnoreCase(viewName)) {
                return v;
            }
        }
        if (mustExist) {
            throw new IllegalStateException("View '" + viewName + "' not found.");
        }
        return null;
    }

    /**
     * Case-insensitive search; a miss with `mustExist` raises `RdmExecException` carrying the
     * unknown-data-set server message.
     */
    @Override
    public RdmSqlDataSet getDataSet(String dataSetName, boolean mustExist) throws RdmExecException {
        for (RdmSqlDataSet v : dataSets) {
            if (v.getName().equalsIgnoreCase(dataSetName)) {
                return v;
            }
        }
        if (mustExist) {
            throw new RdmExecException(environment.getServerMessages().dataSetUnknown(dataSetName));
        }
        return null;
    }

    /**
     * Tables and views are searched first and data sets only after, so a data set with the same
     * name as a table or view is never returned here.
     */
    @Override
    public IRdmEntityBase<?> getEntityBase(String entityName, boolean mustExist) throws RdmExecException {
        IRdmEntity entity = getEntity(entityName, false);
        if (entity == null) {
            return getDataSet(entityName, mustExist);
        }
        return entity;
    }

    /**
     * A table wins over a view of the same name; a miss with `mustExist` raises `RdmExecException`
     * with the unknown-table message.
     */
    @Override
    public IRdmEntity getEntity(String entityName, boolean mustExist) throws RdmExecException {
        RdmTable table = getTable(entityName, false);
        if (table != null) {
            return table;
        }
        RdmView view = getView(entityName, false);
        if (view != null) {
            return view;
        }
        if (mustExist) {
            throw new RdmExecException(environment.getServerMessages().tableUnknown(entityName));
        }
        return null;
    }

    @Override
    public Rdm1NRelationship get1NRelationship(String referenceName) {
        return relationships1N.get(referenceName);
    }

    @Override
    public List<CaseCapableString> getSystemUsers(String system) {
        return this.configurationModel.getSystemUsers(system);
    }

    @Override
    public String getSystemForOwner(String username) {
        return this.configurationModel.getSystemForOwner(username);
    }

    @Override
    public RdmSystem[] getSystems() {
        return this.configurationModel.getSystems();
    }

    @Override
    public RdmHierarchy[] getHierarchies() {
        return hierarchies;
    }

    /**
     * An unknown system gives an empty list; otherwise tables come in the order recorded in
     * `systemEntitiesMap`.
     */
    @Override
    public List<RdmTable> getTablesForSystem(String systemName) {
        List<RdmTable> tables = new ArrayList<>();
        Collection<String> systemTableNames = systemEntitiesMap.get(systemName);
        if (systemTableNames == null) {
            return tables;
        }
        for (String tableName : systemTableNames) {
            tables.add(getTable(tableName));
        }
        return tables;
    }

    @Override
    public RdmMNDomain getMNRelationship(String domainName) {
        return domain2MNParentTable.get(domainName);
    }

    /**
     * Both the system name and the table name are compared exactly, case-sensitively.
     */
    @Override
    public RdmSystemTable getSystemTable(String system, String table) {
        for (RdmSystemTable st : systemTables) {
            if (st.getName().equals(table) && st.getSystem().getName().equals(system)) {
                return st;
            }
        }
        return null;
    }

    @Override
    public RdmCategoryItem getRootCategory() {
        return categoryModel;
    }

    /**
     * Names are compared with `RdmNames.namesEqual`, unlike tables and views, which use
     * `equalsIgnoreCase`.
     */
    @Override
    public RdmHierarchy getHierarchy(String name, boolean throwWhenNotFound) {
        for (RdmHierarchy t : hierarchies) {
            if (RdmNames.namesEqual(t.getName(), name)) {
                return t;
            }
        }
        if (throwWhenNotFound) {
            throw new IllegalStateException("Hierarchy '" + name + "' not found.");
        }
        return null;
    }

    @Override
    public boolean workflowUsed() {
        return this.workflowUsed;
    }

    /**
     * Any `Throwable` from releasing the pool is printed and swallowed, so `dispose` itself never
     * throws.
     */
    @Override
    public void dispose() {
        try {
            if (idsAuxTablesPool != null) {
                idsAuxTablesPool.dispose();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public RdmFileSystemVersion getVersion() {
        return configurationModel.getVersion();
    }

    @Override
    public RdmClientSettingsConfig getClientSettings() {
        // Returns null when the configuration has no physical adjustments section.
        return configurationModel.getPhysicalAdjustments() == null ? null : configurationModel.getPhysicalAdjustments().getClientSettings();
    }

    @Override
    public RdmCustomizationsModel getCustomizations() {
        return configurationModel.getCustomizations();
    }

    @Override
    public boolean useInputs() {
        return useInputs;
    }

    /**
     * Returns the system of the first system table whose input name equals the given one exactly;
     * a null name returns null at once.
     */
    @Override
    public RdmSystem getSystemForInputTable(String inputName) {
        if (inputName == null) {
            return null;
        }
        for (RdmSystemTable s : systemTables) {
            if (inputName.equals(s.getInputTableName())) {
                return s.getSystem();
            }
        }
        return null;
    }

    @Override
    public IRdmNotificator getNotificator() {
        return this.notificator;
    }

    @Override
    public IRdmWorkflowAllTablesEngine getWorkflowAllTablesEngine() {
        return workflowAllTablesEngine;
    }

    @Override
    public RdmLoginConfigBean getLoginConfiguration() {
        return configurationModel.getLoginConfig();
    }

    @Override
    public RdmDataServicesConfigBean getDataServicesConfiguration() {
        return configurationModel.getDataServicesConfig();
    }

    /**
     * A table is validated at start unless the comma-separated system property
     * `tables.excluded.start.validations` names it exactly, `isTableValidated` rejects it, or its
     * normalized name is among the unchanged tables. For example, with
     * `-Dtables.excluded.start.validations=ORDERS,ITEMS`, both tables are skipped.
     */
    @Override
    public Collection<RdmTable> getForValidationAtStartTables(Collection<String> unchangedTableNames) {
        final List<RdmTable> tablesForValidation = new ArrayList<>();
        Set<String> tableNamesExcluded = new HashSet<>();
        Collections.addAll(tableNamesExcluded, System.getProperty("tables.excluded.start.validations", "").split(","));
        for (RdmTable t : this.tables) {
            if (!tableNamesExcluded.contains(t.getName())) {
                if (this.isTableValidated(t.getName())) {
                    if (!unchangedTableNames.contains(RdmNames.normalizeName(t.getName()))) {
                        tablesForValidation.add(t);
                    }
                }
            }
        }
        return tablesForValidation;
    }

    @Override
    public RdmRowSelectionInfo.RdmViewMode getDefaultViewMode() {
        return configurationModel.getDefaultViewMode();
    }

    @Override
    public RdmSqlDataSet[] getDataSets() {
        return dataSets;
    }

    /**
     * The answer is the same for every entity and comes from the configuration model.
     */
    @Override
    public boolean hideShowChildren(RdmEntity t) {
        return configurationModel.hideShowChildren();
    }

    /**
     * Listeners are notified in registration order; an exception from one stops the notification
     * of all later listeners.
     */
    @Override
    public void confirmed(Collection<RdmTable> confirmedTables, long hcn, Date at, RdmSession session) throws RdmException {
        for (IRdmConfirmListener cl : confirmListeners) {
            cl.confirmed(confirmedTables, hcn, at, session);
        }
    }

    @Override
    public IDescriptorProvider getDescriptorProvider() {
        return descriptorProvider;
    }

    @Override
    public IRdmDiagrams getDiagrams() {
        return diagrams;
    }

    @Override
    public List<RdmFilterSearchDefinition> getFilters(String tableName) {
        // Delegates to the filter definitions built in `init`; they must exist before this is
        // called.
        return filters.getFilters(tableName);
    }

    @Override
    public RdmMenuContributorsConfig getTopHeaderLinks() {
        return configurationModel.getCustomizations().getTopHeadersLinks();
    }

    @Override
    public RdmHierarchyStructureNode getHierarchyStructureNode(String id) {
        return id2HierarchyNode.get(id);
    }

    @Override
    public boolean isRowPermissionEditable() {
        return this.rowPermissionEditable;
    }

    public RdmPhysicalDescriptionsForEntity getPhysicalTable(String name) {
        return physicalTables.get(name);
    }

    @Override
    public Map<String, RdmPhysicalDescriptionsForEntity> getPhysicalTables() {
        // Callers get a read-only view backed by the live map.
        return Collections.unmodifiableMap(physicalTables);
    }

    public Collection<RdmPhysicalDescriptionsForEntity> getEntityDescriptions() {
        return Collections.unmodifiableCollection(physicalTables.values());
    }

    @Override
    public IRdmAfterTableCreateSqlRunner getPersistenceAfterTableCreationRunner() {
        // A new runner is created on each call, built with the table names matcher set up at the
        // end of `init`.
        return persistenceFactory.createPersistenceAfterCreateRunner(tablesMatcher);
    }

    /**
     * Without the system property `rdm.useNotSupportedFeatures` set to true, every table is
     * validated. With it, a configured regex must match the whole name; for example "ORD.*"
     * matches "ORDERS" but not "MY_ORDERS". A missing regex, or one that fails to compile, counts
     * as validated, and a compile error is printed.
     */
    public boolean isTableValidated(String name) {
        if (Boolean.getBoolean("rdm.useNotSupportedFeatures")) {
            try {
                String regexpStr = this.configurationModel.getValidatorsConfig().getNotSupportedValidatedEntitiesNamesRegexp();
                if (regexpStr == null) {
                    return true;
                }
                return Pattern.compile(regexpStr).matcher(name).matches();
            } catch (PatternSyntaxException e) {
                System.err.println(ExceptionUtil.collectStackTrace(e));
                return true;
            }
        }
        return true;
    }

    /**
     * Entities are returned tables first, then views, then data sets, each group in its
     * configuration order.
     */
    @Override
    public IRdmEntityBase<?>[] getAllEntities() {
        List<IRdmEntityBase<?>> out = new ArrayList<>();
        RdmTable[] tables = getTables();
        if (tables != null) {
            out.addAll(Arrays.asList(tables));
        }
        RdmView[] views = getViews();
        if (views != null) {
            out.addAll(Arrays.asList(views));
        }
        RdmSqlDataSet[] dataSets = getDataSets();
        if (dataSets != null) {
            out.addAll(Arrays.asList(dataSets));
        }
        return out.toArray(new IRdmEntityBase[0]);
    }

    @Override
    public RdmConfigurationModel getConfigurationModel() {
        return configurationModel;
    }

    @Override
    public IRdmPersistenceFactory getPersistenceFactory() {
        return persistenceFactory;
    }

    @Override
    public IRdmAfterTableCreateSqlRunner getAfterTableCreationRunner() {
        return afterTableCreateRunner;
    }

    @Override
    public ConfigReplacementProcessor getConfigReplacementProcessor() {
        return processor;
    }
}
