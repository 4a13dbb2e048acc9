package com.garnolor.rdm.manager.data;

import com.garnolor.auditing.bus.IEventBus;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.CaseInsensitiveSet;
import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.dqc.commons.util.MultiHashMap;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.io.data.store.sortable.MemorySortableStore;
import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.mdm.be.shared.sql.IRdmProgressMonitor;
import com.garnolor.mdm.be.shared.sql.RdmNullMonitoring;
import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.mdm.be.shared.sql.date.RdmInfiniteDate;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.mdm.shared.sql.RdmSerializerType;
import com.garnolor.mdm.shared.sql.SerializerFormat;
import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.communication.IRdmTableDataWriter;
import com.garnolor.rdm.commons.communication.RdmStepCommunicationReader;
import com.garnolor.rdm.commons.communication.RdmStepCommunicationWriter;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.commons.exceptions.RdmExecException;
import com.garnolor.rdm.commons.exceptions.RdmRuntimeException;
import com.garnolor.rdm.commons.types.RdmEditedState;
import com.garnolor.rdm.commons.types.RdmMoveToEditActionType;
import com.garnolor.rdm.commons.types.RdmStepColumnType;
import com.garnolor.rdm.dblayer.persistence.IRdmAfterTableCreateSqlRunner;
import com.garnolor.rdm.dblayer.persistence.IRdmBatchInsertStmt;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmInsertStmt;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmPreparedExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.RdmColumnValue;
import com.garnolor.rdm.dblayer.persistence.RdmIdsAuxiliaryTablesPool;
import com.garnolor.rdm.dblayer.persistence.RdmSqlUtil;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition;
import com.garnolor.rdm.dblayer.persistence.physical.RdmPhysicalTable;
import com.garnolor.rdm.export.IExportResultSet;
import com.garnolor.rdm.manager.IRdmAuxiliaryGpksTableHandle;
import com.garnolor.rdm.manager.IRdmLockStrategy;
import com.garnolor.rdm.manager.RdmConfigurationModel;
import com.garnolor.rdm.manager.RdmManager;
import com.garnolor.rdm.manager.RdmMultipleTablesOperation;
import com.garnolor.rdm.manager.RdmOperationChangingTablesResult;
import com.garnolor.rdm.manager.RdmOperationsScheduler;
import com.garnolor.rdm.manager.RdmSecurityUserInstance;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.RdmStaticConfigurationContainer;
import com.garnolor.rdm.manager.UsernameValuesProvider;
import com.garnolor.rdm.manager.cart.IRdmCart;
import com.garnolor.rdm.manager.config.IRdmExecutionPlanConfig;
import com.garnolor.rdm.manager.config.IRdmRecordEnricherConfig;
import com.garnolor.rdm.manager.config.IRdmValidatorConfig;
import com.garnolor.rdm.manager.config.RdmDisplayMode;
import com.garnolor.rdm.manager.config.RdmEntityConfig;
import com.garnolor.rdm.manager.config.RdmUsersGroupConfig;
import com.garnolor.rdm.manager.config.RdmValidatorsConfig;
import com.garnolor.rdm.manager.config.RdmWorkflowEditActionTypeConfig;
import com.garnolor.rdm.manager.config.inputs.IRdmGrouperConfig;
import com.garnolor.rdm.manager.config.security.RdmTokenAuthConfig;
import com.garnolor.rdm.manager.data.export.RdmExportColumn;
import com.garnolor.rdm.manager.data.inputs.IRdmGrouper;
import com.garnolor.rdm.manager.data.inputs.RdmNoKeyGrouper;
import com.garnolor.rdm.manager.data.inputs.RdmUniqueKeyGrouper;
import com.garnolor.rdm.manager.data.relationships.Rdm1NRelationship;
import com.garnolor.rdm.manager.data.relationships.Rdm1NRelationships;
import com.garnolor.rdm.manager.data.relationships.RdmMNRelationship;
import com.garnolor.rdm.manager.data.results.RdmImportResult;
import com.garnolor.rdm.manager.data.results.RdmMergeIntoImportResult;
import com.garnolor.rdm.manager.data.results.RdmTablesImportResult;
import com.garnolor.rdm.manager.data.setserializer.IRdmSynchronizeColumnsProvider;
import com.garnolor.rdm.manager.data.setserializer.IRdmSynchronizeDataProvider;
import com.garnolor.rdm.manager.data.setserializer.RdmCsvSynchronizeDataProvider;
import com.garnolor.rdm.manager.data.setserializer.RdmSynchronizeException;
import com.garnolor.rdm.manager.data.validations.IRdmRowValidator;
import com.garnolor.rdm.manager.data.validations.IRdmValidationContext;
import com.garnolor.rdm.manager.data.validations.RdmRelatedTableValidator;
import com.garnolor.rdm.manager.data.validations.RdmTableValidationsStorage;
import com.garnolor.rdm.manager.data.validations.RdmTableValidatorConfig;
import com.garnolor.rdm.manager.data.validations.RdmValidationResultBean;
import com.garnolor.rdm.manager.data.validations.RdmValidationResultContainer;
import com.garnolor.rdm.manager.data.validations.RdmValidationResultRowsContainer;
import com.garnolor.rdm.manager.data.validations.RdmValidationResultTablesRowsContainer;
import com.garnolor.rdm.manager.data.workflow.IRdmTableRowChangesProvider;
import com.garnolor.rdm.manager.data.workflow.IRdmTableRowHistoryChangesProvider;
import com.garnolor.rdm.manager.data.workflow.IRdmTableRowStateProvider;
import com.garnolor.rdm.manager.data.workflow.IRdmUserSecurityInfoProvidersProvider;
import com.garnolor.rdm.manager.data.workflow.IRdmWorkflowAllTablesEngine;
import com.garnolor.rdm.manager.data.workflow.IRdmWorkflowAllTablesSession;
import com.garnolor.rdm.manager.data.workflow.IRdmWorkflowSession;
import com.garnolor.rdm.manager.data.workflow.RdmWorkflowSession;
import com.garnolor.rdm.manager.data.workflow.RdmWorkflowState;
import com.garnolor.rdm.manager.data.workflow.RdmWorkflowStateMessenger;
import com.garnolor.rdm.manager.model.view.RdmView;
import com.garnolor.rdm.manager.persistence.IRdmManagerSpi;
import com.garnolor.rdm.manager.persistence.IRdmPersistenceFactory;
import com.garnolor.rdm.manager.persistence.IRdmTableSpi;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForInput;
import com.garnolor.rdm.manager.tasks.RdmSystem;
import com.garnolor.rdm.manager.validations.IRdmEnrichedResult;
import com.garnolor.rdm.model.alterer.setup.EntityAlterConfig;
import com.garnolor.rdm.utils.RdmBatch;
import com.garnolor.rdm.utils.RdmUtil;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A table.
 * Represents one physical table - one entity.
 * <p>
 * the classical RDM table with a set of columns that represents the data
 * <p>
 * Table/view metadata class. Provides methods for CRUD on rows etc.
 * <p>
 * Call {@link #initAfterAllTablesHaveColumns(Rdm1NRelationships, Rdm1NRelationships, List)} after it have all {@link #getColumns() columns}.
 * <p>
 * Table entity whose rows are read and changed through tableSpi, described physically by
 * physicalTable, validated by tableValidator and moved through workflow states by workflowEngine.
 * <p>
 * Table with a published table and an edit table, both taken from physicalTable. The methods here
 * move rows between those two tables for delete, reject, return-to-edit and confirm.
 */
public class RdmTable extends RdmEntity {
    private static final String KEY_INPUT = "input";

    /**
     * Prefix handed to the row-ids auxiliary pool in the constructor. The pool's tables hold the
     * rowid strings that findChanges inserts before it runs the changes select.
     */
    private static final String ROW_IDS_TABLE_NAME = "rids";

    /**
     * Name of the single STRING column created for the row-ids pool in the constructor.
     * getRowidColumn looks the column up by this same name, so the two uses must stay equal or the
     * lookup finds nothing.
     */
    private static final String ROW_IDS_COLUMN_NAME = "rowid";

    /**
     * Page size for the dependent input rows loaded under each main row in initFields. Only the
     * first 50 dependent rows are attached. dependentOutCount still receives the full count, which
     * setDependentRowsCount stores so a caller can tell that more rows exist.
     */
    private static final int MAX_DEPENDENT_ROWS_DISPLAYED = 50;

    /** List of external systems belonging to this entity. */
    private final RdmSystem[] systems;

    /**
     * Decides whether edited rows skip the waiting-for-confirm step. When omitMoveToPublish is
     * true, rejectRows undoes the edits instead of running the reject statement, and
     * getIdsForMerge passes false to the merge-ids select. waitingForConfirmFilter also receives
     * it to shape the filter.
     */
    private final IRdmTableConfirmStrategy confirmStrategy;

    /**
     * Pool of auxiliary tables with a single rowid column, separate from the gpk and ggid pool
     * inherited from the base class. Only findChanges takes tables from it.
     */
    private final RdmTableRowIdsAuxiliaryTablesPool rowIdsAuxiliaryTablesPool;

    /**
     * Set by initRelatedEntities and returned unchanged by getRelatedEntities; null until that
     * call.
     */
    private IRdmEntityBase<?>[] relatedEntities;

    /**
     * Null when tableSpi reports no business-dates support in initAfterAllTablesHaveColumns. The
     * column providers, createDefaultValues, createGrouper and businessDatesChanged test for null.
     * splitRowsInternal uses it directly, so splitting needs a table with business dates.
     */
    private RdmBusinessDates businessDates;

    /**
     * Validation storage for this table, built in initAfterAllTablesHaveColumns from tableSpi, the
     * columns and the name. Related validators of other tables look it up by this table's name in
     * the map passed to initValidators.
     */
    private RdmTableValidationsStorage validationsStorage;

    /** Owners of this entity. */
    private final RdmUsersGroupConfig businessOwners;

    /**
     * Additional owners from the entity config, returned by getAdditionalOwners.
     */
    private final RdmUsersGroupConfig additionalOwners;

    /** Link to documentation. */
    private final String docLink;

    /**
	 * Null means the table has no enrichment, as reported by hasEnrichment.
     * Stays null when no enricher is configured; enrich() then passes the attributes through
     * unchanged.
     */
    private IRdmRecordEnricherConfig.IRdmEnricher enricher = null;

    /**
     * Source of the localised messages used in errors thrown here, such as duplicates found after
     * grouping, a missing usable key for grouping, or a row the workflow could not move.
     */
    private final IRdmServerMessages<RdmMessageTO> serverMessages;

    /**
     * Passed to every findRowsFilter and findEditableRowsFilter call so that filter conditions on
     * username values can be resolved.
     */
    private final UsernameValuesProvider usernameValuesProvider;

    /**
     * Set by initWorkflow. Reading workflow state, adding statements, moving rows to waiting for
     * confirm, expiring rows and listing workflow state names all create sessions from it, so it
     * must be set before any of them.
     */
    private IRdmWorkflowAllTablesEngine workflowEngine;

    /**
     * Table-level SQL provider created in initAfterAllTablesHaveColumns. Nearly every select and
     * statement here comes from it, so any read or write before that call fails on a null field.
     */
    private IRdmTableSpi tableSpi;

    /**
     * Data columns in configured order, set by initColumns. Many loops walk this array, so its
     * order fixes the order of fields in built rows, of export columns and of default values.
     */
    private RdmColumn[] columns;

    /**
     * Filled by addUniqueKey in call order. initAfterAllTablesHaveColumns initialises each key.
     * getBestUniqueKey falls back to the first one when no key was marked primary.
     */
    private final List<RdmUniqueKey> uniqueKeys = new ArrayList<>();

    /**
     * The last key added with primary set to true. When it is null, createPrimaryKeySerializer
     * returns null and getBestUniqueKey picks the first unique key instead.
     */
    private RdmUniqueKey primaryKey = null;

    /**
     * 1:N relationships stored on this table's columns whose parent table name equals this table's
     * name. They are collected in initAfterAllTablesHaveColumns and exposed read-only.
     */
    private List<Rdm1NRelationship> selfRelationships = new ArrayList<>();

    /**
     * 1:N relationships with the curren table in role of a child
     */
    private Rdm1NRelationships child1NRelationships;

    /**
     * 1:N relationships with the curren table in role of a parent
     */
    private Rdm1NRelationships parent1NRelationships;

    /**
     * M:N relationships passed as parentMnRels to initAfterAllTablesHaveColumns. After a merge
     * their child tables are revalidated, and refreshMNTables includes their aux tables when asked
     * to. The M:N relationships stored on this table's own columns are reached separately through
     * runForAllMNRelationships.
     */
    private Collection<RdmMNRelationship> parentMNRelationships;

    /**
     * Physical description of the published, edit, history, validation and representants tables
     * and of their system columns, such as gpk, ggid, edit state and workflow state. Every column
     * named in SQL here comes from it.
     */
    private final RdmPhysicalDescriptionsForEntity physicalTable;

    /**
     * Built by initValidators. It runs and stores unique-key, relationship, M:N, related and row
     * validations after each kind of change, and it builds summaries for dry runs.
     */
    private RdmTableValidator tableValidator;

    /**
     * Order filter set by initColumns and merged into each caller filter through mergeOrders
     * before selects and counts are built.
     */
    private RdmTableFilter defaultOrder;

	/** instance of column provider used for filters */
    private RdmTableFilter.IRdmDataColumnProvider columnProviderInstance;

    private final boolean isShowInAllTables;

    /**
     * Creates tableSpi and the unique-key SPIs during initAfterAllTablesHaveColumns, and is handed
     * to the groupers built in createGrouper.
     */
    private final IRdmPersistenceFactory persistenceFactory;

    /**
     * Set by addInputGrouper. When it is not null, createUniqueKeyGrouper uses the grouper it
     * creates instead of building a key-based one from the table's unique keys.
     */
    private IRdmGrouperConfig.IRdmGrouperCreator grouperCreator = null;

    /**
     * Used by prepareEditOrConfirmedRowsSelect to judge whether a filter is too weak. An
     * insufficient filter makes that method return null, which callers turn into an empty result
     * or a null count.
     */
    private final IRdmExecutionPlanConfig.IRdmExecutionPlan executionPlan;

    private final RdmTokenAuthConfig tokenAuthConfig;

    private static final String KEY_IMPORT = "import";

    /**
     * Lock manager bound to this table by createLocalManager in the constructor. Operations that
     * change data, and some validations, run their body through run().
     */
    private final RdmLockManager.RdmLocalLockManager<RdmTable> lockManager;

    private final IEventBus eventBus;

    /**
     * Configured input tables, set together with importTableInput by addInputTables. Several
     * methods loop over it without a null check, so addInputTables must be called before inputs
     * are grouped, searched or exported.
     */
    private List<RdmTableInput> inputTables;

    /**
     * Input that holds data imported by users. Import, grouping of imports and the per-user
     * representants table work with this input only.
     */
    private RdmTableInput importTableInput;

    /**
     * Rowid pool whose handles also expose getRowidColumn, so callers can address the STRING
     * column created in the RdmTable constructor without repeating its name.
     */
    public static class RdmTableRowIdsAuxiliaryTablesPool extends RdmIdsAuxiliaryTablesPool {
        public RdmTableRowIdsAuxiliaryTablesPool(final String prefix, final IRdmPersistenceLayer persistanceLayer,
                                                 ILogger logger, IRdmTableNaturalColumn rowIdColumn,
                                                 IRdmAfterTableCreateSqlRunner afterTableCreateSqlRunner) {
            super(prefix, persistanceLayer, logger, rowIdColumn, afterTableCreateSqlRunner);
        }

        @Override
        public IRdmRowIdAuxiliaryGpksTableHandle getTable(IRdmTransaction tran) {
            // Each call wraps the handle the base pool returns. Every member of the wrapper
            // delegates to it; only getRowidColumn adds a fixed column name.
            RdmIdsAuxiliaryTablesPool.IRdmTableHandle tableHandle = super.getTable(tran);
            return new IRdmRowIdAuxiliaryGpksTableHandle() {

                @Override
                public IRdmSelect.IRdmResultSet openResultSet() {
                    return tableHandle.openResultSet();
                }

                @Override
                public IRdmPersistenceLayer.IRdmPhysicalTable getPhysicalTable() {
                    return tableHandle.getPhysicalTable();
                }

                @Override
                public long getCount() {
                    return tableHandle.getCount();
                }

                @Override
                public IRdmTableNaturalColumn getColumn(String name) {
                    return tableHandle.getColumn(name);
                }

                @Override
                public IRdmTableNaturalColumn getRowidColumn() {
                    // Looked up under the name given when the pool's column was created, so this
                    // returns that column.
                    return tableHandle.getColumn(ROW_IDS_COLUMN_NAME);
                }

            };
        }
    }

    public interface IRdmRowIdAuxiliaryGpksTableHandle extends RdmIdsAuxiliaryTablesPool.IRdmTableHandle {
        IRdmTableNaturalColumn getRowidColumn();
    }

    /**
     * Rows per batch when findChanges inserts the rowids into the auxiliary table.
     */
    private static final int BATCH_SIZE = 2000;

    public RdmTableValidationsStorage getValidationsStorage() {
        return validationsStorage;
    }

    @Override
    public RdmBusinessDates getBusinessDates() {
        return businessDates;
    }

    @Override
    public Rdm1NRelationships get1NParentRelationships() {
        return parent1NRelationships;
    }

    /**
     * Returns the subset of child relationships for which test returns true, as getChildSubset
     * decides. child1NRelationships is null before initAfterAllTablesHaveColumns.
     */
    public Optional<Rdm1NRelationships> get1NChildRelationships(Function<Rdm1NRelationship, Boolean> test) {
        return child1NRelationships.getChildSubset(test);
    }

    @Override
    public Rdm1NRelationships get1NChildRelationships() {
        return child1NRelationships;
    }

    @Override
    public List<RdmUniqueKey> getKeys(){
        return uniqueKeys;
    }

    /**
     * Stores configuration and collaborators only. Columns, relationships, tableSpi, validators,
     * inputs and the workflow engine are set by later init calls, so the object cannot be used for
     * data access right after construction.
     */
    public RdmTable(RdmPhysicalDescriptionsForEntity physicalTable, IRdmPersistenceLayer persistanceLayer,
                    IRdmPersistenceFactory persistenceFactory, IRdmManagerSpi managerSpi, ILogger logger,
                    RdmEntityConfig config, RdmSystem[] systems, RdmOperationsScheduler scheduler,
                    RdmLockManager lockManager,
                    RdmStaticConfigurationContainer.RdmTableIdsAuxiliaryTablesPool idsAuxTablesPool,
                    IRdmExecutionPlanConfig.IRdmExecutionPlan executionPlan, IRdmTableConfirmStrategy confirmStrategy,
                    IRdmAfterTableCreateSqlRunner afterTableCreateSqlRunner, IEventBus eventBus,
                    IRdmServerMessages<RdmMessageTO> serverMessages, UsernameValuesProvider usernameValuesProvider,
                    RdmTokenAuthConfig tokenAuthConfig) {
        // The label falls back to the physical table's name when the config gives none.
        super(managerSpi, idsAuxTablesPool, persistanceLayer, scheduler,
                config.getLabel() == null ? physicalTable.getName1() : config.getLabel(), config.getDescription(),
                eventBus, serverMessages);
        this.physicalTable = physicalTable;
        this.persistenceFactory = persistenceFactory;
        this.confirmStrategy = confirmStrategy;
        this.additionalOwners = config.getAdditionalOwners();
        this.docLink = config.getDocLink();
        this.systems = systems;
        this.isShowInAllTables = config.isShowInAllTables();
        this.executionPlan = executionPlan;
        this.businessOwners = config.getBusinessOwners();
        this.lockManager = lockManager.createLocalManager(this);
        this.eventBus = eventBus;
        this.serverMessages = serverMessages;
        this.usernameValuesProvider = usernameValuesProvider;
        this.tokenAuthConfig = tokenAuthConfig;
        // The rowid pool gets a single STRING column named by ROW_IDS_COLUMN_NAME, with null as
        // the third argument. It shares the after-create SQL runner with the rest of the table.
        this.rowIdsAuxiliaryTablesPool = new RdmTableRowIdsAuxiliaryTablesPool(ROW_IDS_TABLE_NAME, persistanceLayer,
                logger, persistanceLayer.createNaturalColumn1(ROW_IDS_COLUMN_NAME, RdmColumnType.STRING, null),
                afterTableCreateSqlRunner);
    }

    /**
     * Builds the table validator and the optional enricher. It reads the unique keys, both 1:N
     * relationship sets, the parent M:N relationships, the columns, tableSpi and business dates,
     * so it must follow initAfterAllTablesHaveColumns. Each related validator is bound to the
     * storage that table2validationStorages holds for the entity its config names; a name missing
     * from the map gives a null storage.
     */
    public void initValidators(IRdmValidatorConfig[] validatorConfigs, IRdmRecordEnricherConfig[] enrichersConfigs, Collection<RdmValidatorsConfig.RdmRelatedValidatorMessengerConfig> relatedValidatorConfigs,
                               RdmTableValidatorConfig.IRdmTablesSqlSelectProvider sqlProvider,
                               Map<String, RdmTableValidationsStorage> table2validationStorages, RdmConfigurationModel resourceProvider)
            throws RdmException {
        Collection<RdmRelatedTableValidator> relatedValidators = new ArrayList<>();
        // Each config yields one related validator. It is given the storage, a validator created
        // with this table's persistence layer and messages, the gpk column as key, the validator's
        // name and its edit type.
        for (RdmValidatorsConfig.RdmRelatedValidatorMessengerConfig rv : relatedValidatorConfigs) {
            RdmTableValidatorConfig validatorConfig = rv.getValidator();
            relatedValidators.add(new RdmRelatedTableValidator(
                    table2validationStorages.get(rv.getEntityName()),
                    validatorConfig.createValidator(sqlProvider, getPersistenceLayer(), serverMessages),
                    physicalTable.getGpkColumn(),
                    validatorConfig.getName(),
                    rv.getEditType()));
        }
        tableValidator = new RdmTableValidator(getName(), this.uniqueKeys,
                this.child1NRelationships,
                this.parent1NRelationships,
                this.physicalTable, validatorConfigs, this.columns, this.tableSpi, this.idsAuxiliaryTablesPool, relatedValidators.toArray(new RdmRelatedTableValidator[0]), this.businessDates, this.parentMNRelationships, createChildMNRelationships(), resourceProvider, tokenAuthConfig, serverMessages);

        // Each config creates one enricher over the columns, and the enrichers are combined into
        // one RdmComposedEnricher. With null or empty configs, enricher stays null and enrich
        // passes attributes through.
        if (enrichersConfigs != null && enrichersConfigs.length > 0){
            IRdmRecordEnricherConfig.IRdmEnricher[] enrichers = new IRdmRecordEnricherConfig.IRdmEnricher[enrichersConfigs.length];
            for (int i = 0; i < enrichers.length; i++) {
                enrichers[i] = enrichersConfigs[i].createValidator(this.columns, this.tokenAuthConfig);
            }
            this.enricher = new RdmComposedEnricher(enrichers);
        }


    }

    /**
     * Collects the M:N relationships stored on this table's columns, in column order. The
     * validator receives them as its child M:N relationships.
     */
    private Collection<RdmMNRelationship> createChildMNRelationships() {
        Collection<RdmMNRelationship> rels = new ArrayList<>();
        runForAllMNRelationships(rels::add);
        return rels;
    }

    @Override
    public RdmTableValidator getTableValidator() {
        return tableValidator;
    }

    /**
     * Keeps, in table order, the columns whose names the security filter contains.
     */
    private List<RdmColumn> getAllowedColumns(RdmSecurityFilter columnNames) {
        List<RdmColumn> foundColumns = new ArrayList<>();
        for (RdmColumn c : columns) {
            if (columnNames.contains(c.getName())) {
                foundColumns.add(c);
            }
        }
        return foundColumns;
    }

    /**
     * Overload without a cart: the cart ids provider is null, so rows are not limited to a cart.
     */
    public RdmRowResultSet findRows(int offset, int count, RdmTableFilter filter,
                                    RdmRowSelectionInfo si, long[] outCount, RdmSecurityFilter securityFilter,
                                    RdmSession session) {
        return findRows(offset, count, filter, si, outCount, securityFilter, session, null);
    }


    /**
     * Runs on the scheduler and opens a transaction for the read. The finally block finishes it
     * even when the select throws.
     */
    public RdmRowResultSet findRows(final int offset, final int count, final RdmTableFilter filter,
                                    final RdmRowSelectionInfo si, final long[] outCount, final RdmSecurityFilter securityFilter,
                                    final RdmSession session, IRdmCart.IRdmCartIdsProvider cartIdsProvider) {
        return scheduler.runSynchronously(monitoring -> {
            IRdmTransaction tran = null;
            try {
                tran = getPersistenceLayer().createTransaction();
                return findRows(tran, offset, count, filter, si, outCount, securityFilter, session, monitoring,
                        cartIdsProvider);
            } finally {
                if (tran != null) {
                    tran.finish();
                }
            }
        }, session, "Select from '" + getLabel() + "'");
    }


    /**
     * Runs the read on the scheduler with the caller's transaction, which the caller must finish.
     * No cart restriction applies.
     */
    public RdmRowResultSet findRows(final IRdmTransaction tran, final int offset, final int count,
                                    final RdmTableFilter filter, final RdmRowSelectionInfo si, final long[] outCount,
                                    final RdmSecurityFilter securityFilter, final RdmSession session) {
        return scheduler.runSynchronously(monitoring -> {
            return findRows(tran, offset, count, filter, si, outCount, securityFilter, session, monitoring, null);
        }, session, "Select from '" + getLabel() + "'.");
    }

    /**
     * Dispatches on the selection mode. HISTORY and ALL_HISTORY build their rows from history
     * selects. CONFIRMED, EDIT and CART go to findRowsInternal, with confirmedOnly true only for
     * CONFIRMED. Any other mode, INPUTS included, throws. The default order is merged here for
     * findRowsInternal and merged again inside prepareSelect for the select itself. outCount[0]
     * receives the total count from the select.
     */
    RdmRowResultSet findRows(final IRdmTransaction tran, final int offset, final int count,
                             final RdmTableFilter filter, final RdmRowSelectionInfo si, final long[] outCount,
                             final RdmSecurityFilter securityFilter, final RdmSession session,
                             IRdmProgressMonitor monitoring, IRdmCart.IRdmCartIdsProvider cartIdsProvider) {
        RdmTableFilter filterMergedWithDefaultFitler = filter.mergeOrders(defaultOrder);
        IRdmSelect select = prepareSelect(tran, offset, count, filterMergedWithDefaultFitler, si, outCount,
                securityFilter, session, monitoring, getIdsAuxTable(tran, cartIdsProvider));
        if (RdmRowSelectionInfo.HISTORY.equals(si.getState())) {
            return findHistoryRows(outCount, securityFilter, monitoring, select);
        }
        if (RdmRowSelectionInfo.ALL_HISTORY.equals(si.getState())) {
            return findAllHistoryRows(tran, outCount, securityFilter, monitoring, select);
        }

        if (RdmRowSelectionInfo.CONFIRMED.equals(si.getState()) || RdmRowSelectionInfo.EDIT.equals(si.getState()) ||
                RdmRowSelectionInfo.CART.equals(si.getState())) {
            return findRowsInternal(tran, filterMergedWithDefaultFitler, RdmRowSelectionInfo.CONFIRMED.equals(si.getState()), outCount,
                    securityFilter, monitoring, select, session, si);
        }
        throw new IllegalStateException("Internal error, row selection mode is not supported : " + si.getState());
    }

    /**
     * Without a cart, null tells the row select not to restrict by ids. With a cart, the provider
     * fills a new aux table in tran.
     */
    private IRdmAuxiliaryGpksTableHandle getIdsAuxTable(IRdmTransaction tran, IRdmCart.IRdmCartIdsProvider cartIdsProvider) {
        return cartIdsProvider == null ? null : cartIdsProvider.createIdsAux(tran);
    }

    /**
     * Builds the select for a mode without running it. History modes return a history select, edit
     * and confirmed modes return the row select, and other modes throw. The caller's filter is
     * merged with the default order before use.
     */
    private IRdmSelect prepareSelect(final IRdmTransaction tran, final int offset, final int count,
                                     final RdmTableFilter filter, final RdmRowSelectionInfo si, final long[] outCount, final RdmSecurityFilter securityFilter,
                                     final RdmSession session, IRdmProgressMonitor monitoring, IRdmAuxiliaryGpksTableHandle idsTableFilterEditOrConfirmedRows) {
        RdmTableFilter filterMergedWithDefaultFitler = filter.mergeOrders(defaultOrder);
        if (RdmRowSelectionInfo.HISTORY.equals(si.getState())) {
            return prepareHistorySelect(tran, offset, count, filterMergedWithDefaultFitler, si.getDate(), securityFilter, session, si);
        }
        if (RdmRowSelectionInfo.ALL_HISTORY.equals(si.getState())) {
            return prepareAllHistorySelect(tran, offset, count, si, filterMergedWithDefaultFitler, securityFilter, session);
        }

        // CART is read like EDIT; only CONFIRMED limits the select to published rows.
        if (!RdmRowSelectionInfo.CONFIRMED.equals(si.getState()) && !RdmRowSelectionInfo.EDIT.equals(si.getState()) && !RdmRowSelectionInfo.CART.equals(si.getState())) {
            throw new IllegalStateException("Internal error, row selection mode is not supported : " + si.getState());
        }
        boolean confirmedOnly = RdmRowSelectionInfo.CONFIRMED.equals(si.getState());
        return prepareEditOrConfirmedRowsSelect(tran, offset, count, filterMergedWithDefaultFitler, confirmedOnly, securityFilter, session, si, idsTableFilterEditOrConfirmedRows);
    }

    /**
     * Counts rows for the mode in si on the scheduler. The result is null, not zero, when the
     * filter is judged insufficient for an edit or confirmed count.
     */
    public Long countRows(RdmTableFilter filter, RdmRowSelectionInfo si, RdmSecurityFilter securityFilter,
                          RdmSession session, IRdmCart.IRdmCartIdsProvider cartIdsProvider) {
        return scheduler.runSynchronously(monitoring -> {
            IRdmTransaction tran = null;
            try {
                tran = getPersistenceLayer().createTransaction();
                return internalCountRows(filter, si, securityFilter, session, monitoring, cartIdsProvider);
            } finally {
                if (tran != null) {
                    tran.finish();
                }
            }
        }, session, "Count of '" + getLabel() + "'");
    }


    /**
     * Dispatches the count by mode inside a transaction of its own. CONFIRMED and EDIT count
     * through the row select, INPUTS counts main input rows, and HISTORY and ALL_HISTORY count
     * history rows. Any other mode, CART included, throws.
     */
    private Long internalCountRows(RdmTableFilter filter, RdmRowSelectionInfo si,
                                   RdmSecurityFilter securityFilter, RdmSession session, IRdmProgressMonitor monitoring, IRdmCart.IRdmCartIdsProvider cartIdsProvider) {
        RdmTableFilter filterMergedWithDefaultFitler = filter.mergeOrders(defaultOrder);
        IRdmTransaction tran = null;
        try {
            tran = getPersistenceLayer().createTransaction();
            if (RdmRowSelectionInfo.HISTORY.equals(si.getState())) {
                return countHistoryRows(tran, filterMergedWithDefaultFitler, si.getDate(), securityFilter, session, si);
            }
            if (RdmRowSelectionInfo.ALL_HISTORY.equals(si.getState())) {
                return countAllHistoryRows(tran, si, filterMergedWithDefaultFitler, securityFilter, session);
            }

            if (si.getState().is(RdmRowSelectionInfo.RdmViewMode.CONFIRMED, RdmRowSelectionInfo.RdmViewMode.EDIT)) {
                return countRowsInternal(tran, filterMergedWithDefaultFitler, RdmRowSelectionInfo.CONFIRMED.equals(si.getState()), securityFilter, session, si, cartIdsProvider);
            }
            if (RdmRowSelectionInfo.INPUTS.equals(si.getState())) {
                return countInputsMainRowsInternal(tran, session, securityFilter, filterMergedWithDefaultFitler, si, monitoring);
            }
            throw new IllegalStateException("Internal error, row selection mode is not supported : " + si.getState());

        } finally {
            if (tran != null) {
                tran.finish();
            }
        }
    }

    /**
     * Chooses the inputs to show. An import view selects only the import input, unless
     * addInputImportForShowing is true, in which case only isShowInputImport forces that.
     * Otherwise it gathers the inputs named in si plus every input of each system named in si. The
     * set keeps each input only once: with si naming input A and system S that owns A and B, the
     * result is {A, B}.
     */
    private Collection<RdmTableInput> getInputTables(RdmRowSelectionInfo si, boolean addInputImportForShowing) {
        Set<RdmTableInput> selectedInputTables = new HashSet<>();
        if ((si.isInputImport() && !addInputImportForShowing) || si.isShowInputImport()) {
            selectedInputTables.add(importTableInput);
        } else {
            for (RdmTableInput it : inputTables) {
                if (si.containsInput(it)) {
                    selectedInputTables.add(it);
                }
            }
            for (RdmSystem s : systems) {
                if (si.containsSystem(s.getName())) {
                    selectedInputTables.addAll(s.getSystemInputTables(this));
                }
            }
        }
        return selectedInputTables;
    }

    /**
     * Loads one page, starting at offset, of the input rows grouped under one main row id. The
     * caller's orders come first, then the source id column and the order column. Fields get
     * changed flags, and addDependent is false, so the lookup does not recurse.
     */
    private List<RdmInputMainRow> findInputsDependentRows(IRdmTransaction tran, Long id,
                                                          int offset,
                                                          int count,
                                                          RdmSession session,
                                                          RdmSecurityFilter securityFilter,
                                                          RdmTableFilter filter,
                                                          RdmRowSelectionInfo si,
                                                          long[] outCount,
                                                          IRdmProgressMonitor monitoring,
                                                          RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable) throws RdmException {
        Collection<RdmTableInput> selectedInputTables = getInputTables(si, true);
        IRdmTableSpi.RdmCreateFindInputsMainRowsMessenger selectMessenger = tableSpi.createFindInputsDependentRows(tran,
                selectedInputTables, offset, count, session.getUsername(), id, si.isInputsEdited(), si.getDate(),
                si.getInputShowRepresentants(), si.getComparedColumnNames(this.getName(), getColumnNames()),
                si.getBusinessDate(), representantsTable);
        IRdmSelect select = selectMessenger.getSelect();
        filter.addOrders(select.getFilter(), createColumnProvider(select));
        select.getFilter().addColumnOrderBy(selectMessenger.getSourceIdColumn(), false);
        select.getFilter().addColumnOrderBy(selectMessenger.getOrderColumn(), false);
        return initFields(tran, securityFilter, outCount, selectedInputTables, selectMessenger, select, si, filter,
                session, false, si.getInputShowRepresentants(), true, monitoring, representantsTable);
    }

	/**
	 * Carries the selected inputs, the SPI messenger and its select out of
	 * prepareInputsMainRowsInternal, so counting and finding share the same preparation.
	 */
	private static class PrepareInputsMainRowsMessenger {

		private final Collection<RdmTableInput> selectedInputTables;
		private final IRdmSelect select;
		private final IRdmTableSpi.RdmCreateFindInputsMainRowsMessenger selectMessenger;

		PrepareInputsMainRowsMessenger(Collection<RdmTableInput> selectedInputTables, IRdmTableSpi.RdmCreateFindInputsMainRowsMessenger selectMessenger, IRdmSelect select) {

			this.selectedInputTables = selectedInputTables;
			this.selectMessenger = selectMessenger;
			this.select = select;
		}
	}

    /**
     * Identifies a history row by id together with hcn.
     */
	// Identifies a history row by its gpk and history confirm number.
	private static class HistoryRowId {
		private final Long id;
		private final Long hcn;
		
		HistoryRowId(Long id, Long hcn) {
			this.id = id;
			this.hcn = hcn;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof HistoryRowId)) {
				return false;
			}
			HistoryRowId o = (HistoryRowId)obj;
			// Compares id and hcn by value with equals, so id and hcn must not be null when a key
			// is compared. Two keys with the same gpk but different hcn are different.
			return id.equals(o.id) && hcn.equals(o.hcn);
		}
		
		@Override
		public int hashCode() {
			// Hashes on the gpk alone, which stays consistent with equals: keys that are equal
			// always share a gpk. All history versions of one gpk land in the same bucket.
            // The hash covers only id. Rows that differ only in hcn share a hash, and equal
            // objects still hash alike.
			return id == null ? 0 : id.hashCode();
		}
	}

	/**
	 * Turns each input select row into an RdmInputMainRow. Allowed table columns are read under
	 * the SPI's alias for each column, then every selected input's unmapped columns are added.
	 * With addDependent, up to MAX_DEPENDENT_ROWS_DISPLAYED dependent rows are loaded per main
	 * row. After the loop, the tags of all rows are fetched in one query by gpk and hcn.
	 */
	private List<RdmInputMainRow> initFields(IRdmTransaction tran, RdmSecurityFilter securityFilter, 
			long[] outCount, Collection<RdmTableInput> selectedInputTables, IRdmTableSpi.RdmCreateFindInputsMainRowsMessenger selectMessenger, 
			IRdmSelect select, RdmRowSelectionInfo si, RdmTableFilter filter, RdmSession session, boolean addDependent, boolean showRepresentants, boolean hasChangedColumns, IRdmProgressMonitor monitoring, RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable) throws RdmException {
		List<RdmInputMainRow> rows = new ArrayList<>();
		List<RdmFilterDefinition.RdmInOperatorValue> rowIds = new ArrayList<>();
		// select fills outCount and reports progress to monitoring while it reads the page.
		for (IRdmRow pr : select.select(outCount, monitoring)) {
			Long id = getGpk(pr);
			Long ggid = getGgid(pr);
			RdmInputMainRow.RdmInputMainRowSource inputSource = getInputMainRowSource(pr, selectMessenger.getSourceIdColumn(), id, representantsTable);
			// The input id is the value of the SPI's order column; the edit state and hcn are read
			// from this row as well.
			RdmInputMainRow row = new RdmInputMainRow(inputSource, id, ggid, getRowEditState(pr), getInputId(pr, selectMessenger.getOrderColumn()), getHcn(pr));
			for (RdmColumn c : columns) {
				// A null security filter allows every column. Otherwise disallowed columns are
				// left out of the row, unlike the RdmRow initFields, which adds them flagged as
				// not allowed.
				boolean allowed = securityFilter == null || securityFilter.contains(c.getName());
				if (allowed) {
					Object value = pr.getValue(selectMessenger.getAliasForColumn(c.asNaturalColumn()));
					boolean changed = false;
					// The changed flag comes from a separate alias per column that holds an edit
					// state. Only CHANGED marks the field, and without hasChangedColumns every
					// field is unchanged.
					if (hasChangedColumns) {
						final RdmRowEditState editState = getEditState(true, pr,
								selectMessenger.getChangedAliasForColumn(c.asNaturalColumn()));
						changed = RdmRowEditState.CHANGED.equals(editState);
					}
					row.addField(c, value, changed);
				}
			}
			for (RdmTableInput it : selectedInputTables) {
				for (RdmInputColumn c : it.getNotMappedInputColumns()) {
					IRdmTableNaturalColumn aliasForColumn = selectMessenger.getAliasForColumn(c);
					// An input column with no alias from the SPI is added with a null value
					// instead of being skipped, so every row has the same fields.
					row.addField(c, aliasForColumn == null ? null : pr.getValue(aliasForColumn));
				}
			}
			// Dependent rows are loaded only for rows that have a gpk, and only when inputs are
			// selected or representants are shown. Each load is one extra query per main row.
			if (addDependent && id != null) {
				if (selectedInputTables.size() > 0 || showRepresentants) {
					long[] dependentOutCount = new long[1];
					for (RdmInputMainRow dr : findInputsDependentRows(tran, id, 0, MAX_DEPENDENT_ROWS_DISPLAYED, session, securityFilter, filter, si, dependentOutCount, monitoring, representantsTable)) {
						row.addDependentRow(dr);
					}
					row.setDependentRowsCount(dependentOutCount[0]);
					monitoring.inc(1);
				}
			}
			// Every row's gpk and hcn pair goes into the tag lookup. Rows with a null in either
			// are skipped when tags are attached below.
			rowIds.add(new RdmFilterDefinition.RdmInOperatorValue(new Object[] {row.getGpk(), row.getHcn()}));
			rows.add(row);
		}
		// One more progress step marks the end of the page.
		monitoring.inc(1);
		if (addDependent) {
			MultiHashMap<HistoryRowId, String> tags = findTags(tran, rowIds);
			for (RdmInputMainRow row : rows) {
				if (row.getGpk() != null && row.getHcn() != null) {
					row.addTags(tags.get(new HistoryRowId(row.getGpk(), row.getHcn())));
				}
			}
		}

		return rows;
	}

	/**
	 * Reads the SPI's order column, which serves as the input row's id.
	 */
	private Long getInputId(IRdmRow pr, IRdmTableNaturalColumn orderColumn) {
		return pr.getLong(orderColumn);
	}

	/**
	 * Pages main input rows on the scheduler. The result includes dependent rows and tags.
	 */
	public List<RdmInputMainRow> findInputsMainRows(final int offset, final int count, final RdmSession session, final RdmSecurityFilter securityFilter, final RdmTableFilter filter, final RdmRowSelectionInfo si, final long[] outCount) {
		return scheduler.runSynchronously(monitoring -> findInputsMainRowsInternal(offset, count, session, securityFilter, filter, si, outCount, monitoring), session, "Select from '" + getLabel() + "'");
	}

	/**
	 * Counts main input rows with representants always shown, offset 0 and count -1. -1 is the
	 * count passed throughout for no page limit, as in countHistoryRows and countRowsInternal.
	 */
	private long countInputsMainRowsInternal(IRdmTransaction tran, RdmSession session,
			RdmSecurityFilter securityFilter, RdmTableFilter filter, RdmRowSelectionInfo si,
			IRdmProgressMonitor monitoring) {
		boolean showRepresentants = true;
		RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable = getRepresentantsTable(si);
		PrepareInputsMainRowsMessenger prepareMessenger = prepareInputsMainRowsInternal(tran, 0, -1, session,
				securityFilter, filter, si, showRepresentants, monitoring, representantsTable);
		IRdmSelect select = prepareMessenger.select;

		return select.count();
	}

	/**
	 * Prepares the main-inputs select. First, the ids of rows that pass the security filter are
	 * copied to an aux table from a select over an empty filter with the read-only edit selection;
	 * confirmedOnly is the inverse of isInputsEdited, and the history date comes from si. The
	 * SPI's select is limited by that table, then the caller's filter is applied to the SPI's
	 * filter.
	 */
	private PrepareInputsMainRowsMessenger prepareInputsMainRowsInternal(IRdmTransaction tran, final int offset,
			final int count, final RdmSession session, final RdmSecurityFilter securityFilter,
			final RdmTableFilter filter, final RdmRowSelectionInfo si, boolean showRepresentants,
			IRdmProgressMonitor monitoring, RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable) {
		Collection<RdmTableInput> selectedInputTables = getInputTables(si, true);
		// Monitoring advances once after the ids are collected.
		IRdmAuxiliaryGpksTableHandle idsTable = fillIdsIntoAuxTable(new RdmBulkOperationSelector(createFilter(null), securityFilter, RdmRowSelectionInfo.readOnlyEditSI(), this), tran, session, !si.isInputsEdited(), si.getDate(), false, false);
		monitoring.inc(1);
		IRdmTableSpi.RdmCreateFindInputsMainRowsMessenger selectMessenger = tableSpi.createFindInputsMainRows(selectedInputTables, tran, offset, count, session.getUsername(), si.isInputsIncrementalCompare(), si.isInputsEdited(), si.getDate(), showRepresentants, si.getComparedColumnNames(getName(), getColumnNames()), idsTable, si.getBusinessDate(), representantsTable);
		IRdmSelect select = selectMessenger.getSelect();
		RdmFilterDefinition persFilter = selectMessenger.getFilter();
		filter.findRowsFilter(persFilter, securityFilter, session, false, si, false, createColumnProvider(select), usernameValuesProvider);
		return new PrepareInputsMainRowsMessenger(selectedInputTables, selectMessenger, select);
	}

	/**
	 * Names of all data columns in table order, used to tell the SPI which columns to compare.
	 */
	private Collection<String> getColumnNames() {
		Collection<String> columnNames = new ArrayList<>();
		for (RdmColumn c : columns) {
			columnNames.add(c.getName());
		}
		return columnNames;
	}

	/**
	 * Loads one page of main input rows with their dependent rows and tags. Changed-column flags
	 * are not read for the main rows (hasChangedColumns is false), while the dependent rows do
	 * read them.
	 */
	private List<RdmInputMainRow> findInputsMainRowsInternal(final int offset, final int count,
			final RdmSession session, final RdmSecurityFilter securityFilter, final RdmTableFilter filter,
			final RdmRowSelectionInfo si, final long[] outCount, IRdmProgressMonitor monitoring) throws RdmException {
		IRdmTransaction tran = null;
		try {
			tran = getPersistenceLayer().createTransaction();

			final RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable = getRepresentantsTable(si);
			PrepareInputsMainRowsMessenger prepareMessenger = prepareInputsMainRowsInternal(tran, offset, count,
					session, securityFilter, filter, si, si.getInputShowRepresentants(), monitoring, representantsTable);
			Collection<RdmTableInput> selectedInputTables = prepareMessenger.selectedInputTables;
			IRdmTableSpi.RdmCreateFindInputsMainRowsMessenger selectMessenger = prepareMessenger.selectMessenger;
			IRdmSelect select = prepareMessenger.select;

			return initFields(tran, securityFilter, outCount, selectedInputTables, selectMessenger, select, si, filter, session, true, si.getInputShowRepresentants(), false, monitoring, representantsTable);
		} finally {
			tran.finish();
		}
	}

	private RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity getRepresentantsTable(RdmRowSelectionInfo si) {
		return getRepresentantsTable(si.isInputImport());
	}

	/**
	 * User import views use the per-user representants table; every other view uses the shared
	 * one.
	 */
	private RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity getRepresentantsTable(boolean userImport) {
		if (userImport) {
			return physicalTable.getUserRepresentantsTable();
		}
		return physicalTable.getRepresentantsTable();
	}

	/**
	 * Maps the source id of an input row to where the row came from: this table, the input
	 * representants table, the import input or one of the inputs. An unknown source id throws, and
	 * the source id column must not be null.
	 */
	private RdmInputMainRow.RdmInputMainRowSource getInputMainRowSource(IRdmRow pr, IRdmTableNaturalColumn sourceIdColumn, Long id, RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable) {
		String sourceId = pr.getString(sourceIdColumn);
		AssertUtil.assertNotNull(sourceId, "Internal error.");
		// the input representants table is named after the table's SQL name with an "r" suffix
		String inputRepresentantsTableName = physicalTable.getTable().getSqlName() + "r";
		// A row sourced from this table but with a negative id is reported as coming from the
		// input representants table. Other ids, including null, are reported as coming from the
		// table itself.
		if (sourceId.equals(getName())) {
			if (id != null && id < 0) {
				return new RdmInputMainRow.RdmInputMainRowSource(inputRepresentantsTableName);
			} else {
				return new RdmInputMainRow.RdmInputMainRowSource(this);
			}
		} else if (sourceId.equals(inputRepresentantsTableName)) {
			return new RdmInputMainRow.RdmInputMainRowSource(inputRepresentantsTableName);
		} else if (importTableInput.nameEquals(sourceId)) {
			return new RdmInputMainRow.RdmInputMainRowSource(importTableInput, RdmInputRowType.IMPORT);
		}
		for (RdmTableInput it : inputTables) {
			if (it.nameEquals(sourceId)) {
				return new RdmInputMainRow.RdmInputMainRowSource(it, RdmInputRowType.INPUT);
			}
		}
		throw new IllegalStateException("Internal error.");
	}

	/**
	 * Counts all-history rows matching si and the filter, using count -1 for no page limit.
	 */
	private long countAllHistoryRows(IRdmTransaction tran, RdmRowSelectionInfo si, RdmTableFilter filter, RdmSecurityFilter securityFilter, RdmSession session) {
		IRdmSelect select = prepareAllHistorySelect(tran, 0, -1, si, filter, securityFilter, session);
		return select.count();
	}

	/**
	 * Builds every row first, then fetches the tags of all of them in one query keyed by gpk and
	 * hcn, instead of one query per row.
	 */
	private RdmRowResultSet findAllHistoryRows(IRdmTransaction tran, long[] outCount, RdmSecurityFilter securityFilter, IRdmProgressMonitor monitoring,
			IRdmSelect select) {
		List<RdmRow> rows = new ArrayList<>();
		List<RdmFilterDefinition.RdmInOperatorValue> rowIds = new ArrayList<>();
		for (IRdmRow r : select.select(outCount, monitoring)) {
			RdmRow row = createAllHistoryRow(securityFilter, r);
			rows.add(row);
			
			rowIds.add(new RdmFilterDefinition.RdmInOperatorValue(new Object[]{row.getGpk(), row.getHcn()}));
		}
		MultiHashMap<HistoryRowId, String> tags = findTags(tran, rowIds);
		for (RdmRow r : rows) {
			r.setTags(tags.get(new HistoryRowId(r.getGpk(), r.getHcn())));
		}
		return new RdmRowResultSet(rows);
	}

	/**
	 * Builds one all-history row with its edit state, validity interval, hcn and fields. Hidden
	 * values are read, and no key serializer is used.
	 */
	private RdmRow createAllHistoryRow(RdmSecurityFilter securityFilter, IRdmRow r) {
		final RdmRowEditState getRowEditState = getRowEditState(r);
		RdmRowEditState status = getRowEditState;
		RdmRow row = new RdmRow(getGpk(r), getGgid(r), status, getUsernameFromRow(r));
		row.setFrom(r.getDatetime(physicalTable.getHistoryTable().getFromHistoryColumn()));
		row.setTo(r.getDatetime(physicalTable.getHistoryTable().getToHistoryColumn()));
		row.setHcn(getHcn(r));
		initFields(row, r, true, null, securityFilter, null);
		return row;
	}

	/**
	 * The SPI applies si's tags, excluded tags, hcn bounds and business date. The page and the
	 * caller's filter go on the created filter, and setTags then adds si's tag settings to it.
	 */
	private IRdmSelect prepareAllHistorySelect(IRdmTransaction tran, int offset, int count, RdmRowSelectionInfo si, RdmTableFilter filter, RdmSecurityFilter securityFilter, RdmSession session) {
		IRdmSelect select = tableSpi.createAllHistorySelect(tran, si.getTags(), si.getWithoutTags(), managerSpi, si.getAtHcn(), si.getPublishedAtHcn(), si.getBusinessDate());
		RdmFilterDefinition persFilter = select.createFilter(offset, count);
		filter.findRowsFilter(persFilter, securityFilter, session, false, si, false, createColumnProvider(select), usernameValuesProvider);
		setTags(si, persFilter, managerSpi);
		return select;
	}

	/**
	 * Selects tag rows whose (gpk, hcn) pair is one of rowIds and whose table-name column equals
	 * this table's name. Tag names are grouped under HistoryRowId, so several tags of one version
	 * end up in one list.
	 */
	private MultiHashMap<HistoryRowId, String> findTags(IRdmTransaction tran,
			List<RdmFilterDefinition.RdmInOperatorValue> rowIds) {
		IRdmSelect tagsSelect = tableSpi.getTags(tran, managerSpi);
		RdmFilterDefinition tagsFilter = tagsSelect.createFilter();
		RdmFilterDefinition.IRdmMultiOperator andOp = tagsFilter.createMultiOperator("and");
		RdmFilterDefinition.IRdmExpression[] inColExprs = new RdmFilterDefinition.IRdmExpression[] {tagsFilter.createColumnExpression(physicalTable.getGpkColumn()), tagsFilter.createColumnExpression(physicalTable.getHistoryTable().getHistoryConfirmNumberColumn())};
		RdmFilterDefinition.IRdmFilterExpression idsInOperator = tagsFilter.createInOperator(inColExprs, rowIds, new RdmColumnType[] {physicalTable.getGpkColumn().getType(), physicalTable.getHistoryTable().getHistoryConfirmNumberColumn().getType()});
		andOp.addExpression(idsInOperator);
		andOp.addExpression(tagsFilter.createBinaryOperator("=", tagsFilter.createColumnExpression(managerSpi.getTagTable().getTableNameColumn()), tagsFilter.createLiteralExpression(getName(), managerSpi.getTagTable().getTableNameColumn().getType())));
		tagsFilter.setRootExpression(andOp);
		MultiHashMap<HistoryRowId, String> tags = new MultiHashMap<>();
		for (IRdmRow r : tagsSelect.select()) {
			HistoryRowId id = new HistoryRowId(getGpk(r), getHcn(r));
			tags.put(id, r.getString(managerSpi.getTagTable().getTagNameColumn()));
		}
		return tags;
	}

	/**
	 * A null edit state means UNCHANGED. Any other text must equal the name of an RdmRowEditState
	 * constant, or valueOf throws IllegalArgumentException.
	 */
	private RdmRowEditState getRowEditState(IRdmRow r) {
		String strValue = r.getString(physicalTable.getEditStateColumn());
		if (strValue == null) {
			return RdmRowEditState.UNCHANGED;
		} else {
			return RdmRowEditState.valueOf(strValue);
		}
	}

	private Long getHcn(IRdmRow r) {
		return r.getLong(physicalTable.getHistoryTable().getHistoryConfirmNumberColumn());
	}

	/**
	 * Overload without a security filter, so no row restrictions are compiled.
	 */
	public IRdmStatements.IRdmSqlSelectBuilder createSqlSelectQuery(RdmRowSelectionInfo.RdmViewMode si, RdmInfiniteDate businessDate, boolean showDeleted, boolean showHidden, IRdmTableNaturalColumn validationColumn, Collection<IRdmTableNaturalColumn> outColumns) {
		return createSqlSelectQuery(si, businessDate, showDeleted, showHidden, validationColumn, outColumns, null);
	}

	/**
	 * Compiles the security filter's row restrictions to SQL with an identity alias provider, so
	 * the conditions name the table's own columns. Without a filter, null restrictions are passed.
	 * Only CONFIRMED limits the SQL to published rows.
	 */
	public IRdmStatements.IRdmSqlSelectBuilder createSqlSelectQuery(RdmRowSelectionInfo.RdmViewMode si, RdmInfiniteDate businessDate, boolean showDeleted, boolean showHidden, IRdmTableNaturalColumn validationColumn, Collection<IRdmTableNaturalColumn> outColumns, RdmSecurityFilter securityFilter) {
		Collection<String> restrictiveConditions;
		if (securityFilter != null) {
			restrictiveConditions = securityFilter.getCompiledRestrictiveSqlConditions(new IRdmStatements.IRdmColumnAliasProvider() {
				public IRdmTableNaturalColumn getAlias(IRdmTableNaturalColumn column) {
					return column;
				}
			});
		} else {
			restrictiveConditions = null;
		}
		return tableSpi.createFindRowsSql(RdmRowSelectionInfo.CONFIRMED.equals(si), showDeleted, showHidden, businessDate, validationColumn, outColumns, restrictiveConditions);
	}

	/**
	 * Counts through the same select as findRows. Returns null, not zero, when the filter is
	 * judged insufficient.
	 */
	private Long countRowsInternal(IRdmTransaction tran, RdmTableFilter filter, boolean confirmedOnly, RdmSecurityFilter securityFilter, RdmSession session, RdmRowSelectionInfo si, IRdmCart.IRdmCartIdsProvider cartIdsProvider) {
		IRdmSelect select = prepareEditOrConfirmedRowsSelect(tran, 0, -1, filter, confirmedOnly, securityFilter, session, si, cartIdsProvider);
		if (select == null) {
			return null;
		}
		return select.count();
	}

	/**
	 * Serializer without computed values.
	 */
	public RdmTableRowSerializator createPrimaryKeySerializer(IRdmTransaction tran, RdmRowSelectionInfo si, RdmSerializerType serializerType, SerializerFormat format) {
		return createPrimaryKeySerializer(tran, si, serializerType, false, format);
	}

	/**
	 * Returns null when no key was marked primary; otherwise the primary key builds the serializer
	 * for si, type and format.
	 */
	public RdmTableRowSerializator createPrimaryKeySerializer(IRdmTransaction tran, RdmRowSelectionInfo si, RdmSerializerType serializerType, boolean computeValues, SerializerFormat format) {
		RdmUniqueKey pk = getPrimaryKey();
		if (pk == null) {
			return null;
		}
		return pk.createKeySerializator(tran, si, serializerType, computeValues, format);
	}
	

	/**
	 * A null select, which comes from an insufficient filter, yields an RdmRowResultSet built with
	 * true instead of rows. The key serializer is created first and used for every row.
	 */
	private RdmRowResultSet findRowsInternal(IRdmTransaction tran, RdmTableFilter filter, boolean confirmedOnly, long[] outCount, RdmSecurityFilter securityFilter, IRdmProgressMonitor monitoring, IRdmSelect select, RdmSession session, RdmRowSelectionInfo si) {
		RdmTableRowSerializator primaryKeySerializer = createPrimaryKeySerializer(tran, si, RdmSerializerType.TXT, null);
		if (select == null) {
			return new RdmRowResultSet(true);
		}
		List<RdmRow> rows = new ArrayList<>();
		for (IRdmRow pr : select.select(outCount, monitoring)) {
			RdmRow r = createRow(confirmedOnly, securityFilter, select, primaryKeySerializer, pr);
			rows.add(r);
		}
		return new RdmRowResultSet(rows);
	}

	/**
	 * Builds one row of the find result. confirmedOnly short-circuits the validity read, so
	 * confirmed rows count as valid without touching select. Its inverse is passed to getEditState
	 * and to initFields for reading the edit state and hidden values. getRowsIterator relies on
	 * this when it passes a null select.
	 */
	private RdmRow createRow(boolean confirmedOnly, RdmSecurityFilter securityFilter, IRdmSelect select, RdmTableRowSerializator primaryKeySerializer, IRdmRow pr) {
		RdmRowEditState editState = getEditState(!confirmedOnly, pr, physicalTable.getEditStateColumn());
		String stateString = getWorkflowStateName(pr);
		RdmWorkflowState state = getWorkflowState(pr);
		Long id = getGpk(pr);
		Long gid = getGgid(pr);
		boolean valid = confirmedOnly || getValid(pr, select);
		RdmRow r = new RdmRow(id, gid, editState, getUsernameFromRow(pr), state, stateString, valid);
		initFields(r, pr, !confirmedOnly, null, securityFilter, primaryKeySerializer);
		return r;
	}

    /**
     * Identity convertor: a plain table is its own root, so the row values and the security filter
     * are returned as given.
     * <p>
     * The identity convertor, because a table is its own root: fields and filter are returned
     * unchanged.
     */
    public static class TableDataConvertor implements RdmView.IRootDataConvertor {
        /**
         * Stateless, so one shared instance serves every call.
         */
        public static final TableDataConvertor INSTANCE = new TableDataConvertor();

        @Override
        public RdmRowConvertedToSaveData toRootFields(RdmRowConvertedToSaveData values, IRdmTransaction tran) {
            return values;
        }

        @Override
        public RdmSecurityFilter toRootFilter(RdmSecurityFilter entityFilter) {
            return entityFilter;
        }
    }

    /**
     * Returns null instead of a select when the filter is insufficient for the execution plan.
     * Otherwise it applies the page and the filter, with the security filter and username values,
     * to a new filter on the select.
     */
    private IRdmSelect prepareEditOrConfirmedRowsSelect(IRdmTransaction tran, int offset, int count,
                                                        RdmTableFilter filter,
                                                        boolean confirmedOnly, RdmSecurityFilter securityFilter, RdmSession session, RdmRowSelectionInfo si,
                                                        IRdmAuxiliaryGpksTableHandle idsTableFilterEditOrConfirmedRows) {
        IRdmSelect select = tableSpi.createFindRowsSelect(confirmedOnly, true, tran, si.getBusinessDate(), idsTableFilterEditOrConfirmedRows);
        if (filter.isInsufficientFilter(this.executionPlan, createColumnProvider(select))) {
            return null;
        }
        RdmFilterDefinition persFilter = select.createFilter(offset, count);
        filter.findRowsFilter(persFilter, securityFilter, session, false, si, false, this.createColumnProvider(select),
                this.usernameValuesProvider);
        return select;
    }

    /**
     * Cart-aware version used by the base class. The cart becomes an aux ids table, or null
     * without a cart.
     */
    @Override
    protected IRdmSelect prepareEditOrConfirmedRowsSelect(IRdmTransaction tran, int offset, int count,
                                                          RdmTableFilter filter, boolean confirmedOnly, RdmSecurityFilter securityFilter, RdmSession session, RdmRowSelectionInfo si, IRdmCart.IRdmCartIdsProvider cartIdsProvider) {
        return prepareEditOrConfirmedRowsSelect(tran, offset, count, filter, confirmedOnly, securityFilter, session, si,
                getIdsAuxTable(tran, cartIdsProvider));
    }

    /**
     * The validity column is generated by the select, not stored in the table, so it is looked up
     * on the select that produced the row.
     */
    public boolean getValid(IRdmRow pr, IRdmSelect select) {
        IRdmTableNaturalColumn validationColumn = select.getGeneratedColumn(IRdmSelect.RdmGeneratedColumnNames.VALID);
        return getValid(pr, validationColumn);
    }

    /**
     * A row is valid only when its integer equals IRdmTableSpi.VALID; any other value means
     * invalid.
     */
    private boolean getValid(IRdmRow pr, IRdmTableNaturalColumn validationColumn) {
        int validInt = pr.getInteger(validationColumn);
        return validInt == IRdmTableSpi.VALID;
    }

    /**
     * Reads every validation-result string stored for the gpk in tran and deserializes them into
     * one bean. With no stored strings, the bean is built from an empty array.
     */
    public RdmValidationResultContainer getValidationResult(long id, IRdmTransaction tran) {
        RdmPhysicalDescriptionsForEntity.RdmPhysicalValidationTableForEntity vt = this.physicalTable.getValidationTable();
        IRdmSqlBuilder b = tran.createSqlBuilder(vt);
        IRdmSelect select = tran.createSelect(
                b.at("select * from $validationTable$"),
                new IRdmTableNaturalColumn[] {vt.getPrimaryKeyColumn(), vt.getValidationResultColumn()}, null);
        RdmFilterDefinition filter = select.createFilter();
        filter.setRootExpression(filter.createBinaryOperator("=",
                filter.createColumnExpression(vt.getPrimaryKeyColumn()),
                filter.createLiteralExpression(id, vt.getPrimaryKeyColumn().getType())));
        List<String> validResultStrings = new ArrayList<>();
        for (IRdmRow r : select.select()) {
            String validationResultColumnValue = getValidationResultColumnValue(r);
            validResultStrings.add(validationResultColumnValue);
        }
        RdmValidationResultBean vr = RdmValidationResultBean.deserialize(id, validResultStrings.toArray(new String[0]));

        return new RdmValidationResultContainer(vr, id);
    }

    private String getValidationResultColumnValue(IRdmRow r) {
        return (String) r.getValue(this.physicalTable.getValidationTable().getValidationResultColumn());
    }

    private CaseCapableString getUsernameFromRow(IRdmRow r) {
        return r.getCaseCapableString(this.physicalTable.getUsernameColumn());
    }

    public Long getGpk(IRdmRow r) {
        return this.physicalTable.getGpk(r);
    }

    public Long getGgid(IRdmRow r) {
        return this.physicalTable.getGId(r);
    }

    /**
     * Adds one field per column in column order. Columns the filter does not allow are still
     * added, flagged as not allowed, so the row shape does not depend on security. Column messages
     * come from validationResult when one is given. The serialized key is computed last, after
     * every field exists.
     */
    private void initFields(RdmRow r, IRdmRow pr, boolean getHiddenValue, RdmValidationResultContainer validationResult,
                            RdmSecurityFilter allowableColumnNames, RdmTableRowSerializator primaryKeySerializer) {
        for (RdmColumn c : this.columns) {
            boolean allowed = allowableColumnNames == null || allowableColumnNames.contains(c.getName());
            RdmField field =
                    c.createField(pr, getHiddenValue, validationResult != null ? validationResult.getColumnMessages(c.getName()) : null);
            r.addField(field, allowed);
        }
        r.computeSerializePrimaryKeyValue(primaryKeySerializer);
    }

    /**
     * Counts history rows at date d, with count -1 for no page limit.
     */
    private long countHistoryRows(IRdmTransaction tran, RdmTableFilter filter, Date d, RdmSecurityFilter securityFilter,
                                  RdmSession session, RdmRowSelectionInfo si) {
        IRdmSelect select = prepareHistorySelect(tran, 0, -1, filter, d, securityFilter, session, si);
        return select.count();
    }

    /**
     * History rows have no edit state of their own, so each is built as UNCHANGED with its from
     * and to validity dates and all fields, hidden values included.
     */
    private RdmRowResultSet findHistoryRows(long[] outCount, RdmSecurityFilter securityFilter,
                                            IRdmProgressMonitor monitoring, IRdmSelect select) {
        List<RdmRow> rows = new ArrayList<>();
        for (IRdmRow r : select.select(outCount, monitoring)) {
            RdmRow row = new RdmRow(this.getGpk(r), this.getGgid(r), RdmRowEditState.UNCHANGED, this.getUsernameFromRow(r));
            row.setFrom(r.getDatetime(this.physicalTable.getHistoryTable().getFromHistoryColumn()));
            row.setTo(r.getDatetime(this.physicalTable.getHistoryTable().getToHistoryColumn()));
            initFields(row, r, true, null, securityFilter, null);
            rows.add(row);
        }
        return new RdmRowResultSet(rows);
    }

    /**
     * The history select comes from the SPI with its page already set. The caller's filter is
     * added to select.getFilter() rather than to a new filter.
     */
    private IRdmSelect prepareHistorySelect(IRdmTransaction tran, int offset, int count, RdmTableFilter filter, Date d,
                                            RdmSecurityFilter securityFilter, RdmSession session, RdmRowSelectionInfo si) {
        IRdmSelect select = tableSpi.createHistorySelect(tran, d, offset, count, si.getBusinessDate());
        filter.findRowsFilter(select.getFilter(), securityFilter, session, false, si, false, this.createColumnProvider(select),
                this.usernameValuesProvider);

        return select;
    }

    /**
     * Builds the history SQL at date d with the same SPI call that synchronizeExport uses. Here
     * there is no increment date and no hcn, and false goes in the place where synchronizeExport
     * passes the negated deduplicate flag.
     */
    public IRdmStatements.IRdmSqlSelectBuilder createHistorySelect(Date d, Collection<IRdmSelect.RdmSelectParameter> parameters, RdmInfiniteDate businessDate) {
        return tableSpi.createHistorySelect(d, null, false, null, businessDate);
    }

    /**
     * Appends the simple history SQL to b. useD decides whether d is used, and atHcn can select a
     * version by hcn instead.
     */
    public void appendHistorySelect(IRdmSqlBuilder b, Date d, boolean useD, Long atHcn, Collection<IRdmSelect.RdmSelectParameter> parameters, Collection<IRdmTableNaturalColumn> outColumns, RdmInfiniteDate businessDate) {
        tableSpi.appendSimpleHistorySelect(b, d, atHcn, parameters, useD, outColumns, businessDate);
    }

    /**
     * Lists rows waiting for confirmation, optionally limited to a cart's ids. Edit state and
     * validity come from columns the select generates rather than from physical columns. The
     * security filter goes to the SPI select; the fields themselves are added with no column
     * filter.
     */
    public RdmRowResultSet findRowsWaitingForConfirm(RdmTableFilter filter, int offset, int count, long[] outCount,
                                                     RdmSession session, IRdmCart.IRdmCartIdsProvider cartIdsProvider, RdmSecurityFilter securityFilter) {
        return this.scheduler.runSynchronously(monitoring -> {
            IRdmTransaction t = getPersistenceLayer().createTransaction();
            try {
                IRdmAuxiliaryGpksTableHandle handle = null;
                if (cartIdsProvider != null) {
                    handle = cartIdsProvider.createIdsAux(t);
                }
                IRdmSelect select = tableSpi.createFindRowsWaitingForConfirm(t, handle, securityFilter, true);
                RdmFilterDefinition persFilter = select.createFilter(offset, count);
                filter.waitingForConfirmFilter(persFilter, this.createColumnProvider(select), this.confirmStrategy);
                RdmRowResultSet rows = new RdmRowResultSet();
                for (IRdmRow r : select.select(outCount, monitoring)) {
                    String stateString = this.getWorkflowStateName(r);
                    RdmWorkflowState state = this.getWorkflowState(r);
                    RdmRow row = new RdmRow(this.getGpk(r), this.getGgid(r),
                            getEditState(true, r, select.getGeneratedColumn(IRdmSelect.RdmGeneratedColumnNames.EDIT_STATE)),
                            getUsernameFromRow(r), state, stateString, this.getValid(r, select.getGeneratedColumn(IRdmSelect.RdmGeneratedColumnNames.VALID)));
                    initFields(row, r, true, null, null, null);
                    rows.add(row);
                }

                return rows;
            } finally {
                t.finish();
            }
        }, session, "Find to be published rows in '" + getLabel() + "'.");
    }

    /**
     * Validates a new row inside the scheduler and the table lock, using this table as its own
     * root.
     */
    public RdmValidationResultContainer validateNewRow(RdmRowToSaveData fields, RdmSession session, RdmSecurityFilter securityFilter) {
        return this.scheduler.runSynchronously(monitoring ->
                this.lockManager.run(() -> validateNewRowInternal(fields, TableDataConvertor.INSTANCE, session, securityFilter,
                        this.getPersistenceLayer())), session, "Validation new row of '" + getLabel() + "'.");
    }

    /**
     * validateEditRow
     *
     * @param id editovanej gpk
     */
    public RdmValidationResultContainer validateEditRow(Long id, RdmRowToSaveData col2Values, RdmSession session,
                                                        RdmSecurityFilter securityFilter) {
        // Validates an edited row under the table lock after converting its attributes with
        // convertAttrs; monitoring is passed on.
        return this.scheduler.runSynchronously(monitoring -> this.lockManager.run(
                () -> validateEditRowInternal(id, convertAttrs(col2Values), TableDataConvertor.INSTANCE, session,
                        securityFilter, getPersistenceLayer(), monitoring)),
                session, "Validation edited row of '" + getLabel() + "'.");
    }

    /**
     * Collects this table and every table reached by one 1:N or M:N relationship in either
     * direction. getEditLockStrategy locks this list while rows are edited.
     */
    public Collection<Object> getLockedObjectsForEdit() {
        List<Object> lockedObjects = new ArrayList<>();
        lockedObjects.add(this);
        this.parent1NRelationships.runForAll(rel1 -> {
            lockedObjects.add(rel1.getParentTable());
            return null;
        });
        this.child1NRelationships.runForAll(rel1 -> {
            lockedObjects.add(rel1.getChildTable());
            return null;
        });
        for (RdmMNRelationship rel : this.parentMNRelationships) {
            lockedObjects.add(rel.getParentTable());
        }
        runForAllMNRelationships(rel1->lockedObjects.add(rel1.getChildTable()));
        for (RdmMNRelationship rel : this.parentMNRelationships) {
            lockedObjects.add(rel.getParentTable());
        }
        return lockedObjects;
    }

    /**
     * Edit-table data columns followed by the edit table's delete, username and workflow-state
     * columns, in one array.
     */
    IRdmTableNaturalColumn[] getNaturalColumnsNewEditTable() {
        List<IRdmTableNaturalColumn> cols = new ArrayList<>(Arrays.asList(this.physicalTable.getEditTable().getColumns()));
        cols.add(this.physicalTable.getEditTable().getDeleteColumn());
        cols.add(this.physicalTable.getEditTable().getUsernameColumn());
        cols.add(this.physicalTable.getEditTable().getWorkflowStateColumn());
        return cols.toArray(new IRdmTableNaturalColumn[0]);
    }

    /**
     * Enriches attributes on the scheduler. Without an enricher there is no error, and the values
     * are the attributes as given; otherwise the enricher's error and values are used. Generated
     * column values are computed only when getEnrichedData is called, in a new transaction each
     * time.
     */
    public IRdmEnrichedResult enrich(Map<String, Object> attrs, RdmSession session) {
        return this.scheduler.runSynchronously(monitoring -> {
            IRdmRecordEnricherConfig.IRdmEnricherResult enrichResult = this.enricher == null ? null : this.enricher.enrich(attrs);
            final String error;
            final Map<String, Object> values;
            if (this.enricher == null) {
                error = null;
                values = attrs;
            } else {
                error = enrichResult.getError();
                values = enrichResult.getValues();
            }
            return new IRdmEnrichedResult() {
                @Override
                public String getError() {
                    return error;
                }

                @Override
                public Map<IRdmColumn, RdmSaveField> getEnrichedData() {
                    return addGeneratedColumnsToNativeData(values, session);
                }

            };
        }, session, "Enrich");
    }

    /**
     * Keeps only entries that name a known column. Each column may derive generated values from
     * the whole map, inside a transaction run for this call.
     */
    private Map<IRdmColumn, RdmSaveField> addGeneratedColumnsToNativeData(Map<String, Object> values, RdmSession session) {
        return getPersistenceLayer().createTransaction().run(tran -> {
            Map<IRdmColumn, RdmSaveField> valuesWithGeneratedData = new HashMap<>();

            for (Map.Entry<String, Object> cn2o : values.entrySet()) {
                RdmColumn column = getColumn(cn2o.getKey());
                if (column != null) {
                    valuesWithGeneratedData.put(column, column.appendGeneratedValues(values, cn2o.getValue(), tran, session));
                }
            }
            return valuesWithGeneratedData;
        });
    }

    @Override
    protected RdmView.IRootDataConvertor getRootConvertor(Map<String, Object> attributes, RdmManager context,
                                                  RdmSecurityUserInstance security) {
        return TableDataConvertor.INSTANCE;
    }

    /**
     * Array order is data columns, then gpk, ggid, delete, username and workflow-state columns.
     */
    @Override
    public IRdmTableNaturalColumn[] getInsertNaturalColumns() {
        List<IRdmTableNaturalColumn> cols = new ArrayList<>();
        RdmColumn.toNaturalColumns(cols, this.columns);
        cols.add(this.physicalTable.getGpkColumn());
        cols.add(this.physicalTable.getGgidColumn());
        cols.add(this.physicalTable.getDeleteColumn());
        cols.add(this.physicalTable.getUsernameColumn());
        cols.add(this.physicalTable.getWorkflowStateColumn());
        return cols.toArray(new IRdmTableNaturalColumn[0]);
    }

    /**
     * Collects rows for return to edit: edit-view rows matched by the selector's table filter, by
     * its row selection filter and by a workflow state other than "Edited". Their gpk and ggid are
     * copied into a pooled aux table by an insert-select inside the database.
     */
    @Override
    public IRdmAuxiliaryGpksTableHandle fillReturnToEditGpksIntoAuxTable(RdmBulkOperationSelector selector, IRdmTransaction tran, RdmSession session, UsernameValuesProvider usernameValuesProvider) {
        IRdmAuxiliaryGpksTableHandle auxTable = this.idsAuxiliaryTablesPool.getTable(tran);

        IRdmSelect select = prepareSelect(tran, 0, -1, selector.getTableFilter(), RdmRowSelectionInfo.readOnlyEditSI(), new long[1], selector.getSecurityFilter(), session, new RdmNullMonitoring(), null);

        RdmFilterDefinition filter = select.createFilter();

        RdmTableFilter.IRdmColumnProvider cp = createColumnProvider(select);
        RdmFilterDefinition.IRdmMultiOperator andOp = selector.getTableFilter().createAndFilter(filter, true, cp);
        andOp.addExpression(selector.getRSI().findRowsFilter(filter, cp, usernameValuesProvider));
        andOp.addExpression(filter.createBinaryOperator("<>",
                filter.createColumnExpression(this.physicalTable.getWorkflowStateColumn()),
                filter.createLiteralExpression("Edited", this.physicalTable.getWorkflowStateColumn().getType())));
        filter.setRootExpression(andOp);

        select.insertIntoTable(auxTable.getPhysicalTable(),
               new IRdmTableNaturalColumn[] {this.physicalTable.getGpkColumn(), this.physicalTable.getGgidColumn()},
               new IRdmTableNaturalColumn[] {auxTable.getGpkColumn(), auxTable.getGgidColumn()},
               false, Optional.empty());

        return auxTable;
    }

    /**
     * Ids of current rows, never of a history version, optionally only edited rows or only rows
     * edited by the current user.
     */
    @Override
    public IRdmAuxiliaryGpksTableHandle fillGpksIntoAuxTable(RdmBulkOperationSelector selector, IRdmTransaction tran, RdmSession session, boolean onlyEditedRows, boolean editedOnlyByCurrentUser) {
        return fillIdsIntoAuxTable(selector, tran, session, false, null, onlyEditedRows, editedOnlyByCurrentUser);
    }

    /**
     * Copies the gpk and ggid of rows the user may edit into a pooled aux table. It uses
     * findEditableRowsFilter over the edit view, with no cart restriction.
     */
    @Override
    public IRdmAuxiliaryGpksTableHandle fillEditableIdsIntoAuxTable(RdmBulkOperationSelector selector, IRdmTransaction tran, RdmSession session) {
        IRdmAuxiliaryGpksTableHandle auxTable = this.idsAuxiliaryTablesPool.getTable(tran);

        IRdmSelect select = this.tableSpi.createFindRowsSelect(false, true, tran, selector.getRSI().getBusinessDate(), null);
        RdmFilterDefinition filter = select.createFilter();
        
        selector.getTableFilter().findEditableRowsFilter(filter, selector.getSecurityFilter(), session, selector.getRSI(), createColumnProvider(select), this.usernameValuesProvider);
        
        select.insertIntoTable(auxTable.getPhysicalTable(),
                               new IRdmTableNaturalColumn[] {this.physicalTable.getGpkColumn(), this.physicalTable.getGgidColumn()},
                               new IRdmTableNaturalColumn[] {auxTable.getGpkColumn(), auxTable.getGgidColumn()},
                               false, Optional.empty());
        
        return auxTable;
    }
    
    /**
     * Copies the gpk and ggid of the chosen rows into a pooled aux table with an insert-select, so
     * bulk operations can join on ids without loading rows into memory. The returned handle
     * belongs to tran.
     */
    IRdmAuxiliaryGpksTableHandle fillIdsIntoAuxTable(RdmBulkOperationSelector selector, IRdmTransaction tran, RdmSession session, boolean confirmedOnly, 
            Date historyDate, boolean onlyEditedRows, boolean editedOnlyByCurrentUser) {
        IRdmAuxiliaryGpksTableHandle auxTable = this.idsAuxiliaryTablesPool.getTable(tran);

        IRdmSelect select;

        // There are three sources: edited rows only, history at a date, or current rows.
        // onlyEditedRows takes precedence over the other flags.
        if (onlyEditedRows) {
            // Edited rows come from the edit table only. The table filter and the security filter
            // with its locked-row condition are joined by and.
            select = this.tableSpi.createEditedRowsSelect(tran, 0, -1);
            RdmFilterDefinition filter = select.createFilter();
            RdmFilterDefinition.IRdmMultiOperator andOp = selector.getTableFilter().createAndFilter(filter, true, createColumnProvider(select));
            // Limits edited rows to those whose username column equals the session user.
            if (editedOnlyByCurrentUser) {
                andOp.addExpression(
                        filter.createBinaryOperator("=",
                                filter.createColumnExpression(this.physicalTable.getUsernameColumn()),
                                filter.createLiteralExpression(session.getUsername(), this.physicalTable.getUsernameColumn().getType())));
            }
            RdmTableFilter.securityFilter(this.columnProviderInstance, filter, selector.getSecurityFilter(), session, true, andOp, this);
            filter.setRootExpression(andOp);
        } else if (confirmedOnly && historyDate != null) {
            select = this.tableSpi.createHistorySelect(tran, historyDate, 0, -1, selector.getRSI().getBusinessDate());
            RdmFilterDefinition filter = select.getFilter();
            selector.getTableFilter().findRowsFilter(filter, selector.getSecurityFilter(), session, false, selector.getRSI(), 
                    editedOnlyByCurrentUser, this.createColumnProvider(select), this.usernameValuesProvider);
        } else {
            select = this.tableSpi.createFindRowsSelect(confirmedOnly, true, tran, selector.getRSI().getBusinessDate(), null);
            RdmFilterDefinition filter = select.createFilter();
            selector.getTableFilter().findRowsFilter(filter, selector.getSecurityFilter(), session, !confirmedOnly, selector.getRSI(), 
                    editedOnlyByCurrentUser, this.createColumnProvider(select), this.usernameValuesProvider);
        }

        select.insertIntoTable(auxTable.getPhysicalTable(),
               new IRdmTableNaturalColumn[] {this.physicalTable.getGpkColumn(), this.physicalTable.getGgidColumn()},
               new IRdmTableNaturalColumn[] {auxTable.getGpkColumn(), auxTable.getGgidColumn()},
               false, Optional.empty());
        
        return auxTable;
    }

    /**
     * Deletes this table's rows whose foreign key points at the parent ids, then follows child
     * relationships with the affected ids. Pending edit rows that are not delete marks are
     * removed. Untouched published rows are copied into the edit table and recorded in the bulk
     * batch, their M:N edit rows and validations are cleared, and they are revalidated. Finally
     * the removed edit-row ids join the set, so children of both kinds are followed.
     */
    public void deleteRowsRecursively(final IRdmTransaction tran, RdmSession session, IRdmSecurityFilterProvider securityFilterProvider, IRdmAuxiliaryGpksTableHandle parentIdsTable, IRdmTableNaturalColumn fkGidColumn, IRdmManagerSpi.IRdmBulkOperationsTableSpiBatch bulkBatch, RdmOperationChangingTablesResult result) {
        RdmSecurityFilter securityFilter = securityFilterProvider.getSecurityFilter(this);
        // No security filter or no delete right ends the walk on this branch, children included,
        // without an error.
        if (securityFilter == null || !securityFilterProvider.canDelete(this)) {
            return;
        }
        result.addEntity(this);
        // Separate aux table for the ids of edit rows removed below. They join idsTable only after
        // validation, so the batch insert, the clearing of validations and the unique-key check
        // see only the rows copied from the published table.
        IRdmAuxiliaryGpksTableHandle deletedEditedIdsTable = this.idsAuxiliaryTablesPool.getTable(tran);
        deleteRecursivelyDeleteEditedRowsNotDeleted(tran, session, parentIdsTable, fkGidColumn, securityFilter, deletedEditedIdsTable);
        IRdmAuxiliaryGpksTableHandle idsTable = null;
        idsTable = deleteRecursivelyInsertDeletedRows(tran, session, parentIdsTable, fkGidColumn, securityFilter);
        bulkBatch.createInsert(tran, getName(), idsTable).execute();
        deleteMNEditAuxTable(tran, idsTable);
        IRdmExecute clearValidationsExec = this.tableSpi.clearValidationsByIds(tran, null, null, idsTable);
        clearValidationsExec.execute();
        this.tableValidator.validateUniqueKeysAfterDeleteAndStore(tran, idsTable);
        this.tableValidator.validateAllChildrenOfAllParentRowsAndStore(tran);
        IRdmTableNaturalColumn[] insertColumns = {idsTable.getGpkColumn(), idsTable.getGgidColumn()};
        // Copies the removed edit-row ids into idsTable, so the child step below also follows
        // children of rows that existed only in the edit table.
        IRdmSelect combinedSelect = tran.createSelect(tran.createSqlBuilder(new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider(new Object[]{"idsTable", deletedEditedIdsTable})).at("select * from $idsTable$"), new IRdmTableNaturalColumn[]{deletedEditedIdsTable.getGpkColumn(), deletedEditedIdsTable.getGgidColumn()}, null);
        combinedSelect.insertIntoTable(idsTable.getPhysicalTable(), new IRdmTableNaturalColumn[]{deletedEditedIdsTable.getGpkColumn(), deletedEditedIdsTable.getGgidColumn()}, insertColumns, false, Optional.of(insertColumns));
        // The walk stops when no row of this table was affected.
        if (idsTable.getCount() != 0) {
            this.child1NRelationships.deleteChildRows(tran, session, securityFilterProvider, idsTable, bulkBatch, result);
        }
    }

    /**
     * Finds edit rows that point at the parents and are not already delete marks. It keeps those
     * that pass security, including the locked-row condition, records their ids in
     * deletedEditedIdsTable, and deletes them from the edit table.
     */
    private void deleteRecursivelyDeleteEditedRowsNotDeleted(IRdmTransaction tran, RdmSession session, IRdmAuxiliaryGpksTableHandle parentIdsTable, IRdmTableNaturalColumn fkGidColumn, RdmSecurityFilter securityFilter, IRdmAuxiliaryGpksTableHandle deletedEditedIdsTable) {
        IRdmSelect idsSelect = tran.createSelect(createDeleteRecursivelyIdsEditedSql(parentIdsTable, fkGidColumn, tran), new IRdmTableNaturalColumn[]{this.physicalTable.getGpkColumn(), this.physicalTable.getGgidColumn()}, null);
        RdmFilterDefinition persFilter = idsSelect.createDirectSqlFilter();
        RdmFilterDefinition.IRdmMultiOperator andOp = persFilter.createMultiOperator("and");
        RdmTableFilter.securityFilter(this.columnProviderInstance, persFilter, securityFilter, session, true, andOp, this);
        persFilter.setRootExpression(andOp);
        idsSelect.insertIntoTable(deletedEditedIdsTable.getPhysicalTable(), new IRdmTableNaturalColumn[]{this.physicalTable.getGpkColumn(), this.physicalTable.getGgidColumn()}, new IRdmTableNaturalColumn[]{deletedEditedIdsTable.getGpkColumn(), deletedEditedIdsTable.getGgidColumn()}, false, Optional.empty());
        // The empty-key entry supplies the edit table's variables unprefixed, such as editTable
        // and pk, next to the ids table and its gpk column.
        IRdmSqlBuilder b = tran.createSqlBuilder(new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider(new Object[]{"idsTable", deletedEditedIdsTable, "", this.physicalTable.getEditTable(), "idsColumn", deletedEditedIdsTable.getGpkColumn()}));
        IRdmExecute del = tran.createExecute(b.at("delete from $editTable$ where $pk$ in (select $idsColumn$ from $idsTable$)"));
        del.execute();
    }

    /**
     * Copies the ids of published rows that point at the parents, have no edit row and pass
     * security into a new aux table. It then copies those rows into the edit table under the
     * session user's name.
     */
    private IRdmAuxiliaryGpksTableHandle deleteRecursivelyInsertDeletedRows(IRdmTransaction tran, RdmSession session, IRdmAuxiliaryGpksTableHandle parentIdsTable, IRdmTableNaturalColumn fkGidColumn, RdmSecurityFilter securityFilter) {
        IRdmAuxiliaryGpksTableHandle idsTable = this.idsAuxiliaryTablesPool.getTable(tran);
        IRdmSelect idsSelect = tran.createSelect(createDeleteRecursivelyIdsPublishedSql(parentIdsTable, fkGidColumn, tran), new IRdmTableNaturalColumn[]{this.physicalTable.getGpkColumn(), this.physicalTable.getGgidColumn()}, null);
        RdmFilterDefinition persFilter = idsSelect.createDirectSqlFilter();
        RdmFilterDefinition.IRdmMultiOperator andOp = persFilter.createMultiOperator("and");
        // These rows have no edit row, so no user holds them and the locked condition is left out.
        RdmTableFilter.securityFilter(this.columnProviderInstance, persFilter, securityFilter, session, false, andOp, this);
        persFilter.setRootExpression(andOp);
        idsSelect.insertIntoTable(idsTable.getPhysicalTable(), new IRdmTableNaturalColumn[]{this.physicalTable.getGpkColumn(), this.physicalTable.getGgidColumn()}, new IRdmTableNaturalColumn[]{idsTable.getGpkColumn(), idsTable.getGgidColumn()}, false, Optional.empty());
        IRdmExecute insert = this.tableSpi.createCopyRowToEditTable(tran, idsTable);
        // Parameter 1 of the copy statement is the username.
        insert.setValue(1, session.getUsername(), this.physicalTable.getUsernameColumn().getType());
        insert.execute();
        return idsTable;
    }

    /**
     * fkpk, the child's foreign-key column, is matched against the ggid column of the parent ids
     * table, not against its gpk column.
     */
    private IRdmSqlBuilder createDeleteRecursivelyIdsPublishedSql(IRdmAuxiliaryGpksTableHandle parentIdsTable, IRdmTableNaturalColumn fkGidColumn, IRdmTransaction tran) {
        // The "not exists" keeps only published rows with no edit row; the edit table stays out
        // of the outer from, so the security conditions appended to it name only p's columns.
        // The names prefixed p and e come from the tables bound under "p" and "e".
        return tran.createSqlBuilder(new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider(new Object[]{"p", this.physicalTable.getTable(), "e", this.physicalTable.getEditTable(), "idsTable", parentIdsTable, "gidsColumn", parentIdsTable.getGgidColumn(), "fkpk", fkGidColumn})).at("select p.$ppk$, p.$pgpk$  from $ptable$ p where p.$fkpk$ in (select $gidsColumn$ from $idsTable$)  and not exists (select 1 from $eeditTable$ e where e.$epk$ = p.$ppk$)");
    }

    /**
     * Unprefixed variables come from the edit table. A delete column of 0 or null means the row is
     * not marked deleted, so rows already marked are left out.
     */
    private IRdmSqlBuilder createDeleteRecursivelyIdsEditedSql(IRdmAuxiliaryGpksTableHandle parentIdsTable, IRdmTableNaturalColumn fkGidColumn, IRdmTransaction tran) {
        return tran.createSqlBuilder(new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider(new Object[]{"", this.physicalTable.getEditTable(), "idsTable", parentIdsTable, "gidsColumn", parentIdsTable.getGgidColumn(), "fkpk", fkGidColumn})).at("select e.$pk$,e.$gpk$  from $editTable$ e where e.$fkpk$ in (select $gidsColumn$ from $idsTable$) and ($deleteColumn$ = 0 or $deleteColumn$ is null)");
    }

    /**
     * This table plus every table reached by walking 1:N child relationships. visitedRels keeps
     * the walk from following a relationship twice.
     */
    public Collection<Object> getLockedObjectsForDelete() {
        Set<RdmTable> lockedTables = new HashSet<>();
        lockedTables.add(this);
        Set<Rdm1NRelationship> visitedRels = new HashSet<>();
        this.child1NRelationships.collectChildTables(lockedTables, visitedRels);
        return new ArrayList<>(lockedTables);
    }

    /**
     * When the confirm strategy skips publishing, rejection undoes the edits of the ids. Otherwise
     * the SPI reject statement runs. If the workflow then reports states to notify, one email per
     * changed row is sent with its gpk and edit state.
     */
    public void rejectRows(IRdmTransaction tran, RdmSession session, IRdmWorkflowAllTablesSession workflowSession, IRdmUserSecurityInfoProvider userSecurityInfoProvider, IRdmAuxiliaryGpksTableHandle idsTable) throws RdmException {
        if (this.confirmStrategy.omitMoveToPublish()) {
            undo(session, tran, idsTable);
            return;
        }
        this.tableSpi.createRejectRows(tran, idsTable).execute();
        workflowSession.sendRejectEmails(getName(), (sender, states) -> {
            if (states != null && states.length > 0) {
                IRdmTableRowChangesProvider changesProvider = createChangesProvider(userSecurityInfoProvider, tran);
                IRdmSelect select = this.tableSpi.createFindChangesSelect(tran, idsTable);
                IRdmSelect.IRdmResultSet rs = select.selectBig();
                try {
                    // selectBig streams rows, and next() returning null ends the loop. The result
                    // set is closed even when sending fails.
                    while (true) {
                        IRdmRow r = (IRdmRow) rs.next();
                        if (r == null) {
                            break;
                        }
                        sender.sendEmail(getGpk(r), getRowEditState(r), changesProvider);
                    }
                } finally {
                    rs.close();
                }
            }
        }, session);
    }

    /**
     * Returns selected edit rows to editing. For each row, the serialized statements get a
     * return-to-edit entry for the session user, the workflow state becomes "Edited" and the
     * expiry date is cleared, with one prepared update per row. Reject emails are then sent as in
     * rejectRows.
     */
    public void returnToEditState(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle auxTable, RdmSession session, IRdmProgressMonitor monitoring, IRdmWorkflowAllTablesSession workflowSession, final IRdmUserSecurityInfoProvidersProvider userSecurityInfoProvider) throws RdmException {
        IRdmProgressMonitor subMonitoring = monitoring.createSubProgress("Return to edit '" + getLabel() + "'.");
        subMonitoring.start(2L);
        try {
            IRdmSqlBuilder selectB = tran.createSqlBuilder(new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider(new Object[]{"", this.physicalTable.getEditTable(), "idsTable", auxTable, "idsColumn", auxTable.getGpkColumn()}));
            IRdmSelect select = tran.createSelect(selectB.at("select e.$pk$, e.$statementsColumn$ from $editTable$ e inner join $idsTable$ ids on ids.$idsColumn$ = e.$pk$"), new IRdmTableNaturalColumn[]{this.physicalTable.getGpkColumn(), this.physicalTable.getStatementsColumn()}, null);
            IRdmSqlBuilder updateB = tran.createSqlBuilder(new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider(new Object[]{"", this.physicalTable.getEditTable(), "idsTable", auxTable, "idsColumn", auxTable.getGpkColumn()}));
            IRdmSqlBuilder executeSql = updateB.at("update $editTable$ set $statementsColumn$ = ?, $workflowStateColumn$ = ?, $expiryDateColumn$ = null where $pk$ = ?");
            IRdmPreparedExecute exec = tran.createPreparedExecute(executeSql, 1000);
            try {
                // Rows are streamed and updated one by one while the select is open; returning
                // true keeps the processor going.
                select.selectBig((IRdmSelect.IRdmSelectRowProcessor) row -> {
                    String value = getStatementsString(row);
                    // Blank statements stay null instead of getting a return-to-edit entry.
                    String newStates = value == null ? null : RdmWorkflowSession.returnToEditSerialized(value, session.getUsername());
                    // i is 2, so the parameters are statements at 1, workflow state at 2 and gpk
                    // at 3, the order of the ? marks in the update.
                    int i = 1 + 1;
                    exec.setValue(1, newStates, this.physicalTable.getStatementsColumn().getType());
                    exec.setValue(i, "Edited", this.physicalTable.getWorkflowStateColumn().getType());
                    exec.setValue(i + 1, getGpk(row), this.physicalTable.getGpkColumn().getType());
                    exec.execute();
                    return true;
                });
            } finally {
                // The prepared statement is finished even when a row fails.
                exec.finish();
            }
            workflowSession.sendRejectEmails(getName(), (sender, states) -> {
                if (states != null && states.length > 0) {
                    IRdmTableRowChangesProvider changesProvider = createChangesProvider(userSecurityInfoProvider.getProvider(getName()), tran);
                    IRdmSelect select1 = this.tableSpi.createFindChangesSelect(tran, auxTable);
                    IRdmSelect.IRdmResultSet rs = select1.selectBig();
                    try {
                        while (true) {
                            IRdmRow r = (IRdmRow) rs.next();
                            if (r == null) {
                                break;
                            }
                            sender.sendEmail(getGpk(r), getRowEditState(r), changesProvider);
                        }
                    } finally {
                        rs.close();
                    }
                }
            }, session);
            subMonitoring.inc();
        } finally {
            subMonitoring.done();
        }
    }

    /**
     * Blank statements text becomes null.
     */
    private String getStatementsString(IRdmRow row) {
        return StringUtil.trimToNull(row.getString(this.physicalTable.getStatementsColumn()));
    }

    /**
     * Returns null for an empty list. With null ids, every rejectable row, limited by handle, is
     * copied into the aux table with SQL. With a list, each id is looked up in the edit view to
     * get its ggid, so ids with no row there are dropped.
     */
    public RdmGetRejectRowsIdsMessenger getRejectRowsIds(IRdmTransaction tran, List<Long> ids, IRdmAuxiliaryGpksTableHandle handle) {
        if (ids != null && ids.size() == 0) {
            return null;
        }
        IRdmAuxiliaryGpksTableHandle auxTable = this.idsAuxiliaryTablesPool.getTable(tran);
        if (ids == null) {
            IRdmSelect select = this.tableSpi.createRejectRowsSelect(tran, handle);
            select.insertIntoTable(auxTable.getPhysicalTable(), new IRdmTableNaturalColumn[]{this.physicalTable.getGpkColumn(), this.physicalTable.getGgidColumn()}, new IRdmTableNaturalColumn[]{auxTable.getGpkColumn(), auxTable.getGgidColumn()}, false, Optional.empty());
        } else {
            IRdmInsertStmt insert = tran.createInsert(auxTable.getPhysicalTable(), new IRdmTableNaturalColumn[]{auxTable.getGpkColumn(), auxTable.getGgidColumn()});
            Map<IRdmTableNaturalColumn, Object> col2values = new HashMap<>();
            IRdmSelect select2 = this.tableSpi.createFindRowsSelect(false, true, tran, null, null);
            RdmFilterDefinition filter = select2.createFilter();
            RdmFilterDefinition.IRdmFilterExpression inOperator = filter.createInOperator(filter.createColumnExpression(this.physicalTable.getGpkColumn()), ids, this.physicalTable.getGpkColumn().getType());
            filter.setRootExpression(inOperator);
            IRdmSelect.IRdmResultSet rs = select2.selectBig();
            try {
                while (true) {
                    IRdmRow r = (IRdmRow) rs.next();
                    if (r == null) {
                        break;
                    }
                    // The map is reused for each row, so it is cleared before the next pair is
                    // put.
                    col2values.clear();
                    col2values.put(auxTable.getGpkColumn(), getGpk(r));
                    col2values.put(auxTable.getGgidColumn(), getGgid(r));
                    insert.insert(col2values);
                }
            } finally {
                rs.close();
            }
        }
        return new RdmGetRejectRowsIdsMessenger(auxTable);
    }

    /**
     * Wraps the aux table of rejectable ids returned by getRejectRowsIds.
     */
    public static class RdmGetRejectRowsIdsMessenger {
        private final IRdmAuxiliaryGpksTableHandle tableHandle;

        RdmGetRejectRowsIdsMessenger(IRdmAuxiliaryGpksTableHandle tableHandle) {
            this.tableHandle = tableHandle;
        }

        public IRdmAuxiliaryGpksTableHandle getTableHandle() {
            return this.tableHandle;
        }
    }

    /**
     * Publishes the edit rows listed in idsTable. With restrictions, only ids whose edited values
     * pass them move to a new aux table. Change kinds are read first. The merge then writes
     * published rows with hcn and with now cut to seconds. After that, the edit rows and their
     * validations are removed and the M:N aux tables are refreshed for these ids. The returned
     * changes list each gpk with its kind.
     */
    public RdmConfirmChanges confirmRows(IRdmAuxiliaryGpksTableHandle idsTable, RdmSession session, IRdmTransaction tran, Long hcn, Date now, final IRdmProgressMonitor monitoring, Collection<String> publishRowRestrictions) {
        IRdmAuxiliaryGpksTableHandle actualIdsTable;
        Date nowCutToSeconds = RdmUtil.cutToSeconds(now);
        // session must not be null; its username goes to the confirm statement.
        AssertUtil.assertNotNull(session, "Internal error: no session defined, ensure user security is set on the call context");
        RdmConfirmChanges cr = new RdmConfirmChanges();
        // publishRowRestrictions must not be null; an empty collection means every listed id is
        // published.
        if (publishRowRestrictions.size() > 0) {
            actualIdsTable = this.idsAuxiliaryTablesPool.getTable(tran);
            this.tableSpi.createRestrictIdsAccordingEditedValues(tran, idsTable, publishRowRestrictions, actualIdsTable).execute();
        } else {
            actualIdsTable = idsTable;
        }
        // Must run before the merge: createComputeChangesSql tells NEW from CHANGED by whether a
        // published row exists, and the merge changes that.
        computeChangesToConfirm(cr, tran, actualIdsTable);
        IRdmExecute mergeIntoTable = this.tableSpi.createConfirmRows(tran, session.getUsername(), hcn, nowCutToSeconds, actualIdsTable);
        mergeIntoTable.execute();
        IRdmSqlBuilder b = tran.createSqlBuilder(new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider(new Object[]{"", this.physicalTable.getEditTable(), "idsTable", actualIdsTable, "idsColumn", actualIdsTable.getGpkColumn()}));
        // Edit rows of the published ids are deleted after the merge has written their values to
        // the published table.
        IRdmExecute deleteStmt = tran.createExecute(b.at("delete from $editTable$ where $pk$ in ( select $idsColumn$ from $idsTable$)"));
        deleteStmt.execute();
        IRdmExecute clearValidationsExec = this.tableSpi.clearValidationsByIds(tran, null, null, actualIdsTable);
        clearValidationsExec.execute();
        runForAllMNRelationships(rel -> {
            rel.refreshAuxTable(tran, actualIdsTable);
        });
        return cr;
    }

    private IRdmSqlBuilder createComputeChangesSql(IRdmAuxiliaryGpksTableHandle idsTable, IRdmTransaction tran) {
        IRdmSqlBuilder b = tran.createSqlBuilder();
        b.append("select e.");
        b.append(this.physicalTable.getGpkColumn()).append(",");
        b.append("e.").append(this.physicalTable.getWorkflowStateColumn()).append(",");
        createRowEditStateSqlColumn(b);
        b.append(" from ").append(this.physicalTable.getEditTable()).append(" e left join ");
        b.append(this.physicalTable.getTable()).append(" c on c.").append(this.physicalTable.getGpkColumn());
        b.append(" = e.").append(this.physicalTable.getGpkColumn());
        b.append(" inner join ").append(idsTable).append(" ids on ids.").append(idsTable.getGpkColumn()).append(" = e.").append(this.physicalTable.getGpkColumn());
        return b;
    }

    /**
     * No published row gives NEW, a delete column of 0 gives CHANGED, and anything else, a null
     * delete column included, gives DELETED. Example: a row present in both tables with delete 1
     * is DELETED.
     */
    private void createRowEditStateSqlColumn(IRdmSqlBuilder b) {
        b.append("case when c.").append(this.physicalTable.getGpkColumn()).append(" is null then '").append(RdmRowEditState.NEW, RdmRowEditState.APPENDER).append("' ");
        b.append(" when e.").append(this.physicalTable.getDeleteColumn()).append(" = 0 then '").append(RdmRowEditState.CHANGED, RdmRowEditState.APPENDER).append("' ");
        b.append(" else '").append(RdmRowEditState.DELETED, RdmRowEditState.APPENDER).append("' end as ").append(this.physicalTable.getEditStateColumn());
    }

    /**
     * Holds a row's edit state, its serialized workflow statements, expiry date, natural column
     * values and username, as read from one row.
     * <p>
	 * Holds a row's edit state together with its statements text, expiry date, column values and
	 * username.
     * <p>
     * Workflow-related data of one row: edit state, serialized statements, expiry date, column
     * values and username.
     */
    public static class StateMessenger {

        public final RdmRowEditState rowStatus;

        public final String statementsString;

        private final Date expiryDate;

		private final IRdmNaturalColumnsValuesProvider col2Values;

		private final String username;

		public StateMessenger(RdmRowEditState rowStatus, String statementsString, Date expiryDate, IRdmNaturalColumnsValuesProvider col2Values, String username) {
			super();
			this.rowStatus = rowStatus;
			this.statementsString = statementsString;
			this.expiryDate = expiryDate;
			// Wraps the given provider in an RdmNaturalColumnsValuesContainer instead of keeping
			// the caller's instance.
			// Keeps a new RdmNaturalColumnsValuesContainer built from the argument, not the
			// argument itself.
			this.col2Values = new RdmNaturalColumnsValuesContainer(col2Values);
			this.username = username;
		}

		public Date getExpiryDate() {
			return expiryDate;
		}

		public IRdmNaturalColumnsValuesProvider getCol2Values() {
			return col2Values;
		}

		public String getUsername() {
			return username;
		}
    }

    /**
	 * Initializes the changes provider to return pairs gpk - edit state for all
	 * records changed in this manager.
	 * @param cr container to receive the state mapping
	 * @param tran db transaction
	 * @param idsTable table containing rows that should be validated
	 */
	private void computeChangesToConfirm(RdmConfirmChanges cr, IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle idsTable) {
		// Each selected row is a gpk with its workflow state and the edit state from the case
		// column.
		IRdmSelect select = tran.createSelect(createComputeChangesSql(idsTable, tran), new IRdmTableNaturalColumn[]
				{physicalTable.getGpkColumn(), physicalTable.getWorkflowStateColumn(), physicalTable.getEditStateColumn()}, null);
		// The changes keep the ids table, so validatePublishedRows can limit its row read to the
		// same ids.
		cr.setIdsTable(idsTable);
		IRdmSelect.IRdmResultSet rs = null;
		try {
            select.createDirectSqlFilter();

            rs = select.selectBig();
            IRdmRow r;
			while ((r = (IRdmRow) rs.next()) != null) {
				cr.addChange(getGpk(r), getEditState(true, r, physicalTable.getEditStateColumn()));
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
		}
	}

	/**
	 * Removes records which were changed in this manager and runs the validations
	 * of the table again.
	 * @param tran physical DB transaction
	 * @param session the session under which the user invoked the commit of the changes
	 * @param idsTable table containing changed rows
	 */
	void removeChangedRecords(IRdmTransaction tran, RdmSession session, IRdmAuxiliaryGpksTableHandle idsTable) {
		// Undoes the session's changes for the ids and refreshes the M:N aux tables for these ids
		// only. It then re-runs every validation kind, because removing edit rows can change
		// uniqueness and parent and child validity of other rows. Row validations of the ids are
		// cleared before they are recomputed.
		IRdmExecute deleteStmt = tableSpi.createUndoDelete(tran, session.getUsername(), idsTable);
		deleteStmt.execute();
		refreshMNTables(tran, idsTable, false);
        tableValidator.validateUniqueKeysAndStore(tran);
        tableValidator.validateChildrenForParentRowsMNRowsAndStore(tran, null, null, null);
		tableValidator.validateChildrenMNRowsAndStore(tran, null, null, null);
		tableValidator.validateThisAsChildAndStore(tran, idsTable);
		tableValidator.validateChildrenOfParentRowsAndStore(tran, idsTable);
		tableValidator.runRelateValidationsAndStore(null, null, tran, RdmRowSelectionInfo.RdmViewMode.EDIT, RdmWorkflowEditActionTypeConfig.ALL);
		clearValidationsByGpks(tran, "row", null, idsTable).execute();
		validateAllRowsAndStore(tran, idsTable);
	}

	/**
     * Retrieves detail history. Attention - <i>id</i> is not an id of detail history
     * row but gpk of master table row.
     * 
     * @param id
     *            id of master table row.
     * @param securityFilter
     *            column filter
     * @param start
     *            first row in the query
     * @param count
     *            count of rows to be returned
     * @param outCount
     *            used for storing total number of rows filtered by filter param.
     * @return result set containing the rows, may be paged
     */
    public RdmRowResultSet findDetailHistory(final long id, final RdmSecurityFilter securityFilter, final int start, final int count, final long[] outCount, RdmSession session) {

        // Reads every history version of one gpk, paged and ordered by the from-history column.
        // The gpk of each row is taken from the argument, not read from the row.
        return scheduler.runSynchronously(monitoring -> {
            final RdmRowResultSet rows = new RdmRowResultSet();
            final IRdmSelect selectStmt = getPersistenceLayer().createSelect(
                    getPersistenceLayer().createSqlBuilder(physicalTable.getHistoryTable()).at("select * from $historyTable$"),
                    createDetailHistoryColumns(), null);
            final RdmFilterDefinition filter = selectStmt.createFilter(start, count);
            filter.setRootExpression(filter.createBinaryOperator("=", filter.createColumnExpression(physicalTable.getGpkColumn()), filter.createLiteralExpression(id, physicalTable
                    .getGpkColumn().getType())));
            filter.addColumnOrderBy(physicalTable.getHistoryTable().getFromHistoryColumn(), true);
            for (final IRdmRow r : selectStmt.select(outCount, monitoring)) {
                final RdmRow row = new RdmRow(id, getGgid(r), RdmRowEditState.UNCHANGED, getUsernameFromRow(r));
                row.setFrom(getFromHistory(r));
                row.setTo(getToHistory(r));
                initFields(row, r, true, null, securityFilter, null);
                rows.add(row);
            }
            return rows;
        }, session, "Find history for detail in '" + getLabel() + "'.");
    }

    private Date getFromHistory(final IRdmRow r) {
        return r.getDatetime(physicalTable.getHistoryTable().getFromHistoryColumn());
    }

    private Date getToHistory(final IRdmRow r) {
        return r.getDatetime(physicalTable.getHistoryTable().getToHistoryColumn());
    }


    /**
     * Columns read by findDetailHistory: data columns, from and to dates, username and gpk.
     */
    private IRdmTableNaturalColumn[] createDetailHistoryColumns() {
        final List<IRdmTableNaturalColumn> cols = new ArrayList<>();
        for (final RdmColumn c : columns) {
            cols.add(c.asNaturalColumn());
        }
        cols.add(physicalTable.getHistoryTable().getFromHistoryColumn());
        cols.add(physicalTable.getHistoryTable().getToHistoryColumn());
        cols.add(physicalTable.getUsernameColumn());
        cols.add(physicalTable.getGpkColumn());
        return cols.toArray(new IRdmTableNaturalColumn[0]);
    }

    @Override
    public String getName() {
		return physicalTable.getName1();
	}
	
	/**
	 * Gets record accessible by gpk
	 */
	public RdmDetailRow getRowByGpk(IRdmTransaction tran, long gpk, RdmRowSelectionInfo si, RdmSecurityFilter allowedColumnNames, RdmSession session) throws RdmException {
		// Reads with the given transaction. Deleted rows are included, and the locked user sees
		// the row.
		return getRowByIdColumn(gpk, si, true, tran, allowedColumnNames, session, true, physicalTable.getGpkColumn(), gpk);
	}

	/**
	 * Gets record accessible by gpk
	 */
	public RdmDetailRow getRowByGpk(long gpk, RdmRowSelectionInfo si, RdmSecurityFilter allowedColumnNames, RdmSession session) throws RdmException {
		// Opens a transaction of its own and finishes it even when the read throws.
		IRdmTransaction tran = null;
		try {
			tran = getPersistenceLayer().createTransaction();
			return getRowByIdColumn(gpk, si, true, tran, allowedColumnNames, session, true, physicalTable.getGpkColumn(), gpk);
		} finally {
			if (tran != null) {
				tran.finish();
			}
		}
	}

	/**
	 * Gets record accessible by ggid.
	 * @param showDeleted true if deleted ones should be included, false if the only available should be included
	 */
	public RdmDetailRow getRowByGgid(long ggid, RdmRowSelectionInfo si, boolean showDeleted, IRdmTransaction tran, RdmSecurityFilter securityFilter, RdmSession session, boolean lockedUserSeesRow) throws RdmException {
		// Passes null as gpk, so the row select is not narrowed by gpk and the ggid condition
		// alone finds the row. When several rows share the ggid, the first one returned is used.
		return getRowByIdColumn(ggid, si, showDeleted, tran, securityFilter, session, lockedUserSeesRow, physicalTable.getGgidColumn(), null);
	}

    /**
     * Gets record accessible by gpk
     */
    @Override
    public RdmDetailRow getRowByGpk(long gpk, RdmRowSelectionInfo si, boolean showDeleted, IRdmTransaction tran, RdmSecurityFilter securityFilter, RdmSession session, boolean lockedUserSeesRow)
            throws RdmException {
        // Gpk lookup with the caller's options and transaction.
        return getRowByIdColumn(gpk, si, showDeleted, tran, securityFilter, session, lockedUserSeesRow, physicalTable.getGpkColumn(), gpk);
    }

    /**
     * Method for uniform retrieval of a row based on the unique value identifying the row.
     * @param idValue the unique value identifying the row
     * @param si selection info
     * @param showDeleted true if deleted ones should be included, false if the only available should be included
     * @param tran DB transaction
     * @param securityFilter the security filter
     * @param session current user session
     * @param lockedUserSeesRow passed to the security filter when changes are read
     * @param idColumn the column which is supposed to have unique values
     * @param gpk gpk passed to the row select, may be null
     * @return the found row or null
     */
	private RdmDetailRow getRowByIdColumn(long idValue, RdmRowSelectionInfo si, final boolean showDeleted, IRdmTransaction tran, RdmSecurityFilter securityFilter, RdmSession session, boolean lockedUserSeesRow,
			IRdmTableNaturalColumn idColumn, Long gpk) throws RdmException {
		final Date now = new Date();
		boolean getChanges;
		final IRdmSelect select;
		final RdmFilterDefinition persFilter;
		// History modes read published history, so no changes or workflow flags are computed for
		// them.
		if (RdmRowSelectionInfo.HISTORY.equals(si.getState())) {
			getChanges = false;
			select = tableSpi.createHistorySelect(tran, si.getDate(), 0, -1, null);
			persFilter = select.getFilter();
		} else if (RdmRowSelectionInfo.ALL_HISTORY.equals(si.getState())) {
			select = tableSpi.createAllHistorySelect(tran, null, false, managerSpi, si.getAtHcn(), si.getPublishedAtHcn(), si.getBusinessDate());
			persFilter = select.createFilter();
			getChanges = false;
		} else {
			// EDIT and INPUTS read the edit view with changes; every other mode reads published
			// rows only.
			getChanges = RdmRowSelectionInfo.EDIT.equals(si.getState()) || RdmRowSelectionInfo.INPUTS.equals(si.getState());
			select = tableSpi.createFindRowsSelect(!getChanges, showDeleted, tran, null, gpk, null);
			persFilter = select.createFilter();
		}
		final RdmFilterDefinition.IRdmMultiOperator rootAndOp = persFilter.createMultiOperator("and");
		// The id condition and the security conditions are joined by and. The locked-user
		// condition applies only when changes are read and lockedUserSeesRow is true.
		rootAndOp.addExpression(persFilter.createBinaryOperator("=", persFilter.createColumnExpression(idColumn), persFilter.createLiteralExpression(idValue, idColumn.getType())));
		RdmTableFilter.securityFilter(createColumnProvider(select), persFilter, securityFilter, session,
				getChanges && lockedUserSeesRow, rootAndOp, this);
		persFilter.setRootExpression(rootAndOp);
		List<IRdmRow> rows = select.select();
		// No match, including a row hidden by security, returns null.
		if (rows.size() == 0) {
			return null;
		}

		// Only the first row is used.
		IRdmRow pr = rows.get(0);
		RdmRowEditState status = getEditState(getChanges, pr, physicalTable.getEditStateColumn());
		String stateString = pr.getString(physicalTable.getWorkflowStateColumn());
		RdmWorkflowState state = RdmWorkflowState.fromStateString(stateString);
		Long foundGpk = getGpk(pr);
		// Validation messages are loaded for the found row, so each field carries its own
		// messages.
		RdmValidationResultContainer validationResult = getValidationResult(foundGpk, tran);
		RdmDetailRow r = new RdmDetailRow(foundGpk, 
				getGgid(pr), 
				status, 
				getUsernameFromRow(pr), 
				state,
				stateString, 
				validationResult);
		r.setFrom(getFromHistory(pr));
		r.setTo(getToHistory(pr));
		final RdmTableRowSerializator primaryKeySerializer = createPrimaryKeySerializer(tran, si, RdmSerializerType.TXT, null);
		initFields(r, pr, getChanges, validationResult, securityFilter, primaryKeySerializer);

		WorkflowRow wfSession = null;

		// A workflow session is created only for the edit view, from the row's stored statements;
		// it decides which fields are editable.
		if (getChanges) {
			// create workflow session
			StateMessenger stateM = getState(pr);
			wfSession = createGenericWorkflowSession(stateM.statementsString, stateM.rowStatus, foundGpk, session.getUsername(), now, stateM.getExpiryDate(), session);
		}
		try {
			final RdmRowRowStateProvider rowStateProvider = new RdmRowRowStateProvider(r.getAllFields());
			for (final RdmField field : r.getAllFields()) {
				if (wfSession != null) {
					// System columns stay editable whatever the workflow says. Without a session,
					// every field gets null, meaning no workflow decision was made.
					field.setWorkflow(wfSession.isEditable(field.getName(), rowStateProvider, session) || field.getColumn().isSystem());
				} else {
					field.setWorkflow(null);
				}
			}
		} finally {
			// The session is finished even if an editability check throws.
			if (wfSession != null) {
				wfSession.finish();
			}
		}
		return r;
	}

	/**
	 * Edit state read from the given column, always with changes.
	 */
	private RdmRowEditState getChangeType(IRdmRow r, IRdmTableNaturalColumn editStateColumn) {
		return getEditState(true, r, editStateColumn);
	}

	/**
	 * Creates a GENERIC all-tables session and a row session in it from the serialized statements.
	 * The returned wrapper must be finished, which finishes the all-tables session.
	 */
	private WorkflowRow createGenericWorkflowSession(String serializedStates, RdmRowEditState rowState, Long gpk, CaseCapableString username, Date now, Date expiryDate, RdmSession userSession) {
		IRdmWorkflowAllTablesSession wfSession = workflowEngine.createSession(IRdmWorkflowAllTablesEngine.RdmWorkflowActionType.GENERIC);
		return new WorkflowRow(wfSession.createSession(getName(), serializedStates, rowState, gpk, userSession, now, expiryDate), wfSession);
	}


	/**
	 * Row workflow session that also owns its all-tables session, so one finish() closes both.
	 * Every interface method delegates to the row session.
	 */
	private static class WorkflowRow implements IRdmWorkflowSession {

		private final IRdmWorkflowSession delegate;
		private final IRdmWorkflowAllTablesSession session;

		@Override
		public RdmStateBean[] allRowStates() {
			return delegate.allRowStates();
		}

		@Override
		public CaseCapableString[] waitingForUsers(IRdmTableRowStateProvider rowStateProvider, RdmSession userSession) throws RdmException {
			return delegate.waitingForUsers(rowStateProvider, userSession);
		}

		@Override
		public RdmWorkflowStateMessenger moveToWaitingForConfirm(IRdmTableRowStateProvider rowStateProvider, IRdmTableRowChangesProvider changesProvider, RdmSession userSession) throws RdmException {
			return delegate.moveToWaitingForConfirm(rowStateProvider, changesProvider, userSession);
		}

		@Override
		public RdmWorkflowStateMessenger returnToEditState(String id) throws RdmExecException {
			return delegate.returnToEditState(id);
		}

		@Override
		public RdmWorkflowStateMessenger addStatement(Long id, String statementText, boolean agree, CaseCapableString username, IRdmTableRowStateProvider rowStateProvider, IRdmTableRowChangesProvider changesProvider, RdmSession userSession) throws RdmException {
			return delegate.addStatement(id, statementText, agree, username, rowStateProvider, changesProvider, userSession);
		}

		@Override
		public boolean requiresStatement(IRdmTableRowStateProvider rowStateProvider, RdmSession userSession) throws RdmException {
			return delegate.requiresStatement(rowStateProvider, userSession);
		}

		/**
		 * finish(true) is called on the all-tables session; the row session has no finish call
		 * here.
		 */
		public void finish() throws RdmExecException {
			session.finish(true);
		}

		@Override
		public Long getGpk() {
			return delegate.getGpk();
		}

		@Override
		public RdmWorkflowStateMessenger moveToNextState(IRdmTableRowStateProvider rowStateProvider, IRdmTableRowChangesProvider changesProvider, RdmSession userSession) throws RdmException {
			return delegate.moveToNextState(rowStateProvider, changesProvider, userSession);
		}

		@Override
		public boolean isEditable(String name, IRdmTableRowStateProvider rowStateProvider, RdmSession userSession) throws RdmException {
			return delegate.isEditable(name, rowStateProvider, userSession);
		}

		WorkflowRow(IRdmWorkflowSession delegate, IRdmWorkflowAllTablesSession session) {
			super();
			this.delegate = delegate;
			this.session = session;
		}

	}



    /**
     * Empty filter bound to this table.
     */
    public RdmTableFilter createFilter() {
		return new RdmTableFilter(this);
	}
    
    @Override
    public RdmTableFilter createFilter(final RdmTableFilter filter) {
    	return new RdmTableFilter(filter, this);
    }

	/**
	 * Provider of this table's physical system columns for security filters. Business-date columns
	 * are null without business dates. It is created once in initAfterAllTablesHaveColumns and
	 * kept in columnProviderInstance.
	 */
	private RdmTableFilter.IRdmDataColumnProvider createColumnProvider() {
		return new RdmTableFilter.IRdmDataColumnProvider() {

			@Override
			public IRdmTableNaturalColumn getWorkflowStateColumn() {
				return physicalTable.getWorkflowStateColumn();
			}

			@Override
			public IRdmTableNaturalColumn getUsernameColumn() {
				return physicalTable.getUsernameColumn();
			}

			@Override
			public IRdmTableNaturalColumn getGpkColumn() {
				return physicalTable.getGpkColumn();
			}

			@Override
			public IRdmBaseColumn getColumn(String name) {
				return RdmTable.this.getColumn(name);
			}

			@Override
			public IRdmTableNaturalColumn getFromHistoryColumn() {
				return physicalTable.getHistoryTable().getFromHistoryColumn();
			}

			@Override
			public IRdmTableNaturalColumn getToHistoryColumn() {
				return physicalTable.getHistoryTable().getToHistoryColumn();
			}

			@Override
			public IRdmTableNaturalColumn getHistoryConfirmNumberColumn() {
				return physicalTable.getHistoryTable().getHistoryConfirmNumberColumn();
			}

			@Override
			public IRdmTableNaturalColumn getDeleteColumn() {
				return physicalTable.getDeleteColumn();
			}

			@Override
			public IRdmTableNaturalColumn getExpiryDateColumn() {
				return physicalTable.getExpiryDateColumn();
			}

			@Override
			public IRdmTableNaturalColumn getGgidColumn() {
				return physicalTable.getGgidColumn();
			}

			@Override
			public IRdmTableNaturalColumn getFromBusinessDateColumn() {
				if (businessDates != null) {
					return businessDates.getFromColumn().asNaturalColumn();
				}
				return null;
			}

			@Override
			public IRdmTableNaturalColumn getToBusinessDateColumn() {
				if (businessDates != null) {
					return businessDates.getToColumn().asNaturalColumn();
				}
				return null;
			}
		};
	}

	/**
	 * Per-select provider: most columns come from columnProviderInstance, the validity column is
	 * the one this select generates, and the edit-state column is the physical one. It reads
	 * columnProviderInstance on each call, so that field must be set by
	 * initAfterAllTablesHaveColumns first.
	 */
	@Override
	public RdmTableFilter.IRdmColumnProvider createColumnProvider(final IRdmSelect select) {
		return new RdmTableFilter.IRdmColumnProvider() {

			@Override
			public IRdmTableNaturalColumn getWorkflowStateColumn() {
				return columnProviderInstance.getWorkflowStateColumn();
			}

			@Override
			public IRdmTableNaturalColumn getValidationValidColumn() {
				return select.getGeneratedColumn(IRdmSelect.RdmGeneratedColumnNames.VALID);
			}

			@Override
			public IRdmTableNaturalColumn getUsernameColumn() {
				return columnProviderInstance.getUsernameColumn();
			}

			@Override
			public IRdmTableNaturalColumn getGpkColumn() {
				return columnProviderInstance.getGpkColumn();
			}

			@Override
			public IRdmBaseColumn getColumn(String name) {
				return RdmTable.this.getColumn(name);
			}

			@Override
			public IRdmTableNaturalColumn getFromHistoryColumn() {
				return columnProviderInstance.getFromHistoryColumn();
			}

			@Override
			public IRdmTableNaturalColumn getToHistoryColumn() {
				return columnProviderInstance.getToHistoryColumn();
			}

			@Override
			public IRdmTableNaturalColumn getHistoryConfirmNumberColumn() {
				return columnProviderInstance.getHistoryConfirmNumberColumn();
			}

			@Override
			public IRdmTableNaturalColumn getDeleteColumn() {
				return columnProviderInstance.getDeleteColumn();
			}

			@Override
			public IRdmTableNaturalColumn getExpiryDateColumn() {
				return columnProviderInstance.getExpiryDateColumn();
			}

			@Override
			public IRdmTableNaturalColumn getGgidColumn() {
				return columnProviderInstance.getGgidColumn();
			}

			@Override
			public IRdmTableNaturalColumn getFromBusinessDateColumn() {
				if (businessDates != null) {
					return businessDates.getFromColumn().asNaturalColumn();
				}
				return null;
			}

			@Override
			public IRdmTableNaturalColumn getToBusinessDateColumn() {
				if (businessDates != null) {
					return businessDates.getToColumn().asNaturalColumn();
				}
				return null;
			}

			@Override
			public IRdmTableNaturalColumn getEditStateColumn() {
				return physicalTable.getEditStateColumn();
			}
		};
	}

	/**
	 * Import with the caller's transaction. The import input is grouped against the per-user
	 * representants table with inputs edited set to true, then merged. The business date is
	 * reduced to a plain Date for the defaults and the merge.
	 */
	public RdmImportResult importSyncData(final IRdmTransaction tran, 
			final RdmStepCommunicationReader.RdmStepCommunicationIterator data, 
			final RdmSession session, 
			final RdmSecurityFilter securityFilter, 
			final IRdmProgressMonitor monitoring, 
			final RdmEditedState[] mergeEditStates, 
			final RdmMoveToEditActionType moveToEditActionType, 
			final RdmInfiniteDate businessDate, 
			final IRdmAuxiliaryGpksTableHandle outImportedIdsTable, 
			final Date now, 
			final IRdmTableRowChangesProvider changesProvider,
			final IRdmWorkflowAllTablesSession allWorkflowSession,
			final boolean incremental) throws RdmException {

		final IRdmGrouper grouper = createUniqueKeyGrouper(securityFilter, Collections.singleton(importTableInput), 
				physicalTable.getUserRepresentantsTable(), true, null, businessDate);

		return importDataInternal(tran, data, 
				session, securityFilter, monitoring, 
				grouper, mergeEditStates, moveToEditActionType, businessDate == null ? null : businessDate.getDate(),
						outImportedIdsTable, changesProvider, now, allWorkflowSession, incremental);

	}

	/**
	 * Import in a transaction started here and run on the scheduler. Imported ids collect in a
	 * fresh aux table. No changes provider or workflow session is passed, so CONFIRM and
	 * MOVE_TO_CONFIRM publish during the merge instead of moving rows to waiting for confirm.
	 */
	public RdmImportResult importSyncData(
			final RdmStepCommunicationReader.RdmStepCommunicationIterator data, 
			final RdmSession session, 
			final Collection<String> columnNames,
			final RdmSecurityFilter securityFilter, 
			final RdmEditedState[] mergeEditStates, 
			final RdmMoveToEditActionType moveToEditActionType, 
			final RdmInfiniteDate businessDate,
			final boolean incremental)   {
		return getPersistenceLayer().createTransaction().run(tran -> {

			return scheduler.runSynchronously(monitoring -> {
				final IRdmAuxiliaryGpksTableHandle importedRowsAuxTable = idsAuxiliaryTablesPool.getTable(tran);
				final Date now = new Date();
				return importSyncData(tran, data, session, securityFilter, monitoring, 
						mergeEditStates, moveToEditActionType, businessDate, importedRowsAuxTable, now, null, null, incremental);
			}, session, "Import of '" + getLabel() + "'");
		});
	}

	/**
	 * GUI import, registered as a scheduler operation and awaited. finishHook runs even when the
	 * import throws, and errors come back through getResultOrThrowException.
	 */
	public RdmImportResult importData(final RdmStepCommunicationReader.RdmStepCommunicationIterator data, final RdmSession session, final List<String> columnNames,
			final RdmSecurityFilter securityFilter, final Runnable finishHook) {

		RdmOperationsScheduler.IRdmOperation<RdmImportResult> operation = handler -> {
			try {
				RdmImportResult result = importDataInternal(data, session, columnNames, securityFilter, handler.getMonitoring());
				handler.registerResult(result);
			} finally {
				finishHook.run();
			}
		};
		RdmOperationsScheduler.RdmOperationHandler<RdmImportResult> registerOperation = scheduler.registerOperation(operation, session,
				"Gui import of '" + getLabel() + "'", new RdmImportResult());
		registerOperation.runAndWait();
		return registerOperation.getResultOrThrowException();
	}

	/**
	 * Names of the columns left unmerged: those the user may not see or that the import header
	 * lacks. Example: with columns A, B and C, a filter allowing A and B, and a header of A and C,
	 * the result is B and C.
	 */
	private String[] getComplementColumnNames(final RdmSecurityFilter securityFilter, final String[] columnNames) {
		List<String> complementColumnNames = new ArrayList<>();
		for (RdmColumn c : columns) {
			if (!securityFilter.contains(c.getName()) || !RdmUtil.contains(columnNames, c.getName(), String.class)) {
				complementColumnNames.add(c.getName());
			}
		}
		return complementColumnNames.toArray(new String[0]);
	}

	/**
	 * Import steps: load rows into the import input, clear the user's representants, group, merge
	 * into the edit table, then optionally move the imported rows to waiting for confirm. An
	 * IOException from reading becomes RdmSqlException.
	 */
	private RdmImportResult importDataInternal(
			final IRdmTransaction tran,
			final RdmStepCommunicationReader.RdmStepCommunicationIterator data, 
			final RdmSession session,
			final RdmSecurityFilter securityFilter,
			final IRdmProgressMonitor monitoring,
			final IRdmGrouper grouper,
			final RdmEditedState[] mergeEditStates, 
			final RdmMoveToEditActionType moveToEditActionType, 
			final Date businessDate, 
			final IRdmAuxiliaryGpksTableHandle outImportedIdsTable, 
			final IRdmTableRowChangesProvider changesProvider, 
			final Date now, 
			final IRdmWorkflowAllTablesSession allWorkflowSession, final boolean incremental)
					throws RdmException {
		try {
			final RdmImportResult result = new RdmImportResult();

			final RdmDefaultColumnValues defaultValues = createDefaultValues(businessDate, session, securityFilter);

			final RdmTablesImportResult.RdmTableImportResult importData = getInputImportTable().importData(data, session, securityFilter, getBestUniqueKey(securityFilter), tableSpi, tran,
					monitoring.createSubProgress("Import data into import table."), defaultValues);
			result.merge(importData);

			// Clears all of this user's representants before grouping; null ids means all.
			deleteRepresentantsInternal(null, tran, physicalTable.getUserRepresentantsTable(), session);

			// grouping failed: drop this user's representants and create them anew
			if (!grouper.group(tran, incremental, session, serverMessages)) {
				// Deletes the user's representants again before creating them from scratch.
				IRdmExecute deleteExecute = tran.createExecute(tran.createSqlBuilder(physicalTable.getUserRepresentantsTable())
						.at("delete from $representantsTable$ where $usernameColumn$ = ? "));
				deleteExecute.setValue(1, session.getUsername(), physicalTable.getUserRepresentantsTable().getUsernameColumn().getType());
				deleteExecute.execute();
				grouper.createRepresentants(tran, true, session.getUsername(), serverMessages);
			}

			boolean moveToPublishAndSendNotifications = false;
			// Confirm actions publish during the merge when the workflow is a dummy or no workflow
			// session is given. Otherwise the rows move to waiting for confirm after the merge.
			switch (moveToEditActionType) {
				case CONFIRM:
				case MOVE_TO_CONFIRM:
					moveToPublishAndSendNotifications = workflowEngine.isDummy() || allWorkflowSession == null;
					break;
				default:
					break;
			}

			// Validation after the merge is skipped only for CONFIRM.
			mergeFromRepresentantsInternal(session, securityFilter, getComplementColumnNames(securityFilter, data.getHeader()), monitoring,
					tran, moveToPublishAndSendNotifications, mergeEditStates, businessDate, outImportedIdsTable,
					physicalTable.getUserRepresentantsTable(), !RdmMoveToEditActionType.CONFIRM.equals(moveToEditActionType));

			switch (moveToEditActionType) {
				case CONFIRM:
				case MOVE_TO_CONFIRM:
					if (!moveToPublishAndSendNotifications) {
						// Only the rows the merge recorded in outImportedIdsTable are moved.
						moveToWaitingForConfirm(changesProvider, session, tran, outImportedIdsTable, now, allWorkflowSession, monitoring);
					}
					break;
				default:
					break;
			}

			return result;
		} catch (IOException e) {
			throw new RdmSqlException(e);
		}

	}

	private RdmImportResult importDataInternal(
			final RdmStepCommunicationReader.RdmStepCommunicationIterator data, 
			final RdmSession session, 
			final List<String> columnNames,
			final RdmSecurityFilter securityFilter, 
			final IRdmProgressMonitor monitoring) throws RdmException {
		// An empty column list returns an error result before any lock or transaction.
		if (columnNames.size() == 0) {
			return new RdmImportResult("No columns selected.");
		}
		// Runs under the table lock in a transaction of its own, with every edit state merged, the
		// EDIT action and incremental grouping. Exec and SQL errors are put into r, which is
		// returned, and the transaction finishes without commit.
		return lockManager.run(() -> {
			final RdmImportResult r = new RdmImportResult();
			boolean commit = false;
			final IRdmTransaction tran = getPersistenceLayer().createTransaction();
			try {
				RdmImportResult result = importDataInternal(tran, data, 
						session, securityFilter, monitoring,
						createUniqueKeyGrouper(securityFilter, Collections.singletonList(importTableInput), 
								physicalTable.getUserRepresentantsTable(), true, null, null), 
						RdmEditedState.values(), RdmMoveToEditActionType.EDIT, null, null, null, null, null, true);
				commit = true;
				return result;
			} catch (RdmExecException|RdmSqlException e) {
				r.appendError(ExceptionUtil.collectFullExceptionDump(e));
				return r;
			} finally {
				if (tran != null) {
					try {
						tran.finish(commit);
					} catch (RdmSqlException e) {
						r.appendError(ExceptionUtil.collectFullExceptionDump(e));
						r.setCountImported(0);
					}
				}
			}
		});

	}

	/**
	 * Batch whose flush validates the collected rows in one EDIT-mode validator session and stores
	 * each row's result. deleteValidations is passed to storeRowValidations for every row.
	 */
	private RdmBatch<IRdmRowValidator.RdmRowData<IRdmNaturalColumnsValuesProvider>> createValidationStoringBatch(final IRdmTransaction tran,
			final boolean deleteValidations) {
		final RdmTableValidator.RdmRowBatchSession session = tableValidator.createValidatorBatchSession(tran, RdmRowSelectionInfo.RdmViewMode.EDIT);
		return new RdmBatch<>(items -> {
			Iterator<IRdmRowValidator.RdmRowData<IRdmRowValidator.IRdmRowValidatorResult>> validationResultsIterator = session.validateRowBatch1(items);
			while (validationResultsIterator.hasNext()) {
				final IRdmRowValidator.RdmRowData<IRdmRowValidator.IRdmRowValidatorResult> validateResult = validationResultsIterator.next();
				final Long id = validateResult.getId();
				tableValidator.storeRowValidations(tran, id, validateResult.getData(), deleteValidations);
			}
		});
	}

	/**
	 * Streams the whole result of the mode's select, with no page, adapted for export. The result
	 * set is not closed here.
	 */
	@Override
	protected IExportResultSet createExportResultSet(final IRdmTransaction tran, 
			final RdmTableFilter filter, final RdmRowSelectionInfo si, 
			final RdmSecurityFilter securityFilter, final RdmSession session, SerializerFormat format) {
		long[] outCount = new long[1];

		IRdmSelect select = prepareSelect(tran, 0, -1, filter, si, outCount, securityFilter, session, new RdmNullMonitoring(), null);

		IRdmSelect.IRdmResultSet rs = select.selectBig();
		return adaptToExportResultSet(rs);
	}

	/**
	 * Writes history rows at atDate, or an increment after incDate or incHcn, optionally joined to
	 * one input table's columns. Filtering uses HISTORY mode. rowVisitor sees each row as it is
	 * written, and the result set is closed at the end.
	 */
	private void synchronizeExport(
			final IRdmTransaction tran, 
			final IRdmTableDataWriter os, 
			final RdmSecurityFilter securityFilter, 
			final RdmSession session, 
			final String system, 
			final Date atDate, 
			final IRdmSynchronizeDataProvider rowVisitor, 
			final Date incDate, 
			final Long incHcn,
			final boolean ignoreBusinessDates, 
			final boolean deduplicateIncrement, 
			final RdmTableFilter filter, 
			final RdmInfiniteDate businessDatesFilter,
			SerializerFormat format
			) throws RdmException {
		IRdmSelect.IRdmResultSet exportRs = null;
		try {
			// An unknown system name gives no input table, so only table columns are exported.
			RdmTableInput inputTable = getInputTable(system);
			
			RdmRowSelectionInfo si = new RdmRowSelectionInfo();
			si.setState(RdmRowSelectionInfo.HISTORY);
			IRdmStatements.IRdmSqlSelectBuilder b = tran.createSqlSelectBuilder();
			SynchronizeExportColumnsMessenger exportColumns = new SynchronizeExportColumnsMessenger(
					"t", 
					"i", 
					getSynchronizeExportColumns(inputTable, securityFilter, true, format), 
					inputTable,
					getPersistenceLayer(), b, format);

			// with an input table, join its data to the master rows; otherwise select from history
			final IRdmSelect select;
			// Business-date filtering uses atDate when it is set and not ignored; otherwise it
			// uses businessDatesFilter, which may be null.
			IRdmStatements.IRdmSqlSelectBuilder historySql = tableSpi.createHistorySelect(atDate, incDate, !deduplicateIncrement, incHcn, 
					!ignoreBusinessDates && atDate != null ? new RdmInfiniteDate(atDate) : businessDatesFilter);
			if (inputTable != null) {
				select = tran.createSelect(createSynchronizeExportSql(inputTable, exportColumns,
						historySql, b), exportColumns.getNaturalColumns(), null, b.getParameters());
			} else {
				select = tran.createSelect(historySql);
			}

			RdmFilterDefinition selectFilter = select.createFilter();
			createFilter(filter).findRowsFilter(selectFilter, securityFilter, session, false, si, false, 
					createColumnProvider(select), usernameValuesProvider);

			// The edit-state column is generated by the select, so the export columns named
			// EDIT_STATE are pointed at it before rows are read.
			IRdmTableNaturalColumn editStateColumn = select.getGeneratedColumn(IRdmSelect.RdmGeneratedColumnNames.EDIT_STATE);
			exportColumns.setEditStateColumn(editStateColumn);

			exportRs = select.selectBig();

			os.writeTable(new RdmCsvSynchronizeDataProvider(exportRs, exportColumns, rowVisitor));

		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException("Internal error");
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (RdmSynchronizeException e) {
			throw e.getRdmException();
		} finally {
			if (exportRs != null) {
				exportRs.close();
			}
		}

	}

	/**
	 * Public export in a transaction of its own, finished even on failure. No history hcn and no
	 * business-dates filter are given.
	 */
	@Override
	public void synchronizeExport(final RdmStepCommunicationWriter os, 
			final RdmSecurityFilter securityFilter, final RdmSession session, 
			final String system, final Date atDate, final Date incDate, 
			final boolean ignoreBusinessDates, final boolean deduplicateIncrement, 
			final RdmTableFilter filter, SerializerFormat format) throws RdmException {
		IRdmTransaction tran = getPersistenceLayer().createTransaction();
		try {
			synchronizeExport(tran, os, securityFilter, session, system, atDate, null, incDate, null, ignoreBusinessDates, deduplicateIncrement, filter, 
					null, format);
		} finally {
			if (tran != null) {
				tran.finish();
			}
		}
	}

	private IRdmStatements.IRdmSqlSelectBuilder createSynchronizeExportSql(
			final RdmTableInput inputTable, 
			final SynchronizeExportColumnsMessenger exportColumns, 
			final IRdmStatements.IRdmSqlSelectBuilder historySql, 
			final IRdmStatements.IRdmSqlSelectBuilder b) { 
		// Builds "select t.col as alias, ... from (<history at the date>) t left join <input> i on
		// i.<primary> = t.<gpk>". The left join keeps master rows that have no input row.
		exportColumns.setEditStateColumn(historySql.getGeneratedColumn(IRdmSelect.RdmGeneratedColumnNames.EDIT_STATE));
		// Each column is prefixed by its own alias, t for table columns and i for input columns,
		// and renamed with as.
		b.append("select ");
		boolean first = true;
		for (SynchronizeExportColumn c : exportColumns.getSyncColumns()) {
			if (first) {
				first = false;
			} else {
				b.append(",");
			}
			b.append(c.getTableAlias()).append(".");
			c.appendColumn(b);
			b.append(" as ");		
			b.append(c.getAlias());
		}
		b.append(" from (").append(historySql).append(") ").append(exportColumns.getTableAlias())
		.append(" left join ").append(inputTable.getPhysicalTable().getTable()).append(" ");
		b.append(exportColumns.getInputTableAlias()).append(" on ");
		b.append(exportColumns.getInputTableAlias()).append(".").append(inputTable.getPhysicalTable().getPrimaryColumn())
		.append(" = ");
		b.append(exportColumns.getTableAlias()).append(".").append(physicalTable.getGpkColumn());
		
		return b;
	}

	/**
	 * Export columns in order: gpk, ggid, allowed data columns, optional hcn, edit state as a
	 * generated TXT-serialized column, from, to and history username. Input columns are appended
	 * later by the messenger.
	 */
	private List<RdmExportColumn> getSynchronizeExportColumns(RdmTableInput rdmTableInput, 
			final RdmSecurityFilter securityFilter, 
			final boolean addHcn, SerializerFormat format) {
		List<RdmExportColumn> naturalColumns = new ArrayList<>();
		naturalColumns.add(new RdmExportColumn(physicalTable.getGpkColumn(), RdmStepColumnType.PRIMARY_KEY, format));
		naturalColumns.add(new RdmExportColumn(physicalTable.getGgidColumn(), RdmStepColumnType.GROUP_PRIMARY_KEY, format));
		for (RdmColumn c : columns) {
			if (securityFilter.contains(c.getName())) {
				naturalColumns.add(new RdmExportColumn(c, getPersistenceLayer(), format));
			}
		}
		if (addHcn) {

			naturalColumns.add(new RdmExportColumn(physicalTable.getHistoryTable().getHistoryConfirmNumberColumn(), RdmStepColumnType.HCN, format));
		}
		naturalColumns.add(new RdmExportColumn(IRdmSelect.RdmGeneratedColumnNames.EDIT_STATE, RdmStepColumnType.CHANGE_TYPE, physicalTable.getEditStateColumn().createSerializer(RdmSerializerType.TXT, format), format));

		naturalColumns.add(new RdmExportColumn(physicalTable.getHistoryTable().getFromHistoryColumn(), RdmStepColumnType.FROM, format));
		naturalColumns.add(new RdmExportColumn(physicalTable.getHistoryTable().getToHistoryColumn(), RdmStepColumnType.TO, format));
		naturalColumns.add(new RdmExportColumn(physicalTable.getHistoryTable().getUsernameColumn(), RdmStepColumnType.USERNAME, format));

		return naturalColumns;
	}

	/**
	 * With both a relation name and a parent id, adds a condition that keeps only children of that
	 * parent through the named relationship where this table is the child. An unknown name fails
	 * in AssertUtil. Otherwise the filter is returned unchanged.
	 */
	@Override
	protected RdmTableFilter exportFilter(final RdmTableFilter filter, final String relationName, final Long parentId) {
		if (relationName != null && parentId != null) {
			Rdm1NRelationship childRel = getThisChildRelationship(relationName);
			AssertUtil.assertNotNull(childRel, "No such relation.");
			RdmTableFilter relFilter = new RdmTableFilter(filter, this);
			childRel.addAndCondition(relFilter, parentId);
			return relFilter;
		}
		return filter;
	}

	/**
	 * Searches the relationships where this table is the child for an exact name match.
	 */
	private Rdm1NRelationship getThisChildRelationship(final String relName) {
		return parent1NRelationships.runForAllWithReturn(r -> {
			if (r.getName().equals(relName)) {
				return r;
			}
			return null;
		});
	}

	public boolean hasValidation() {
		return tableValidator.hasRowValidation();
	}

	public boolean hasEnrichment() {
		return enricher != null;
	}

	/**
	 * Reads one edit-view row by gpk, with a page of 1, and extracts its workflow state.
	 */
	private StateMessenger getState(final long id, final IRdmTransaction tran) {
		IRdmSelect select = tableSpi.createFindRowsSelect(false, true, tran, null, null);
		RdmFilterDefinition filter = select.createFilter(0, 1);
		RdmFilterDefinition.IRdmFilterExpression idOperator = filter.createBinaryOperator("=",
				filter.createColumnExpression(physicalTable.getGpkColumn()),
				filter.createLiteralExpression(Long.valueOf(id), physicalTable.getGpkColumn().getType()));
		filter.setRootExpression(idOperator);
		List<IRdmRow> result = select.select();
		// no such row: report it as unchanged
		if (result.size() == 0) {
			return new StateMessenger(RdmRowEditState.UNCHANGED, null, null, null, null);
		}
		IRdmRow r = result.get(0);
		return getState(r);
	}

    /**
     * Public pair of a row's workflow states and the users it waits for, as returned by
     * getState(Long, RdmSession).
     */
    public static class RdmStateMessenger {

        private final RdmStateBean[] state;

        private final CaseCapableString[] waitingForUsers;

        public RdmStateMessenger(RdmStateBean[] state, CaseCapableString[] waitingForUsers) {
            this.state = state;
            this.waitingForUsers = waitingForUsers;
        }

        public RdmStateBean[] getState() {
            return state;
        }

        public CaseCapableString[] getWaitingForUsers() {
            return waitingForUsers;
        }
    }

    /**
     * RdmRow state for given row.
     * @param r Row from database.
     * @return RdmRow state.
     */
    private StateMessenger getState(IRdmRow r) {
        // Uses the physical edit-state column.
        return getState(r, physicalTable.getEditStateColumn());
    }

    /**
     * RdmRow state for given row.
     * @param r Row from database.
     * @param editStateColumn Edit state column.
     * @return RdmRow state.
     */
    private StateMessenger getState(IRdmRow r, IRdmTableNaturalColumn editStateColumn) {
        // Edit state from the given column, statements text, expiry date, all data column values,
        // and the username as text or null.
        RdmRowEditState status = getEditState(true, r, editStateColumn);

        String statementsString = r.getString(physicalTable.getStatementsColumn());

        return new StateMessenger(status, statementsString, r.getDatetime(physicalTable.getExpiryDateColumn()), getCol2Values(r), getUsernameFromRow(r) != null ? getUsernameFromRow(r).toString() : null);
    }

    /**
     * Returns values of all columns of row <code>r</code>.
     * @param r row to read the values from.
     * @return row data as natural column values.
     */
    private RdmNaturalColumnsValuesContainer getCol2Values(IRdmRow r) {
        // Keys are the natural columns of every data column, whatever the security filter allows.
        RdmNaturalColumnsValuesContainer col2values = new RdmNaturalColumnsValuesContainer();
        for (RdmColumn c : columns) {
            col2values.put(c.asNaturalColumn(), r.getValue(c.asNaturalColumn()));
        }
        return col2values;
    }

    /**
     * Sets the workflow engine used by this table.
     * @param workflowEngine public engine implementation.
     */
    public void initWorkflow(IRdmWorkflowAllTablesEngine workflowEngine) {
        this.workflowEngine = workflowEngine;
    }

    /**
     * Returns statements that user needs to confirm.
     * @param offset Number of rows to skip.
     * @param count Maximum number of rows to return (negative for no limit).
     * @param outCount Receives the count of all rows requiring a statement.
     * @param filter Filter used to filter rows (can be null).
     * @param session User session.
     * @param validationNeeded Whether the validity of the rows is to be read.
     * @return List of statements that user needs to confirm.
     * @throws RdmException When an error occurred.
     */
    public List<RdmRow> getRequiredStatements(int offset, int count, /* out */long[] outCount,
                                              RdmTableFilter filter, RdmSession session, Boolean validationNeeded) throws RdmException {
        return getRequiredStatementsInternal(session.getUsername(), null, offset, count, outCount, filter, session, validationNeeded);
    }

    /**
     * Builds a workflow session from the row's stored statements and asks it for all states and
     * for the users it still waits for. The workflow session is finished before the transaction.
     */
    public RdmStateMessenger getState(Long id, RdmSession session) throws RdmException {

        IRdmTransaction tran = null;
        try {
            tran = getPersistenceLayer().createTransaction();

            StateMessenger state = getState(id, tran);
            WorkflowRow wfSession = createGenericWorkflowSession(state.statementsString, state.rowStatus, id,
                    session.getUsername(), new Date(), state.getExpiryDate(), session);
            try {
                return new RdmStateMessenger(wfSession.allRowStates(), wfSession.waitingForUsers(new RdmRowRowStateProvider(state.getCol2Values(), state.getUsername()), session));
            } finally {
                wfSession.finish();
            }
        }
        finally {
            if (tran != null) {
                tran.finish();
            }
        }
    }

    /**
     * Pages in memory. The SPI select has no limit, each waiting row gets its own workflow
     * session, and only rows for which requiresStatement is true are counted and returned. Rows in
     * the "Edited" or "Waiting for confirm" state are excluded by the filter. outCount[0] is
     * overwritten with the applicable total.
     */
    private List<RdmRow> getRequiredStatementsInternal(CaseCapableString username, Long id, int offset, int count, /* out */long[] outCount,
                                                       RdmTableFilter filter, RdmSession userSession, Boolean validationNeeded) throws RdmException {
        IRdmTransaction t = getPersistenceLayer().createTransaction();
        try {
            IRdmSelect select = tableSpi.createFindRowsWaitingForConfirm(t, null, null, validationNeeded);
            // The database page is unbounded because paging depends on requiresStatement, which is
            // decided row by row below.
            RdmFilterDefinition persFilter = select.createFilter(0, Integer.MAX_VALUE);
            RdmFilterDefinition.IRdmMultiOperator andOp = persFilter.createMultiOperator("and");
            if (filter != null) {
                RdmTableFilter.IRdmColumnProvider cp = createColumnProvider(select);
                filter.addOrders(persFilter, cp);
                andOp.addExpression(filter.createAndFilter(persFilter, true, cp));
            }

            andOp.addExpression(persFilter.createBinaryOperator("<>", persFilter.createColumnExpression(
                    physicalTable.getEditTable().getWorkflowStateColumn()), persFilter.createLiteralExpression("Edited", physicalTable.getEditTable().getWorkflowStateColumn().getType())));

            andOp.addExpression(persFilter.createBinaryOperator("<>", persFilter.createColumnExpression(
                    physicalTable.getEditTable().getWorkflowStateColumn()), persFilter.createLiteralExpression("Waiting for confirm", physicalTable.getEditTable().getWorkflowStateColumn().getType())));
            
            // An id limits the search to one row, by the published table's primary key.
            if (id != null) {
                andOp.addExpression(persFilter.createBinaryOperator("=", persFilter.createColumnExpression(physicalTable.getTable().getPrimaryKeyColumn()), persFilter.createLiteralExpression(id, physicalTable.getTable().getPrimaryKeyColumn().getType())));
            }
            
            persFilter.setRootExpression(andOp);

            List<RdmRow> rows = new ArrayList<>();
            List<IRdmRow> result = select.select(outCount, new RdmNullMonitoring());
            Date now = new Date();
            // index starts at minus the offset and grows with every row that requires a statement.
            // The first offset such rows are left out of the page but are still counted into
            // total.
            int index = -offset;
            int total = 0;
            int read = 0;
            IRdmTableNaturalColumn editStateColumn = select.getGeneratedColumn(IRdmSelect.RdmGeneratedColumnNames.EDIT_STATE);
            for (IRdmRow r : result) {
                RdmRowEditState status = getEditState(true, r, editStateColumn);
                String statementsString = r.getString(physicalTable.getEditTable().getStatementsColumn());

                String stateString = getWorkflowStateName(r);
                RdmWorkflowState state = getWorkflowState(r);
                Date expiryDate = r.getDatetime(physicalTable.getExpiryDateColumn());
                WorkflowRow wfRow = createGenericWorkflowSession(statementsString, status, getGpk(r), username, now, expiryDate, userSession);
                boolean applicable;
                try {
                    // Each row's session is finished right after the check.
                    applicable = wfRow.requiresStatement(new RdmRowRowStateProvider(getCol2Values(r), getUsernameFromRow(r) != null ? getUsernameFromRow(r).toString() : null), userSession);
                } finally {
                    wfRow.finish();
                }
                if (applicable) {
                    total++;
                }

                // Example: offset 2, count 3 and applicable rows r1 to r7. r1 and r2 are skipped,
                // r3 to r5 are returned, r6 and r7 are only counted, and the total is 7.
                if (!applicable || index++ < 0) {
                    continue;
                }

                if (count >= 0 && read >= count) {
                    continue;
                }

                if (applicable) {
                    RdmRow row = null;
                    // validationNeeded must not be null here, since it is unboxed.
                    if (validationNeeded) {
                        row = new RdmRow(getGpk(r), getGgid(r), getEditState(true, r, editStateColumn), getUsernameFromRow(r), state,
                                stateString, getValid(r, select.getGeneratedColumn(IRdmSelect.RdmGeneratedColumnNames.VALID)));
                    } else {
                        row = new RdmRow(getGpk(r), getGgid(r), getEditState(true, r, editStateColumn), getUsernameFromRow(r), state,
                                stateString, null);
                    }
                    initFields(row, r, true, null, null, null);
                    rows.add(row);
                    read++;
                }
            }

            outCount[0] = total;

            return rows;
        }
        finally {
            t.finish();
        }
    }

    @Override
    public RdmUsersGroupConfig getBusinessOwners() {
        return businessOwners;
    }

    @Override
    public RdmSystem[] getSystems() {
        return systems;
    }

    @Override
    public String getDocLink() {
        return docLink;
    }

    /**
     * Add statements for row with given id.
     * 
     * @param id Id of the row.
     * @param statementText Text of the statement to be added.
     * @param attrs List of values which will be edited.
     * @param agree Indicates whether the statement was agreed.
     * @param userSession User session.
     * @return Result listing the changed tables.
     */
    public RdmOperationChangingTablesResult addStatement(Long id, String statementText, Map<IRdmColumn, RdmSaveField> attrs, boolean agree,
                                                         RdmSession userSession, IRdmUserSecurityInfoProvider userSecurityInfoProvider, RdmSecurityFilter securityFilter) {
        // Single-row form of the collection variant.
        return addStatement(Collections.singleton(id), statementText, attrs, agree, userSession, userSecurityInfoProvider, securityFilter);
    }

    /**
     * Add statements for rows with given id.
     * 
     * @param ids Id of the rows.
     * @param statementText Text of the statement to be added.
     * @param attrs List of values which will be edited.
     * @param agree Indicates whether the statement was agreed.
     * @param userSession User session.
     * @return Result listing the changed tables.
     */
    public RdmOperationChangingTablesResult addStatement(Collection<Long> ids, String statementText, Map<IRdmColumn, RdmSaveField> attrs, boolean agree,
                                                         RdmSession userSession, IRdmUserSecurityInfoProvider userSecurityInfoProvider, RdmSecurityFilter securityFilter) {
        // All rows share one transaction and one MOVE all-tables session. If any row fails,
        // nothing is committed, and the session is still finished.
        return scheduler.runSynchronously((monitoring) ->
            lockManager.run(() -> {
                Date now = new Date();

                // This is workflow session object used only for evaluation of workflow. The actual workflow session is created for every single row.
                IRdmWorkflowAllTablesSession wfSession = workflowEngine.createSession(IRdmWorkflowAllTablesEngine.RdmWorkflowActionType.MOVE);

                try {
                    IRdmTransaction tran = null;
                    boolean commit = false;
                    try {
                        tran = getPersistenceLayer().createTransaction();
                        // Add statement for every selected row separately.
                        for (Long id : ids) {
                            addStatementInternal(id, statementText, attrs, agree, userSession, userSecurityInfoProvider, securityFilter, now, tran, wfSession);
                        }
                        commit = true;
                    } finally {
                        if (tran != null) {
                            tran.finish(commit);
                        }
                    }
                } finally {
                    wfSession.finish(true);
                }

                RdmOperationChangingTablesResult result = new RdmOperationChangingTablesResult();
                result.addEntity(this);
                return result;
            })
            , userSession, "Workflow statement."
        );
    }

    /**
     * Handles one row: stores the allowed values, rereads the workflow state, records the
     * statement, writes the new state, then revalidates the row from its stored fields. A workflow
     * refusal throws, which rolls back the whole addStatement call.
     */
    private void addStatementInternal(Long id, String statementText, Map<IRdmColumn, RdmSaveField> attrs, boolean agree,
                                      RdmSession userSession, IRdmUserSecurityInfoProvider userSecurityInfoProvider, RdmSecurityFilter securityFilter,
                                      Date now, IRdmTransaction tran, IRdmWorkflowAllTablesSession wfSession) throws RdmException {
        Map<IRdmColumn, RdmSaveField> allowedSystemColumnValues = new HashMap<>();

        // Values are kept only when a security filter is given and contains the column name; a
        // null filter keeps none.
        for (Map.Entry<IRdmColumn, RdmSaveField> f : attrs.entrySet()) {
            if (securityFilter != null && securityFilter.contains(f.getKey().getName())) {
                allowedSystemColumnValues.put(f.getKey(), f.getValue());
            }
        }

        addStatementStoreValues(tran, id, statementText, allowedSystemColumnValues, userSession, securityFilter);
        // State is read after the values are stored, so the workflow sees the new values.
        StateMessenger state = getState(id, tran);
        IRdmWorkflowSession session = wfSession.createSession(getName(), state.statementsString, state.rowStatus, id, userSession, now, state.getExpiryDate());
        RdmWorkflowStateMessenger workflowState = session.addStatement(id, statementText, agree, userSession.getUsername(), new RdmRowRowStateProvider(state.getCol2Values(), state.getUsername()), createChangesProvider(userSecurityInfoProvider, tran), userSession);
        if (!workflowState.isOk()) {
            throw new RdmExecException(serverMessages.tableRowWithIdCouldNotBeMoved(id));
        }

        updateRowWorkflowState(tran, id, workflowState);

        // The row is reread from the edit view, so validation uses the stored values of every
        // field.
        RdmRow row = getRowByGpkNoSecurity(id, RdmRowSelectionInfo.readOnlyEditSI(), true, tran, userSession);
        RdmNaturalColumnsValuesContainer col2values = new RdmNaturalColumnsValuesContainer();
        for (RdmField f : row.getAllFields()) {
            f.fillValues(col2values);
        }
        getTableValidator().validateRowValidationsStore(col2values, tran, id, true);
    }

    /**
     * Returns a provider that reads the edit-view row of a gpk with the given user's security and
     * lists only the fields that user may see; a missing row gives empty changes. It reads through
     * tran when called, so it must be used before tran finishes.
     */
    private IRdmTableRowChangesProvider createChangesProvider(IRdmUserSecurityInfoProvider userSecurityInfoProvider, IRdmTransaction tran) {
        return (gpk, username) -> {
            RdmChanges changes = new RdmChanges();
            IRdmUserSecurityInfoProvider.RdmUserSecurityInfoProviderMessenger info = userSecurityInfoProvider.getInfo(username);
            RdmDetailRow row = getRowByIdColumn(gpk, RdmRowSelectionInfo.readOnlyEditSI(), true, tran, info.getSecurityFilter(), info.getSession(), true, physicalTable.getGpkColumn(), gpk);
            if (row != null) {
                changes.setUsername(row.getUsername());
                List<RdmField> attrs = row.getFields();
                for (RdmField attr : attrs) {
                    if (info.getSecurityFilter().contains(attr.getName())) {
                        changes.addChange(attr);
                    }
                }
            }

            return changes;
        };
    }

    /**
     * Supplies a session and a security filter for a username, so createChangesProvider can read a
     * row with that user's rights.
     */
    public interface IRdmUserSecurityInfoProvider {
        RdmUserSecurityInfoProviderMessenger getInfo(CaseCapableString username) throws RdmException;

        class RdmUserSecurityInfoProviderMessenger {

            private final RdmSession session;

            private final RdmSecurityFilter securityFilter;

            public RdmSession getSession() {
                return session;
            }

            public RdmSecurityFilter getSecurityFilter() {
                return securityFilter;
            }

            public RdmUserSecurityInfoProviderMessenger(RdmSecurityFilter securityFilter, RdmSession session) {
                this.securityFilter = securityFilter;
                this.session = session;
            }
        }
    }

    /**
     * Writes the state name, expiry date and serialized statements of one edit row, in the order
     * of the ? marks.
     */
    private void updateRowWorkflowState(IRdmTransaction tran, Long id, RdmWorkflowStateMessenger workflowState) {
        IRdmExecute execStmt = tran.createExecute(createStatementUpdate(tran));
        execStmt.setValue(1, workflowState.getStateName(), physicalTable.getWorkflowStateColumn().getType());
        execStmt.setValue(2, workflowState.getExpiryDate(), physicalTable.getExpiryDateColumn().getType());
        execStmt.setValue(3, workflowState.getSerializedState(), physicalTable.getStatementsColumn().getType());
        execStmt.setValue(4, id, physicalTable.getGpkColumn().getType());
        execStmt.execute();
    }

    /**
     * Dry run: stores the values, rereads the row and validates it in EDIT mode, then finishes the
     * transaction with false so nothing is kept.
     */
    public RdmValidationResultContainer validateAddStatementRow(Long id, Map<IRdmColumn, RdmSaveField> systemColumnValues, String statementText,
                                                                boolean agree, RdmSession userSession, RdmSecurityFilter securityFilter, IRdmUserSecurityInfoProvider userSecurityInfoProvider) throws RdmException {
        IRdmTransaction tran = null;
        try {
            tran = getPersistenceLayer().createTransaction();

            addStatementStoreValues(tran, id, statementText, systemColumnValues, userSession, securityFilter);
            RdmRow row = getRowByGpkNoSecurity(id, RdmRowSelectionInfo.readOnlyEditSI(), true, tran, userSession);
            Map<IRdmTableNaturalColumn, Object> newValues = new HashMap<>();
            for (RdmField f : row.getAllFields()) {
                f.fillValues(newValues);
            }

            return getTableValidator().validateRow(tran, id, RdmUtil.convert(newValues), RdmWorkflowEditActionTypeConfig.EDIT);
        }
        finally {
            if (tran != null) {
                tran.finish(false);
            }
        }
    }

    /**
     * Writes values to the edit row for columns that are both allowed and known, then revalidates
     * unique keys for that row. The security filter must not be null when attrs has entries. No
     * update runs when nothing remains.
     */
    private void addStatementStoreValues(IRdmTransaction tran, Long id, String statementText,
                                         Map<IRdmColumn, RdmSaveField> attrs, RdmSession userSession, RdmSecurityFilter securityFilter) {
        // Add values connected to statement.
        if (attrs == null || attrs.size() == 0) {
            return;
        }

        // Each allowed and known column may expand into several natural columns through
        // createValues; naturalColumns keeps their order for the SET list.
        Map<IRdmTableNaturalColumn, Object> newNaturalColumns = new HashMap<>();
        List<IRdmTableNaturalColumn> naturalColumns = new ArrayList<>();

        for (Map.Entry<IRdmColumn, RdmSaveField> e : attrs.entrySet()) {
            String columnName = e.getKey().getName();
            if (!securityFilter.contains(columnName)) {
                continue;
            }

            RdmColumn column = getColumn(columnName);
            if (column == null) {
                continue;
            }
            column.createValues(naturalColumns, newNaturalColumns, e.getValue());
        }
        if (naturalColumns.size() == 0) {
            return;
        }

        IRdmExecute execStmt = tran.createExecute(createStatementUpdate(naturalColumns, tran));
        // Parameters 1 to n follow naturalColumns, the order used to build the SET list, and the
        // gpk comes last.
        int i = 1;
        for (IRdmTableNaturalColumn c : naturalColumns) {
            execStmt.setValue(i, newNaturalColumns.get(c), c.getType());
            i++;
        }
        execStmt.setValue(i, id, physicalTable.getGpkColumn().getType());
        execStmt.execute();
        tableValidator.validateUniqueKeysAfterEditAndStore(tran, id, null, null);
    }

    /**
     * List of changed rows of this table for the given rowids.
     * @param rowids list of rowids.
     * @return List of changes.
     */
    public List<RdmChangeRow> findChanges(List<String> rowids, RdmSecurityFilter securityFilter) {
        // Works in two phases. The rowids are inserted into a pooled aux table in a transaction
        // that is finished before the select, then the changes select runs against that table.
        // Each change row carries the allowed fields, change type, from and to dates, hcn and gpk.
        IRdmTransaction tran = getPersistenceLayer().createTransaction();
        IRdmBatchInsertStmt insert = null;
        IRdmRowIdAuxiliaryGpksTableHandle handle = null;
        try {
            handle = rowIdsAuxiliaryTablesPool.getTable(tran);
            insert = tran.createInsert(handle.getPhysicalTable(), new IRdmTableNaturalColumn[]{handle.getRowidColumn()}, BATCH_SIZE);
            Map<IRdmTableNaturalColumn, Object> col2Values = new HashMap<>();
            for (String rowid : rowids) {
                col2Values.put(handle.getRowidColumn(), rowid);
                insert.insert(col2Values);
            }
        } finally {
            insert.close();
            tran.finish();
        }

        IRdmSelect select = tableSpi.createFindChangesSelect(handle);

        IRdmTableNaturalColumn editStateColumn = select.getGeneratedColumn(IRdmSelect.RdmGeneratedColumnNames.EDIT_STATE);
        List<RdmChangeRow> rows = new ArrayList<>();
        for (IRdmRow r : select.select()) {
            List<RdmChangedField> fields = new ArrayList<>();
            for (RdmColumn c : getAllowedColumns(securityFilter)) {
                RdmField f = c.createField(r, true, null);
                fields.add(f);
            }


            RdmRowEditState status = getChangeType(r, editStateColumn);
            Date rowFrom = r.getDatetime(physicalTable.getHistoryTable().getFromHistoryColumn());
            Date rowTo = r.getDatetime(physicalTable.getHistoryTable().getToHistoryColumn());
            Long hcn = getHcn(r);
            rows.add(new RdmChangeRow(getLabel(), fields, status, getUsernameFromRow(r), rowFrom, rowTo, getGpk(r), hcn));
        }
        return rows;
    }

    /**
     * Appends the SQL for rowids changed after greaterHcn, with the security filter's restrictions
     * compiled without an alias provider.
     */
    public void appendChangedRowidsSql(Long greaterHcn, RdmRowEditState editState,
                                       IRdmTableNaturalColumn tableNameColumn, IRdmTableNaturalColumn rowidColumn,
                                       IRdmTableNaturalColumn fromDateColumn, IRdmTableNaturalColumn usernameColumn,
                                       IRdmTableNaturalColumn toDateColumn, IRdmStatements.IRdmSqlSelectBuilder b,
                                       RdmSecurityFilter securityFilter) {
        Collection<String> restrictiveSqlConditions = securityFilter.getCompiledRestrictiveSqlConditions(null);
        tableSpi.appendChangedRowidsSql(greaterHcn, editState, b, tableNameColumn, rowidColumn, fromDateColumn, usernameColumn, toDateColumn, getName(), restrictiveSqlConditions);
    }

	private IRdmSqlBuilder createStatementUpdate(List<IRdmTableNaturalColumn> systemNaturalColumns, IRdmTransaction tran) {
		final IRdmSqlBuilder b = tran.createSqlBuilder();
		b.append("update ").append(physicalTable.getEditTable()).append(" set ");
		boolean first = true;
		for (final IRdmTableNaturalColumn c : systemNaturalColumns) {
			if (first) {
				first = false;
			} else {
				b.append(",");
			}
			b.append(c).append(" = ?");
		}
		b.append(" where ").append(physicalTable.getGpkColumn()).append(" = ?");
		return b;
	}

	/**
	 * Fixed update of workflow state, expiry date and statements by gpk, with parameters in that
	 * order.
	 */
	private IRdmSqlBuilder createStatementUpdate(IRdmTransaction tran) {
		final IRdmSqlBuilder b = tran.createSqlBuilder(physicalTable.getEditTable());
		return b.at("update $editTable$ set $workflowStateColumn$ = ?,$expiryDateColumn$ = ?,$statementsColumn$ = ? where $pk$ = ?");
	}

	/**
	 * Case-sensitive linear search by name; null when absent.
	 */
	@Override
	public RdmColumn getColumn(String name) {
		for (final RdmColumn c : columns) {
			if (c.getName().equals(name)) {
				return c;
			}
		}

		return null;
	}

	/**
	 * Finds the column whose basic natural column is the given one, as isBasicColumn decides; null
	 * when none matches.
	 */
	public RdmColumn getColumn(IRdmTableNaturalColumn naturalColumn) {
		for (final RdmColumn c : columns) {
			if (c.isBasicColumn(naturalColumn)) {
				return c;
			}
		}

		return null;
	}

	/**
	 * Check columns name against system column names.
	 *
	 * @param reporter                server message reporter
	 */
	private void checkSystemColumnsConflict(ISimpleServerMessageReporter reporter) {
		// Checks this table's own column names.
		final Collection<String> names = new ArrayList<>();
		for (final RdmColumn col : columns) {
			names.add(col.getName());
		}
		checkSystemColumnsConflict(reporter, names, getLabel());
	}

	/**
	 * Check columns name against system column names.
	 *
	 * @param reporter       server message reporter
	 * @param names list of column names
	 * @param entityLabel label of entity the columns belons to
	 */
	public void checkSystemColumnsConflict(ISimpleServerMessageReporter reporter, Collection<String> names,
	                                       String entityLabel) {
		// The comparison ignores case, so a column whose name differs from a system column's name
		// only in case still conflicts. Each conflict is reported on its own, and the check goes
		// on.
		final Collection<String> system = new CaseInsensitiveSet();
		system.add(physicalTable.getEditStateColumn().getName());
		system.add(physicalTable.getWorkflowStateColumn().getName());
		system.add(physicalTable.getUsernameColumn().getName());
		system.add(physicalTable.getGpkColumn().getName());

		for (final String name : names) {
			if (system.contains(name)) {
				reporter.error("Column name '" + name + "' in table/view definitinon '" + entityLabel
						+ "' conflicts with system column name, please rename it.");
			}
		}

	}

	/**
	 * First setup step. Later steps look columns up by name, and the default order is merged into
	 * reads.
	 */
	public void initColumns(RdmColumn[] columns, RdmTableFilter defaultOrderFilter) {
		this.columns = columns;
		this.defaultOrder = defaultOrderFilter;
	}

	/**
	 * Second setup step, run after every table has columns. It creates tableSpi, business dates
	 * when the SPI supports them, the validations storage and the column provider, and it
	 * initialises the unique keys added so far. A column relationship whose parent table name
	 * equals this table's name is recorded as a self relationship.
	 */
	public void initAfterAllTablesHaveColumns(Rdm1NRelationships child1NRels, Rdm1NRelationships parent1NRels,
	                                          List<RdmMNRelationship> parentMnRels) {
		child1NRelationships = child1NRels;
		parent1NRelationships = parent1NRels;
		parentMNRelationships = parentMnRels;

		tableSpi = persistenceFactory.createTableSpi(physicalTable);
		if (tableSpi.getBusinessDatesSpi() != null) {
			businessDates = new RdmBusinessDates(getColumn(physicalTable.getBusinessFromColumn()), getColumn(physicalTable
					.getBusinessToColumn()), tableSpi, serverMessages);
		} else {
			businessDates = null;
		}

		validationsStorage = new RdmTableValidationsStorage(tableSpi, columns, getName());

		for (final RdmUniqueKey k : uniqueKeys) {
			k.init(persistenceFactory.createUniqueKeySpi(physicalTable), businessDates);
		}

		for (final RdmColumn c : columns) {
			final Rdm1NRelationship r = c.getRelationship();
			if (r != null) {
				if (getName().equals(r.getParentTableName())) {
					selfRelationships.add(r);
				}
			}
		}

		columnProviderInstance = createColumnProvider();
	}

	public void initRelatedEntities(IRdmEntityBase<?>[] relatedEntities) {
		this.relatedEntities = relatedEntities;
	}

	/**
	 * Edit lock strategy that locks every table from getLockedObjectsForEdit; any object that is
	 * not an RdmTable throws.
	 */
	public static IRdmLockStrategy getEditLockStrategy() {
		return o -> {
			if (!(o instanceof RdmTable)) {
				throw new IllegalStateException("Internal error.");
			}

			return ((RdmTable) o).getLockedObjectsForEdit();
		};
	}

	/**
	 * Locks only the table itself.
	 */
	public static IRdmLockStrategy getSimpleLockStrategy() {
		return o -> {
			if (!(o instanceof RdmTable)) {
				throw new IllegalStateException("Internal error.");
			}

			return Collections.singleton(o);
		};
	}

	@Override
	public RdmColumn[] getColumns() {
		return columns;
	}

	/**
	 * Gathers physical table infos for schema alteration: the SPI's tables as defaults, the import
	 * input's tables under "import", and each input's tables under "input".
	 */
	public EntityAlterConfig<RdmColumnType> getAlterableTables() {
		final EntityAlterConfig<RdmColumnType> config = new EntityAlterConfig<>(getName());

		for (final RdmPhysicalTable pti : tableSpi.getSqlStructures()) {
			config.addDefaultTableInfo(pti.getPhysicalDbTableInfo(getPersistenceLayer()));
		}

		if (importTableInput != null) {
			for (final RdmPhysicalTable pti : importTableInput.getSqlTables()) {
				config.addTableInfo("import", pti.getPhysicalDbTableInfo(getPersistenceLayer()));
			}
		}

		if (inputTables != null) {
			for (final RdmTableInput input : inputTables) {
				final List<RdmPhysicalTable> inTables = input.getSqlTables();
				if (inTables != null) {
					for (final RdmPhysicalTable info : input.getSqlTables()) {
						config.addTableInfo("input", info.getPhysicalDbTableInfo(getPersistenceLayer()));
					}
				}
			}
		}
		return config;
	}

	/**
	 * Creates auxiliary tables for many to many realtionship
	 *
	 * @param reporter reporter for messages
	 */
	public void createAuxiliarySqlTables(ISimpleServerMessageReporter reporter) {
		// Creates the aux table of each M:N relationship stored on a column.
		runForAllMNRelationships(RdmMNRelationship::createMNAuxTable);
	}

	/**
	 * Add unique key definition to object model.
	 * <p>
	 * There can be only one primary key, which is recorded also in validation columns.
	 *
	 * @param keyColumnNames column names of unique key
	 * @param keyName unique key name
	 * @param primary primary unique key?
	 */
	public void addUniqueKey(List<String> keyColumnNames, String keyName, boolean primary) {
		// Names must exist; the assert checks that only when assertions are enabled. Adding
		// another primary key replaces the earlier one, while both stay in uniqueKeys. Keys added
		// after initAfterAllTablesHaveColumns are not initialised by it.
		final List<RdmColumn> keyColumns = new ArrayList<>();
		for (final String keyColumnName : keyColumnNames) {
			final RdmColumn keyColumn = getColumn(keyColumnName);
			assert keyColumn != null;
			keyColumns.add(keyColumn);
		}
		final RdmUniqueKey key = new RdmUniqueKey(keyColumns, keyName, physicalTable);
		uniqueKeys.add(key);
		if (primary) {
			primaryKey = key;
		}
	}

	public RdmUniqueKey getPrimaryKey() {
		return primaryKey;
	}

	/**
	 * True when any unique key, primary key included, contains the column.
	 */
	private boolean existsInKey(RdmColumn column) {
		for (final RdmUniqueKey key : uniqueKeys) {
			if (key.containsColumn(column)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Read-only view of the list, so callers cannot change it.
	 */
	public List<Rdm1NRelationship> getSelfRelationships() {
		return Collections.unmodifiableList(selfRelationships);
	}

	/**
	 * Stores validation messages of one type and name for a row, with the fixed flags false and
	 * true.
	 */
	public void setValidations(IRdmTransaction tran, Long id, String type, String name, String messages) {
		tableSpi.setValidations(tran, id, type, name, messages, false, true);
	}

	/**
	 * Pages invalid rows on the scheduler together with their validation messages; total receives
	 * the count of invalid ids.
	 */
	public List<RdmValidationResultContainer> getValidationProblems(int offset, int count, long[] total,
	                                                                final RdmSecurityFilter securityFilter,
	                                                                final RdmSession session) {
		return scheduler.runSynchronously(monitor -> getValidationProblemsInternal(offset, count, total,
				securityFilter, session), session, "Get validation problems for '"
				+ getLabel() + "'.");
	}

	/**
	 * Runs two queries: a page of invalid gpks, then every validation string of those gpks through
	 * an or of equalities, grouped per gpk. An empty page returns an empty list without the second
	 * query.
	 */
	private List<RdmValidationResultContainer> getValidationProblemsInternal(int offset, int count, long[] total,
	                                                                         final RdmSecurityFilter securityFilter,
	                                                                         final RdmSession session) {
		IRdmTransaction tran = null;
		try {
			tran = getPersistenceLayer().createTransaction();
			final IRdmSelect selectIds = createValidationProblemsIdsSelect(offset, count, securityFilter, session, tran);
			List<Long> ids = new ArrayList<Long>();

			for (final IRdmRow r : selectIds.select(total, new RdmNullMonitoring())) {
				ids.add(getGpk(r));
			}

			if (ids.size() == 0) {
				return new ArrayList<>();
			}
			final IRdmSelect selectValidations = tran.createSelect(createGetValidationProblems(ids, tran), new IRdmTableNaturalColumn[]
							{
									physicalTable.getValidationTable().getPrimaryKeyColumn(),
									physicalTable.getValidationTable().getValidationResultColumn()
							},
					null);
			final RdmFilterDefinition filter = selectValidations.createFilter();
			final RdmFilterDefinition.IRdmMultiOperator inCond = filter.createMultiOperator("or");

			for (final Long id : ids) {
				inCond.addExpression(filter.createBinaryOperator("=",
						filter.createColumnExpression(physicalTable.getValidationTable().getPrimaryKeyColumn()),
						filter.createLiteralExpression(id, physicalTable.getValidationTable().getPrimaryKeyColumn().getType())));
			}
			filter.setRootExpression(inCond);
			final MultiHashMap<Long, String> id2validationStrings = new MultiHashMap<>();
			for (final IRdmRow r : selectValidations.select()) {
				final String validationResultColumnValue = getValidationResultColumnValue(r);
				id2validationStrings.put(getGpk(r), validationResultColumnValue);
			}

			final List<RdmValidationResultContainer> validations = new ArrayList<>();
			for (final Long id : id2validationStrings.keySet()) {
				final List<String> validationStrings = id2validationStrings.get(id);
				final RdmValidationResultContainer c = new RdmValidationResultContainer(RdmValidationResultBean.deserialize(id, validationStrings
						.toArray(new String[0])), id);
				validations.add(c);
			}
			return validations;
		} finally {
			if (tran != null) {
				tran.finish();
			}
		}

	}

	/**
	 * With row-restricting security, the ids come from the edit view where VALID equals INVALID
	 * and the security filter holds, with the locked-row condition. Otherwise they are the
	 * distinct gpks of the validation table. Both selects are ordered by the validation table's
	 * primary key column.
	 */
	private IRdmSelect createValidationProblemsIdsSelect(int offset, int count, final RdmSecurityFilter securityFilter, final RdmSession session, IRdmTransaction tran) {

		IRdmSelect selectIds;
		RdmFilterDefinition filter;
		if (securityFilter.restrictsRows()) {
			selectIds = tableSpi.createFindRowsSelect(false, true, tran, null, null);
			filter = selectIds.createFilter(offset, count);
			final IRdmTableNaturalColumn validationColumn = selectIds.getGeneratedColumn(IRdmSelect.RdmGeneratedColumnNames.VALID);
			final RdmFilterDefinition.IRdmMultiOperator andOp = filter.createMultiOperator("and");
			andOp.addExpression(filter.createBinaryOperator("=", filter.createColumnExpression(validationColumn),
					filter.createLiteralExpression(Integer.valueOf(IRdmTableSpi.INVALID), validationColumn.getType())));// EQUALS

			//apply security to database
			RdmTableFilter.securityFilter(getDataColumnProvider(), filter, securityFilter, session, true, andOp, this);
			filter.setRootExpression(andOp);
		} else {
			final IRdmSqlBuilder b = tran.createSqlBuilder(physicalTable.getValidationTable());
			selectIds = tran.createSelect(
					b.at("select distinct $pk$ as $pk$ from $validationTable$"),
					new IRdmTableNaturalColumn[]
							{
									physicalTable.getValidationTable().getPrimaryKeyColumn()
							},
					null);

			filter = selectIds.createFilter(offset, count);
		}

		filter.addColumnOrderBy(physicalTable.getValidationTable().getPrimaryKeyColumn(), true);
		return selectIds;
	}

	/**
	 * True when at least one id would be listed by getValidationProblems for this filter.
	 */
	public boolean hasValidationProblems(final RdmSecurityFilter securityFilter, final RdmSession session) {
		IRdmTransaction tran = null;
		try {
			tran = getPersistenceLayer().createTransaction();
			final IRdmSelect selectIds = createValidationProblemsIdsSelect(0,-1, securityFilter, session, tran);
			return selectIds.count() > 0;
		} finally {
			if (tran != null) {
				tran.finish();
			}
		}
	}

	/**
	 * select gpk, validation result from the validation table; the caller adds the id filter.
	 */
	private IRdmSqlBuilder createGetValidationProblems(List<Long> ids, IRdmTransaction tran) {
		final IRdmSqlBuilder b = tran.createSqlBuilder();
		b.append("select ").append(physicalTable.getGpkColumn()).append(",")
				.append(physicalTable.getValidationTable().getValidationResultColumn()).append(" from ")
				.append(physicalTable.getValidationTable());
		return b;
	}

	/**
	 * Commits after full revalidation. An error while finishing is rethrown only when a commit was
	 * tried, so a failure during validation is not hidden behind a rollback error.
	 */
	public void validateEditedData() {
		boolean commit = false;
		final IRdmTransaction tran = getPersistenceLayer().createTransaction();
		try {
			validateEditedData(tran);
			commit = true;
		} finally {
			if (tran != null) {
				try {
					tran.finish(commit);
				} catch (final Throwable t) {
					if (commit) {
						throw new RdmSqlException(t);
					}
				}
			}
		}
	}

	/**
	 * Clears all stored validations, then recomputes business-date, unique-key, parent and child,
	 * M:N, related and row validations for every edited row.
	 */
	private void validateEditedData(IRdmTransaction tran) {
		clearValidationsByGpks(tran, null, null, null).execute();
		tableValidator.validateAllRowsBusinessDatesAndStore(tran, false);
		tableValidator.validateAllEditedUniqueKeysAndStore(tran);
		tableValidator.validateAllChildrenOfAllParentRowsAndStore(tran);
		tableValidator.validateThisAsChildAndStore(tran, null);
		tableValidator.validateChildrenForParentRowsMNRowsAndStore(tran,
				null, null, null);
		tableValidator.validateChildrenMNRowsAndStore(tran, null, null, null);
		tableValidator.runRelateValidationsAndStore(null, null, tran, RdmRowSelectionInfo.RdmViewMode.EDIT, RdmWorkflowEditActionTypeConfig.ALL);
		validateAllRowsAndStore(tran, null);
	}

	/**
	 * Counts history rows whose hcn is greater than their to-hcn. Any such row returns the
	 * message; none returns null.
	 */
	public String validateHistoryData(IRdmTransaction tran) {
		final IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider variablesProvider = new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider(new Object[]{"", physicalTable.getHistoryTable()});
		final IRdmStatements.IRdmSqlSelectBuilder b = tran.createSqlSelectBuilder(variablesProvider);
		final IRdmTableNaturalColumn countColumn = b.registerColumn(b.generateNonExistingColumns(new Object[]{"c", RdmColumnType.LONG_INTEGER})[0]);
		b.at("select count(*) as $c$ from $historyTable$ h where $historyConfirmNumberColumn$ > $toHistoryConfirmNumberColumn$");
		variablesProvider.add("c", countColumn);

		if (((IRdmRow)tran.createSelect(b).select().get(0)).getLong(countColumn) > 0) {
			return "Some rows in history table has \"to history confirm number column\" value greater than "
					+ "\"history confirm number\". Run patch.";
		} else {
			return null;
		}

	}

	/**
	 * Checks the referential integrity of the confirmed changes across tables, then validates the
	 * confirmed rows in ch. Both results are collected into one container keyed by table name.
	 */
	public RdmValidationResultTablesRowsContainer validatePublishedRows(IRdmTransaction tran, RdmConfirmChanges ch,
																		final IRdmValidationContext validationContext) {

		final RdmValidationResultTablesRowsContainer validateResults = new RdmValidationResultTablesRowsContainer();
		tableValidator.validateConfirmedReferentialIntegrity(tran, ch, validateResults, validationContext);
		final RdmValidationResultRowsContainer thisTableResults = validateResults.getRowsValidations(getName());
		validateAllRows(tran, thisTableResults, true, RdmRowSelectionInfo.RdmViewMode.CONFIRMED, validationContext, ch);
		return validateResults;
	}

	/**
	 * Streams edit-view rows, limited to idsTable when one is given, through a batch that
	 * validates and stores results. Old validations are deleted per row only when idsTable is
	 * given; the full run in validateEditedData clears them all beforehand.
	 */
	private void validateAllRowsAndStore(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle idsTable) {
		// Load all rows, confirmed only or edited only? What about edit/del dependent confirmed rows?
		final IRdmSelect select = tableSpi.createFindRowsSelect(false, true, tran, idsTable);
		IRdmSelect.IRdmResultSet res = null;
		try {
			res = select.selectBig();

			final RdmBatch<IRdmRowValidator.RdmRowData<IRdmNaturalColumnsValuesProvider>> batch = createValidationStoringBatch(tran,
					idsTable != null);

			IRdmRow r;
			while ((r = res.next()) != null) {
				final Long id = getGpk(r);
				batch.add(new IRdmRowValidator.RdmRowData<IRdmNaturalColumnsValuesProvider>(id, new RdmNaturalColumnsValuesContainer(r.getValues())));
			}
			// finish is called after the loop to process the rows the batch still holds.
			batch.finish();

		} finally {
			if (res != null) {
				res.close();
			}
		}
	}

	/**
	 * Like validateAllRowsAndStore, but the results go into thisTableResults instead of being
	 * stored. With changes, only their ids are read.
	 */
	private void validateAllRows(IRdmTransaction tran,
	                             RdmValidationResultRowsContainer thisTableResults,
	                             boolean confirmedOnly, RdmRowSelectionInfo.RdmViewMode mode,
	                             final IRdmValidationContext validationContext,
	                             RdmConfirmChanges changes) {
		// Load all rows, confirmed only of edited
		final IRdmSelect select = tableSpi.createFindRowsSelect(confirmedOnly, true, tran, null, changes != null ? changes.getIdsTable() : null);
		IRdmSelect.IRdmResultSet res = null;
		try {
			res = select.selectBig();
			final RdmBatch<IRdmRowValidator.RdmRowData<IRdmNaturalColumnsValuesProvider>> batch = createValidationBatch(tran, thisTableResults, mode);
			IRdmRow r;
			while ((r = res.next()) != null) {
				final Long id = getGpk(r);
				batch.add(new IRdmRowValidator.RdmRowData<IRdmNaturalColumnsValuesProvider>(id, new RdmNaturalColumnsValuesContainer(r
						.getValues())));
			}

			batch.finish();
		} finally {
			if (res != null) {
				res.close();
			}
		}
	}

	/**
	 * Batch whose flush validates the rows in one validator session for mode and merges each
	 * result into thisTableResults.
	 */
	private RdmBatch<IRdmRowValidator.RdmRowData<IRdmNaturalColumnsValuesProvider>> createValidationBatch(IRdmTransaction tran,
	                                                                                     final RdmValidationResultRowsContainer thisTableResults, RdmRowSelectionInfo.RdmViewMode mode) {
		final RdmTableValidator.RdmRowBatchSession session = tableValidator.createValidatorBatchSession(tran, mode);
		return new RdmBatch<IRdmRowValidator.RdmRowData<IRdmNaturalColumnsValuesProvider>>(items -> {
			for (final IRdmRowValidator.RdmRowData<RdmValidationResultContainer> validateContainerResult : session
					.validateRowBatch(items)) {
				thisTableResults.merge(validateContainerResult.getData());
			}
		});
	}

	@Override
	public String toString() {
		return getName();
	}

	/**
	 * One email call per confirmed change, with its gpk, its change kind and the hcn of the
	 * publication.
	 */
	public void sendPublishEmails(RdmConfirmChanges ch, IRdmTableRowHistoryChangesProvider changesProvider,
								  IRdmWorkflowAllTablesSession workflowSession,
								  final RdmSession userSession,
								  Long hcn) throws RdmException {
		for (final RdmConfirmChanges.RdmConfirmChange c : ch.getChanges()) {
			workflowSession.sendPublishEmails(getName(), c.getGpk(), c.getState(), changesProvider, userSession, hcn);
		}
	}

    /**
     * First row of the SPI's max-hcn select; null when the column is null.
     */
    public Long getMaxHcn(IRdmTransaction tran) {
        IRdmSelect maxSelect = tableSpi.createMaxHcnSelect(tran);
        List<IRdmRow> select = maxSelect.select();
        return select.get(0).getLong(physicalTable.getHistoryTable().getHistoryConfirmNumberColumn());
    }

    /**
     * Finds the history version of one gpk at exactly that hcn. Only the first match is used; no
     * match gives empty changes with no username.
     */
    public RdmChanges getChangesInRowAtHcn(Long id, Long hcn, RdmSecurityFilter allowedColumnNames) {
        IRdmSelect select = tableSpi.createFindChangesSelect(null);
        RdmFilterDefinition filter = select.createFilter();
        RdmFilterDefinition.IRdmMultiOperator andOp = filter.createMultiOperator("and");
        andOp.addExpression(filter.createBinaryOperator("=",
                filter.createColumnExpression(physicalTable.getHistoryTable().getHistoryConfirmNumberColumn()),
                filter.createLiteralExpression(hcn, physicalTable.getHistoryTable().getHistoryConfirmNumberColumn().getType())));
        andOp.addExpression(filter.createBinaryOperator("=",
                filter.createColumnExpression(physicalTable.getHistoryTable().getPrimaryKeyColumn()),
                filter.createLiteralExpression(id, physicalTable.getHistoryTable().getPrimaryKeyColumn().getType())));
        filter.setRootExpression(andOp);
        List<IRdmRow> rows = select.select();
        RdmChanges changes = new RdmChanges();
        if (rows.size() > 0) {
            IRdmRow r = rows.get(0);
            changes.setUsername(getUsernameFromRow(r));
            for (RdmColumn c : getAllowedColumns(allowedColumnNames)) {
                changes.addChange(c.createField(r, true, null));
            }
        }
        return changes;
    }

    @Override
    public RdmEntityType getEntityType() {
        return RdmEntityType.TABLE;
    }

    public RdmPhysicalDescriptionsForEntity.RdmPhysicalEditTableForEntity getEditTable() {
        return physicalTable.getEditTable();
    }

    public RdmPhysicalDescriptionsForEntity.RdmPhysicalHistoryTableForEntity getHistoryTable() {
        return physicalTable.getHistoryTable();
    }

    @Override
    public boolean isShowInAllEntities() {
        return isShowInAllTables;
    }

    public IRdmTableNaturalColumn getGeneratedPrimaryKey() {
        return physicalTable.getGpkColumn();
    }

    public IRdmTableNaturalColumn getGeneratedGroupPkName() {
        return physicalTable.getGgidColumn();
    }

    /**
     * Sets the inputs and the import input. Several methods loop over inputTables afterwards, so
     * this must run before them.
     */
    public void addInputTables(List<RdmTableInput> inputTables, RdmTableInput importInputTable) {
        this.inputTables = inputTables;
        this.importTableInput = importInputTable;
    }

    public RdmTableInput getInputTable(String name) {
        return getInputTable(name, false);
    }

    /**
     * With includeImport, the import input is checked first. Matching uses nameEquals; no match
     * gives null.
     */
    public RdmTableInput getInputTable(String name, boolean includeImport) {
        if (includeImport && importTableInput.nameEquals(name)) return importTableInput;
        for (RdmTableInput inputTable : inputTables) {
            if (inputTable.nameEquals(name)) return inputTable;
        }
        return null;
    }


    /**
     * Method which syncs whole table with specific data writer
     */
    public Long writeData(IRdmTableDataWriter writer, IRdmTransaction tran, RdmSession session, IRdmSecurityFilterProvider securityFilterProvider,
            String inputName, Date atDate, Date incDate, Long incHcn, RdmInfiniteDate businessDate) throws RdmException {
        // Exports with the writer's format and tracks the highest hcn written, starting from
        // incHcn, so the caller can pass it back as the next increment. Example: incHcn 10 and
        // rows with hcn 12 and 11 return 12; no rows return 10.
        Long[] maxHcnOut = new Long[1];
        maxHcnOut[0] = incHcn;

        synchronizeExport(tran, writer, securityFilterProvider.getSecurityFilter(this), session,
                inputName, atDate, (row) -> {
                    Long hcn = row.getLong(physicalTable.getHistoryTable().getHistoryConfirmNumberColumn());
                    if (hcn != null) {
                        if (maxHcnOut[0] == null || maxHcnOut[0].compareTo(hcn) < 0) {
                            maxHcnOut[0] = hcn;
                        }
                    }
                }, incDate, incHcn, false, false, createFilter(null), businessDate, writer.getFormat());

        return maxHcnOut[0];
    }


    @Override
    public RdmOperationChangingTablesResult assignToUser(RdmBulkOperationSelector selector, RdmSession session) throws RdmException {
        // Under the table lock, sets the username of the selected edited rows to the session user
        // in one update. The ids are edited rows of any user.
        return lockManager.run(() -> {
            RdmOperationsScheduler.RdmOperationHandler<RdmOperationChangingTablesResult> operation = scheduler.registerOperation((handler) ->
                            getPersistenceLayer().createTransaction().run((tran) -> {
                                handler.getResult().addEntity(this);
                                IRdmAuxiliaryGpksTableHandle idsTable = fillIdsIntoAuxTable(selector, tran, session, false, null, true, false);

                                IRdmExecute execute = tran.createExecute(
                                        tran.createSqlBuilder(new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider("",
                                                physicalTable.getEditTable(), "ids", idsTable,
                                                "idsColumn", idsTable.getGpkColumn()))
                                                .at("update $editTable$ set $usernameColumn$ = ? where $pk$ in (select $idsColumn$ from $ids$)"));
                                execute.setValue(1, session.getUsername(), physicalTable.getUsernameColumn().getType());

                                execute.execute();
                                return null;
                            }), session, "Assign to user on '" + this.getLabel() + "'.", new RdmOperationChangingTablesResult());

            operation.runAndWait();
            return operation.getResultOrThrowException();
        });
    }

    /**
     * Streams the rows' workflow data and asks a row session to move each row to waiting for
     * confirm. It writes the statements, expiry and state back row by row. RdmException from the
     * workflow is wrapped as RdmSqlException to leave the row processor.
     */
    public void moveToWaitingForConfirm(IRdmTableRowChangesProvider changesProvider, RdmSession session,
                                 IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle idsTable, Date now, IRdmWorkflowAllTablesSession allWorkflowSession, IRdmProgressMonitor monitoring) {
        IRdmProgressMonitor subMonitoring = monitoring.createSubProgress("Move to publish '" + this.getLabel() + "'.");
        IRdmSelect select = tableSpi.createWorkflowStatesSelect(tran, idsTable);
        IRdmTableNaturalColumn editStateColumn = select.getGeneratedColumn(IRdmSelect.RdmGeneratedColumnNames.EDIT_STATE);
        IRdmSqlBuilder b = tran.createSqlBuilder(physicalTable.getEditTable());
        IRdmPreparedExecute stmt = tran.createPreparedExecute(
                b.at("update $editTable$ set $statementsColumn$ = ?, $expiryDateColumn$ = ?, $workflowStateColumn$ = ? where $pk$ = ?"),
                1000);
        try {
            select.selectBig((IRdmSelect.IRdmSelectRowProcessor) (r) -> {
                IRdmWorkflowSession workflowSession = null;

                Long id = physicalTable.getGpk(r);
                StateMessenger state = getState(r, editStateColumn);
                workflowSession = allWorkflowSession.createSession(getName(), state.statementsString, state.rowStatus, id, session, now, state.expiryDate);

                RdmWorkflowStateMessenger moveToWaitingForConfirm;
                try {
                    moveToWaitingForConfirm = workflowSession.moveToWaitingForConfirm(new RdmEntity.RdmRowRowStateProvider(state.getCol2Values(), state.getUsername()), changesProvider, session);
                } catch (RdmException e) {
                    throw new RdmSqlException(e);
                }

                // Parameters are statements, expiry date, state name and gpk, in that order.
                stmt.setValue(1, moveToWaitingForConfirm.getSerializedState(), physicalTable.getEditTable().getStatementsColumn().getType());
                stmt.setValue(2, moveToWaitingForConfirm.getExpiryDate(), physicalTable.getExpiryDateColumn().getType());
                stmt.setValue(3, moveToWaitingForConfirm.getStateName(), physicalTable.getWorkflowStateColumn().getType());
                stmt.setValue(4, id, physicalTable.getGpkColumn().getType());
                stmt.execute();

                subMonitoring.inc();
                return true;
            });
        } finally {
            // The statement is finished before the progress is closed, and both happen even on
            // failure.
            try {
                stmt.finish();
            } finally {
                subMonitoring.done();
            }
        }
    }

    public void moveWorkflowExpiredRows(IRdmTransaction tran, Date now, RdmSession session, IRdmTableRowChangesProvider changesProvider) throws RdmException {
        // Tables whose workflow cannot expire return before taking the lock.
        if (!workflowEngine.canExpire(getName())) return; //return ASAP

        // Moves rows whose expiry date is at or before now to their next workflow state, all in
        // one GENERIC session.
        lockManager.run(() -> {
            IRdmSelect.IRdmResultSet rs = null;
            // One all-tables session for all expired rows, so their emails are aggregated.
            IRdmWorkflowAllTablesSession wfSession = workflowEngine.createSession(IRdmWorkflowAllTablesEngine.RdmWorkflowActionType.GENERIC);

            try {
                IRdmSelect select = tableSpi.createMoveExpiredRowsSelect(tran);
                RdmFilterDefinition filter = select.createFilter();
                RdmFilterDefinition.IRdmFilterExpression expLesser = filter.createBinaryOperator("<=",
                        filter.createColumnExpression(physicalTable.getExpiryDateColumn()),
                        filter.createLiteralExpression(now, physicalTable.getExpiryDateColumn().getType()));
                filter.setRootExpression(expLesser);

                rs = select.selectBig();

                IRdmRow row;
                while ((row = (IRdmRow) rs.next()) != null) {
                    IRdmRow fr = row;
                    StateMessenger state = getState(row);
                    Long id = getGpk(row);
                    Long gid = getGgid(row);


                    IRdmWorkflowSession rowSession = wfSession.createSession(getName(), state.statementsString, state.rowStatus, id, session, now, state.getExpiryDate());

                    // The provider rebuilds the row's values only when the workflow asks for them;
                    // hidden values are not read.
                    RdmWorkflowStateMessenger workflowState = rowSession.moveToNextState(new IRdmTableRowStateProvider() {

                        @Override
                        public IRdmTableRowStateProvider.IRdmRowState getState() {
                            RdmRow r = new RdmRow(id, gid, RdmRowEditState.UNCHANGED, getUsernameFromRow(fr));
                            initFields(r, fr, false, null, null, null);

                            final RdmNaturalColumnsValuesContainer col2Values = new RdmNaturalColumnsValuesContainer();
                            for (RdmField f : r.getAllFields()) {
                                f.fillValues(col2Values);
                            }
                            return () -> col2Values;
                        }

                        @Override
                        public String getUsername() {
                            return getUsernameFromRow(fr) != null ? getUsernameFromRow(fr).toString() : null;
                        }
                    }, changesProvider, session);
                    updateRowWorkflowState(tran, id, workflowState);
                }

            } finally {
                try {
                    if (rs != null) {
                        rs.close();
                    }
                } finally {
                    wfSession.finish(true);
                }
            }
            return null;
        });
    }

    @Override
    public RdmUsersGroupConfig getAdditionalOwners() {
        return additionalOwners;
    }

    /**
     * Loads the data into the import input, then groups it against the per-user representants
     * table without creating representants, with inputs edited true. The grouping message, if any,
     * is appended as an error.
     */
    public RdmTablesImportResult.RdmTableImportResult importIntoInputTable(RdmStepCommunicationReader.RdmStepCommunicationIterator it, RdmSecurityFilter securityFilter,
                                              RdmSession session, IRdmTransaction tran, IRdmProgressMonitor monitoring) throws IOException, RdmException {
        // A null iterator yields an error result without touching the database.
        if (it == null) {
            return new RdmTablesImportResult.RdmTableImportResult("Dump file damaged.", this.getName());
        }

        IRdmProgressMonitor subMonitoring = monitoring.createSubProgress("Import data to '" + this.getLabel() + "'.");
        subMonitoring.start(3);
        try {
            deleteRepresentantsInternal(null, tran, physicalTable.getUserRepresentantsTable(), session);
            subMonitoring.inc();

            RdmDefaultColumnValues defaultValues = createDefaultValues(null, session, securityFilter);

            RdmTablesImportResult.RdmTableImportResult importData = getInputImportTable().importData(it, session, securityFilter, getBestUniqueKey(securityFilter), tableSpi, tran,
                    subMonitoring.createSubProgress("Import data into import table."), defaultValues);
            subMonitoring.inc();

            Collection<RdmTableInput> selectedInputTables = Collections.singletonList(importTableInput);

            importData.appendError(groupInputsInternal(session, securityFilter, false, selectedInputTables, false, true, null, tran, null, physicalTable.getUserRepresentantsTable()));
            subMonitoring.inc();

            return importData;
        } finally {
            subMonitoring.done();
        }
    }

    /**
     * Returns the primary key, else the first unique key in insertion order, else null. The
     * security filter does not affect the choice.
     */
    private RdmUniqueKey getBestUniqueKey(RdmSecurityFilter securityFilter) {
        if (primaryKey != null) {
            return primaryKey;

        } else {
            for (RdmUniqueKey uk : uniqueKeys) {
                return uk;
            }
        }
        return null;
    }

    private RdmTableInput getInputImportTable() {
        return importTableInput;
    }

    /**
     * Allowed table columns, each with its mapped input columns, followed by the unmapped columns
     * of the inputs that si selects by name or by system.
     */
    public List<RdmInputMainColumn> getInputMainColumns(RdmSecurityFilter securityFilter, RdmRowSelectionInfo si, RdmManager dataManager) {
        List<RdmInputMainColumn> inputMainColumns = new ArrayList<>();
        for (IRdmColumn column : columns) {
            if (securityFilter.contains(column.getName())) {
                inputMainColumns.add(new RdmInputMainColumn(column, getInputColumns(column)));
            }
        }

        for (RdmTableInput it : inputTables) {
            RdmSystem itSystem = dataManager.getSystemForInputTable(it);
            if (si.containsInput(it) || si.containsSystem(itSystem.getName())) {
                for (RdmInputColumn ic : it.getInputColumns(false)) {
                    if (ic.getMappedColumn() == null) {
                        inputMainColumns.add(new RdmInputMainColumn(ic));
                    }
                }
            }
        }
        return inputMainColumns;
    }

    /**
     * The import input's mapped column comes first and is added even when null; other inputs add
     * theirs only when mapped.
     */
    private List<RdmInputColumn> getInputColumns(IRdmColumn column) {
        List<RdmInputColumn> inputColumns = new ArrayList<>();
        inputColumns.add(importTableInput.getMappedColumn(column.asNaturalColumn()));
        for (RdmTableInput it : inputTables) {
            RdmInputColumn mappedColumn = it.getMappedColumn(column.asNaturalColumn());
            if (mappedColumn != null) {
                inputColumns.add(mappedColumn);
            }
        }
        return inputColumns;
    }

    /**
     * Selects the representant ids allowed for merge, limited by idsTable and by the restrictive
     * security conditions, and copies them into a new aux table. The last SPI argument is true
     * unless the confirm strategy skips publishing.
     */
    private IRdmAuxiliaryGpksTableHandle getIdsForMerge(IRdmTransaction tran, RdmSecurityFilter securityFilter,
                                                        RdmSession session, IRdmTableSpi tableSpi,
                                                        IRdmProgressMonitor monitoring, IRdmAuxiliaryGpksTableHandle idsTable,
                                                        RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable) {
        try {
            monitoring.start(2);
            IRdmAuxiliaryGpksTableHandle idsInputTable = getIdsAuxTablesPool().getTable(tran);

            IRdmSelect select = tableSpi.createIdsForMergeSelect(tran, idsTable, representantsTable, session, !confirmStrategy.omitMoveToPublish());

            RdmFilterDefinition persFilter = select.createFilter();
            RdmFilterDefinition.IRdmMultiOperator andOp = persFilter.createMultiOperator("and");
            if (securityFilter != null) {
                RdmFilterDefinition.IRdmFilterExpression restrictiveConditionsFilter = securityFilter.createRestrictiveConditions(persFilter);
                if (restrictiveConditionsFilter != null) {
                    andOp.addExpression(restrictiveConditionsFilter);
                }
            }
            persFilter.setRootExpression(andOp);
            monitoring.inc();

            select.insertIntoTable(idsInputTable.getPhysicalTable(),
                    new IRdmTableNaturalColumn[]{physicalTable.getGpkColumn(), physicalTable.getGgidColumn()},
                    new IRdmTableNaturalColumn[]{idsInputTable.getGpkColumn(), idsInputTable.getGgidColumn()},
                    false,
                    Optional.empty());

            return idsInputTable;
        } finally {
            monitoring.done();
        }
    }

    /**
     * Counts gpk values in idsTable that join to more than one published row, so an id listed
     * twice or matching twice is reported. A non-zero count returns a message; zero returns null.
     */
    private RdmMessageTO checkPrimaryKeyUniqueness(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle idsTable) {
        IRdmTableNaturalColumn countColumn = getPersistenceLayer().generateNonExistingColumns(IRdmTableNaturalColumn.EMPTY_ARRAY, "c", RdmColumnType.LONG_INTEGER)[0];
        IRdmSqlBuilder b = tran.createSqlBuilder(new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider("",
                physicalTable.getTable(), "idsTable", idsTable,
                "idsColumn", idsTable.getGpkColumn(),
                "countColumn", countColumn));

        IRdmSelect select = tran.createSelect(b.at("select count(*) as $countColumn$ from "
                + "(select 1 as a from $idsTable$ ids inner join $table$ i on i.$pk$ = ids.$idsColumn$ group by ids.$idsColumn$ having count(*) > 1) a"),
                new IRdmTableNaturalColumn[]{countColumn}, null);

        Long duplicitiesCount = select.select().get(0).getLong(countColumn);
        if (duplicitiesCount > 0) {
            return serverMessages.tableDuplicatesGroupedWithInputTable(duplicitiesCount, getName());
        }
        return null;
    }
    
    /**
     * Merges representants into the data of this table.
     */
    public RdmMergeIntoImportResult mergeFromRepresentants(IRdmTransaction tran, IRdmProgressMonitor monitoring, RdmSession session, RdmSecurityFilter securityFilter, String[] unmergedColumnNames,
            Date businessDate, boolean userImport) {
        // Merges changed, deleted and new states without publishing and without an id output, then
        // validates.
        mergeFromRepresentantsInternal(session, securityFilter, unmergedColumnNames, monitoring, tran, false,
                new RdmEditedState[]{RdmEditedState.CHANGED, RdmEditedState.DELETED, RdmEditedState.NEW}, businessDate, null,
                getRepresentantsTable(userImport), true);
        return new RdmMergeIntoImportResult();
    }

    /**
     * Merges representants into the data of this table as a scheduled operation.
     */
    public RdmMergeIntoImportResult mergeFromRepresentants(RdmSession session, RdmSecurityFilter securityFilter,
            String[] unmergedColumnNames, Date businessDate, boolean userImport) {
        // Scheduled and locked merge in a transaction of its own, committed only when the merge
        // returns.
        RdmOperationsScheduler.RdmOperationHandler<RdmMergeIntoImportResult> operation = scheduler.registerOperation((handler) -> lockManager.run(() -> {
            handler.getResult().addEntity(this);
            boolean commit = false;
            IRdmTransaction tran = null;
            try {
                tran = getPersistenceLayer().createTransaction();
                mergeFromRepresentantsInternal(session, securityFilter, unmergedColumnNames, handler.getMonitoring(),
                        tran, false, new RdmEditedState[]{RdmEditedState.CHANGED, RdmEditedState.DELETED,
                                RdmEditedState.NEW}, businessDate, null, getRepresentantsTable(userImport), true);
                RdmMergeIntoImportResult result = new RdmMergeIntoImportResult();
                handler.registerResult(result);
                commit = true;
                return result;
            } finally {
                tran.finish(commit);
            }
        }), session, "Merge representants into data of " + getLabel() + ".", new RdmMergeIntoImportResult());
        operation.runAndWait();

        return operation.getResultOrThrowException();
    }

    /**
     * Generated columns get their generator. Other columns with a non-null default get the value,
     * whose last flag is set when the user may not see the column and it is part of a unique key.
     * With business dates and a date, from gets that date and to gets infinity.
     */
    private RdmDefaultColumnValues createDefaultValues(Date businessDate, RdmSession session, RdmSecurityFilter securityFilter) {
        RdmDefaultColumnValues defaultValues = new RdmDefaultColumnValues();
        IRdmDefaultValueContext defaultValueContext = new RdmSessionDefaultValueContext(session);
        for (RdmColumn c : columns) {
            Object defaultValue = c.getDefaultValue(defaultValueContext);
            if (c.hasGeneratedValue()) {
                defaultValues.addGenerator(c.asNaturalColumn(), c);
            } else if (defaultValue != null) {
                defaultValues.addValue(c.asNaturalColumn(), defaultValue,
                        true,
                        !securityFilter.contains(c.getName()) &&
                                existsInKey(c));
            }
        }
        if (businessDates != null && businessDate != null) {
            defaultValues.addValue(businessDates.getFromColumn().asNaturalColumn(), businessDate, false, false);
            defaultValues.addValue(businessDates.getToColumn().asNaturalColumn(), businessDates.getToInfinity(), false, false);
        }
        return defaultValues;
    }

    /**
     * Merge steps: collect ids of current rows selected with the current-user flag; collect the
     * representant ids allowed for merge; run a duplicate check that throws; run the merge
     * statement; fix foreign keys through parent and child 1:N relationships and M:N
     * relationships; refresh the M:N aux tables, child ones included; and optionally revalidate
     * this table and its M:N child tables.
     */
    private void mergeFromRepresentantsInternal(RdmSession session, RdmSecurityFilter securityFilter, String[] unmergedColumnNames,
            IRdmProgressMonitor monitoring, IRdmTransaction tran, boolean moveToPublish, RdmEditedState[] mergeEditStates,
            Date businessDate, IRdmAuxiliaryGpksTableHandle outImportedIdsTable,
            RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable, boolean validateData) {
        RdmBulkOperationSelector selector = new RdmBulkOperationSelector(createFilter(null), securityFilter, null, this);

        IRdmAuxiliaryGpksTableHandle allowedIdsTable = fillGpksIntoAuxTable(selector, tran, session, false, true);
        IRdmAuxiliaryGpksTableHandle allowedIdsRepresentantsTable = getIdsForMerge(tran, securityFilter, session,
                tableSpi, monitoring.createSubProgress("select ids for merge"), allowedIdsTable, representantsTable);

        RdmMessageTO error = checkPrimaryKeyUniqueness(tran, allowedIdsRepresentantsTable);
        if (error != null) {
            throw new RdmRuntimeException(error);
        }

        // User representants merge from the import input only; other representants merge from
        // every input.
        tableSpi.createMergeFromRepresentantsTable(tran, allowedIdsRepresentantsTable.getGpkColumn(), createAllowedColumns(securityFilter), session,
                (representantsTable instanceof RdmPhysicalDescriptionsForEntity.RdmPhysicalUserRepresentantsTableForEntity)?Collections.singletonList(importTableInput.getPhysicalTable()):getPhysicalInputTables(),
                unmergedColumnNames, moveToPublish, mergeEditStates, createDefaultValues(businessDate, session, securityFilter),
                outImportedIdsTable, representantsTable, allowedIdsRepresentantsTable, securityFilter.getCompiledRestrictiveSqlConditions(null)).execute();
        
        // outImportedIdsTable may be null, as in mergeFromRepresentants.
        parent1NRelationships.updateChildRowsWithoutGeneratedPkRef(tran, outImportedIdsTable, session);
        child1NRelationships.updateChildRowsWithoutGeneratedPkRef(tran, outImportedIdsTable, session);
        
        updateMNChildRowsWithoutGids(tran, session, 
                monitoring.createSubProgress("Updating MN references on '"+getName()+"'"));
        updateMNRowsInChildTablesWithoutGids(tran, session, 
                monitoring.createSubProgress("Updating MN child references for table '"+getName()+"'"));
        
        refreshMNTables(tran, null, true);
        if (validateData) {
            validateEditedData(tran);
            runForAllParentMNRelationships(rel -> { rel.getChildTable().validateEditedData(tran); });
        }
    }
    
    private List<RdmPhysicalDescriptionsForInput> getPhysicalInputTables() {
        List<RdmPhysicalDescriptionsForInput> pit = new ArrayList<>();
        for (RdmTableInput input : inputTables) {
            pit.add(input.getPhysicalTable());
        }
        return pit;
    }
    
    private interface IMNRelationshipRunner {
        void run(RdmMNRelationship rel);
    }

    /**
     * Updates child rows of every relationship in parentMNRelationships, each with its own
     * sub-progress.
     */
    private void updateMNRowsInChildTablesWithoutGids(IRdmTransaction tran, RdmSession session, IRdmProgressMonitor monitoring) {
        try {
            monitoring.start(2);
            runForAllParentMNRelationships(new IMNRelationshipRunner(){
                @Override
                public void run(RdmMNRelationship rel) {
                    rel.updateChildRowsWithoutGids(tran, session, 
                            monitoring.createSubProgress("Update mn rows in child table:'"+rel.getChildTable().getLabel()+"'."));
                }});
            monitoring.inc();
        } finally {
            monitoring.done();
        }
    }
    
    /**
     * Updates rows of each column M:N relationship, each with its own sub-progress.
     */
    private void updateMNChildRowsWithoutGids(IRdmTransaction tran, RdmSession session, IRdmProgressMonitor monitoring) {
        try {
            monitoring.start(2);
            monitoring.inc();
            runForAllMNRelationships(new IMNRelationshipRunner(){
                @Override
                public void run(RdmMNRelationship rel) {
                    rel.updateChildRowsWithoutGids(tran, session,
                            monitoring.createSubProgress("Update mn rows in '"+rel.getChildTable().getLabel()+"'."));
                }});
        } finally {
            monitoring.done();
        }
    }
    
    /**
     * Relationships passed as parentMnRels to initAfterAllTablesHaveColumns.
     */
    private void runForAllParentMNRelationships(IMNRelationshipRunner runner) {
        for (RdmMNRelationship rel : parentMNRelationships) {
            runner.run(rel);
        }
    }
    
    /**
     * One call per column that has an M:N relationship, in column order.
     */
    private void runForAllMNRelationships(IMNRelationshipRunner runner) {
        for (RdmColumn c : columns) {
            if (c.getMnRelationship() != null) {
                runner.run(c.getMnRelationship());
            }
        }
    }

    /**
     * Columns in table order whose names the filter allows.
     */
    private List<RdmColumn> createAllowedColumns(RdmSecurityFilter securityFilter) {
        List<RdmColumn> allowedColumns = new ArrayList<RdmColumn>();
        for (RdmColumn c : columns) {
            if (securityFilter.contains(c.getName())) {
                allowedColumns.add(c);
            }
        }
        return allowedColumns;
    }
    
    @Override
    public String[] getWorkflowStateNames() {
        // State names come from the workflow engine for this table.
        return workflowEngine.getWorkflowStateNames(getName());
    }
    
    @Override
    public String[] getInputNames() {
        List<String> inputNames = new ArrayList<String>();
        for (RdmTableInput it : inputTables) {
            inputNames.add(it.getName());
        }
        return inputNames.toArray(new String[0]);
    }
    
    @Override
    public String[] getTags() {
        // All tag names for this table from the SPI select, in select order.
        IRdmSelect selectTags = tableSpi.createAllTagsSelect(managerSpi);
        selectTags.createDirectSqlFilter();
        List<IRdmRow> rows = selectTags.select();
        String[] tags = new String[rows.size()];
        int i = 0;
        for (IRdmRow r : rows) {
            tags[i] = r.getString(managerSpi.getTagTable().getTagNameColumn());
            i++;
        }
        return tags;
    }

    /**
     * Edits only the columns that are keys of parameters, under the lock and on the scheduler, and
     * commits at the end.
     */
    public void bulkEditRows(final RdmBulkOperationSelector selector, final Map<IRdmColumn, RdmSaveField> parameters, RdmSession session) {
        scheduler.runSynchronously((monitoring) -> {
            return lockManager.run(() -> {
                IRdmTransaction tran = null;
                boolean commit = false;
                try {
                    tran = getPersistenceLayer().createTransaction();
                    List<RdmColumn> editedColumns = new ArrayList<RdmColumn>();
                    for (RdmColumn c : columns) {
                        if (parameters.containsKey(c)) {
                            editedColumns.add(c);
                        }
                    }
                    bulkEditRows(tran, editedColumns.toArray(new RdmColumn[0]), parameters, selector, session, null, null, null);
                    commit = true;
                    return new RdmOperationsScheduler.RdmOperationResult();
                } finally {
                    tran.finish(commit);
                }
            });
        }, session, "Bulk edit rows of '"+getLabel()+"'.");
    }
    
    interface IRdmBulkEditRowsVisitor {
        void visit(IRdmAuxiliaryGpksTableHandle idsTable);
    }
    
    private void bulkEditRows(IRdmTransaction tran, final Map<IRdmColumn, RdmSaveField> parameters, final RdmBulkOperationSelector selector,
            RdmSession session, IRdmProgressMonitor monitoring, IRdmBulkEditRowsVisitor visitor) {
        List<RdmColumn> editedColumns = new ArrayList<RdmColumn>();
        for (RdmColumn c : columns) {
            if (parameters.containsKey(c)) {
                editedColumns.add(c);
            }
        }
        bulkEditRows(tran, editedColumns.toArray(new RdmColumn[0]), parameters, selector, session, null, null, visitor);
    }
    
    /**
     * Dry run: performs the bulk edit, reads the validation summary through the visitor, then
     * finishes with false so nothing is kept.
     */
    public RdmTableValidator.RdmSummaryValidationsResultContainer validateBulkEditRows(final Map<IRdmColumn, RdmSaveField> parameters,
            final RdmBulkOperationSelector selector, RdmSession session) throws RdmException {
        return lockManager.run(() -> {
            final RdmTableValidator.RdmSummaryValidationsResultContainer[] resultContainerOut = new RdmTableValidator.RdmSummaryValidationsResultContainer[]{null};
            
            IRdmTransaction tran = getPersistenceLayer().createTransaction();
            try {
                bulkEditRows(tran, parameters, selector, session, new RdmNullMonitoring(),
                        (idsTable) -> { resultContainerOut[0] = tableValidator.getValidationsSummary(tran, idsTable); } );
                return resultContainerOut[0];
            } finally {
                tran.finish(false);
            }
        });
    }

    /**
     * Bulk edit steps: fill editable ids, build the column values, run the bulk update, refresh
     * the M:N edit tables and record ids in the batch. It then revalidates unique keys, rows,
     * parent and child, M:N and related validations, and finally hands the ids to the visitor. Row
     * validations of the ids are cleared before they are recomputed.
     */
    public void bulkEditRows(IRdmTransaction tran, final RdmColumn[] editedColumns, final Map<IRdmColumn, RdmSaveField> parameters,
            final RdmBulkOperationSelector selector, RdmSession session, RdmEditRowMessenger m, IRdmManagerSpi.IRdmBulkOperationsTableSpiBatch bulkBatch,
            IRdmBulkEditRowsVisitor visitor) {
        if (m != null) {
            m.addAffectedTable(this);
        }
        
        IRdmAuxiliaryGpksTableHandle auxTable = fillEditableIdsIntoAuxTable(selector, tran, session);
        
        Set<RdmColumnValue> columnValues = new HashSet<RdmColumnValue>();
        for (RdmColumn c : editedColumns) {
            c.createColumnValues(parameters, columnValues);
        }
        
        IRdmExecute editExecute = tableSpi.createBulkEditExecute(tran, auxTable, columnValues, session.getUsername());
        editExecute.execute();
        
        refreshMNEditTables(tran, auxTable);

        if (bulkBatch != null) {
            bulkBatch.createInsert(tran, getName(), auxTable).execute();
        }
        tableValidator.validateUniqueKeysAfterChangeAndStore(tran, editedColumns, auxTable);
        clearValidationsByGpks(tran, "row", null, auxTable).execute();
        validateAllRowsAndStore(tran, auxTable);
        tableValidator.validateChildrenOfParentRowsAndStore(tran, auxTable);
        tableValidator.validateThisAsChildAndStore(tran, auxTable);
        tableValidator.validateChildrenForParentRowsMNRowsAndStore(tran, auxTable);
        tableValidator.validateChildrenMNRowsAndStore(tran, auxTable);
        tableValidator.runRelateValidationsAndStore(null, null, tran, RdmRowSelectionInfo.RdmViewMode.EDIT, RdmWorkflowEditActionTypeConfig.ALL);
        
        if (visitor != null) {
            visitor.visit(auxTable);
        }
    }

    public void removeTags(String tag, Set<IRdmEntity.RdmHistoryId> ids) {
        boolean commit = false;
        IRdmTransaction tran = null;
        try {
            tran = getPersistenceLayer().createTransaction();
            // A null or empty tag, or no ids, still commits, with nothing done.
            if (tag != null && !"".equals(tag) && ids.size() > 0) {
                IRdmManagerSpi.IRdmTagTableSpi tagTable = managerSpi.getTagTable();
                IRdmExecute removeExecute = tagTable.createRemoveTagsFromHistoryRows(tran, tag, ids, this.getName());
                removeExecute.execute();
            }
            commit = true;
        } finally {
            if (tran != null) {
                tran.finish(commit);
            }
        }
    }

    @Override 
    public void addTags(String tag, Set<IRdmEntity.RdmHistoryId> historyIds) {
        boolean commit = false;
        IRdmTransaction tran = null;
        try {
            tran = getPersistenceLayer().createTransaction();
            // Removes the tag from all versions of the given gpks first, so afterwards the tag is
            // set only on the listed versions.
            if (tag != null && !"".equals(tag) && historyIds.size() > 0) {
                Set<Long> ids = new HashSet<Long>();
                for (IRdmEntity.RdmHistoryId hId : historyIds) {
                    ids.add(hId.getId());
                }
                managerSpi.getTagTable().removeTagsFromRows(tran, tag, ids, this.getName());

                IRdmManagerSpi.IRdmTagTableSpi tagTable = managerSpi.getTagTable();
                IRdmInsertStmt insertTag = tran.createInsert(tagTable.getName(),
                            new IRdmTableNaturalColumn[]{tagTable.getTableNameColumn(),
                                    tagTable.getTagNameColumn(), tagTable.getPrimaryKeyColumn(),
                                    tagTable.getHistoryConfirmNumberColumn()});
                
                Set<IRdmEntity.RdmHistoryId> sortedIds = new TreeSet<IRdmEntity.RdmHistoryId>(new Comparator<IRdmEntity.RdmHistoryId>() {
                    @Override
                    public int compare(IRdmEntity.RdmHistoryId o1, IRdmEntity.RdmHistoryId o2) {
                        if (o1 == o2) {
                            return 0;
                        }
                        //order by id desc, 
                        int oC = o2.getId().compareTo(o1.getId());
                        if (oC != 0) {
                            return oC;
                        }
                        
                        //hcn desc
                        return o2.getHcn().compareTo(o1.getHcn());
                    }
                });
                sortedIds.addAll(historyIds);
                
                Set<IRdmEntity.RdmHistoryId> onlyOneIdPerHcnIds = new HashSet<IRdmEntity.RdmHistoryId>();
                IRdmEntity.RdmHistoryId prevHistoryId = null;
                for (IRdmEntity.RdmHistoryId historyId : historyIds) {
                    if (prevHistoryId != null && prevHistoryId.getId().equals(historyId.getId())) {
                        continue;
                    }
                    onlyOneIdPerHcnIds.add(historyId);
                    prevHistoryId = historyId;
                }
                
                // Every given history id gets one tag row, in the iteration order of historyIds.
                for (IRdmEntity.RdmHistoryId id : historyIds) {
                    Long hcn = id.getHcn();
                    String tableName = getName();
                    Long hId = id.getId();
                    Map<IRdmTableNaturalColumn, Object> col2values = new HashMap<IRdmTableNaturalColumn, Object>();
                    col2values.put(tagTable.getHistoryConfirmNumberColumn(), hcn);
                    col2values.put(tagTable.getPrimaryKeyColumn(), hId);
                    col2values.put(tagTable.getTableNameColumn(), tableName);
                    col2values.put(tagTable.getTagNameColumn(), tag);
                    insertTag.insert(col2values);
                }
            }
            commit = true;
        } finally {
            if (tran != null) {
                tran.finish(commit);
            }
        }
    }

    /**
     * Groups input row ids by input, the import input included, and ignores unknown input names.
     * Each group is then joined to joinedRowId for the user.
     */
    public void joinInputRows(Long joinedRowId, Set<IRdmEntity.RdmInputId> inputRowsIds, RdmSession session) {
        MultiHashMap<RdmTableInput, Long> idsByInput = new MultiHashMap<RdmTableInput, Long>();
        for (IRdmEntity.RdmInputId id : inputRowsIds) {
            RdmTableInput it = getInputTable(id.getInputName(), true);
            if (it != null) {
                idsByInput.put(it, id.getId());
            }
        }
        for (RdmTableInput it : idsByInput.keySet()) {
            List<Long> ids = idsByInput.get(it);
            it.joinedRowId(joinedRowId, ids, session.getUsername());
        }
    }

    /**
     * Scheduled wrapper that runs createRepresentants without a transaction, so that method takes
     * the lock itself.
     */
    public RdmOperationChangingTablesResult createRepresentantsFromInputs(final RdmSecurityFilter securityFilter, final RdmRowSelectionInfo si, final RdmSession session) {
        RdmOperationsScheduler.RdmOperationHandler<RdmOperationChangingTablesResult> operation = scheduler.registerOperation((handler) -> {
            handler.getResult().addEntity(this);
            createRepresentants(securityFilter, si, session, null);
        }, session, "Create representants for '"+getLabel()+"'.",
                new RdmOperationChangingTablesResult());
        operation.runAndWait();
        return operation.getResultOrThrowException();
    }

    /**
     * Without a transaction, runs under the table lock in a new one. With a transaction, uses it
     * and leaves locking to the caller.
     */
    public void createRepresentants(final RdmSecurityFilter securityFilter, final RdmRowSelectionInfo si, RdmSession session, IRdmTransaction tran) throws RdmException {
        RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable = getRepresentantsTable(si); 
        IRdmGrouper grouper = createUniqueKeyGrouper(
                securityFilter, getInputTables(si, false), representantsTable, si.isInputsEdited(), si.getDate(), si.getBusinessDate());
        if (grouper == null) {
            throw new RdmRuntimeException(serverMessages.tableNoUsableUKToPerformGrouping());
        }
        if (tran == null) {
            lockManager.run(() -> {
                IRdmTransaction tran1 = getPersistenceLayer().createTransaction();
                try {
                    createRepresentants(si, session, representantsTable, grouper, tran1);
                } finally {
                    tran1.finish();
                }
                return null;
            });
        } else {
            createRepresentants(si, session, representantsTable, grouper, tran);
        }
    }

    /**
     * Create representants.
     *
     * @param si         row selection info
     * @param session    session
     * @param grouper    grouper to group
     * @param tran       transaction
     */
    private void createRepresentants(RdmRowSelectionInfo si, RdmSession session,
            RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable,
            IRdmGrouper grouper, IRdmTransaction tran) {
        // Representants not joined to rows are removed before the grouper creates new ones.
        deleteNotJoinedRepresentants(tran, representantsTable, session);
        grouper.createRepresentants(tran, si.isInputsIncrementalCompare(), session.getUsername(), serverMessages);
    }

    private void deleteNotJoinedRepresentants(IRdmTransaction tran,
            RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable, RdmSession session) {
        tableSpi.createDeleteNotJoinedRepresentants(tran, representantsTable, session.getUsername()).execute();
    }

    /**
     * Delete representants.
     *
     * @param ids identifiers
     * @param session    session
     * @param userImport do we group inputs/representant from input import
     */
    public RdmOperationsScheduler.RdmOperationResult deleteRepresentants(final Collection<Long> ids, final RdmSession session,
            final boolean userImport) {
        // Scheduled delete in a transaction of its own, finished even on failure.
        RdmOperationsScheduler.RdmOperationHandler<RdmOperationChangingTablesResult> operation = scheduler
                .registerOperation(new RdmOperationsScheduler.IRdmOperation<RdmOperationChangingTablesResult>() {
                    @Override
                    public void run(RdmOperationsScheduler.RdmOperationHandler<RdmOperationChangingTablesResult> handler) {
                        IRdmTransaction tran = getPersistenceLayer().createTransaction();
                        try {
                            handler.getResult().addEntity(RdmTable.this);
                            deleteRepresentantsInternal(ids, tran, getRepresentantsTable(userImport), session);
                        } finally {
                            tran.finish();
                        }
                    }
                }, session, "Delete representants '" + getLabel() + "'.", new RdmOperationChangingTablesResult());
        operation.runAndWait();
        return operation.getResultOrThrowException();
    }

    public void deleteRepresentants(IRdmTransaction tran, RdmSession session, boolean userImport) {
        deleteRepresentantsInternal(null, tran, getRepresentantsTable(userImport),session);
    }

    /**
     * Delete representants.
     *
     * @param ids identifiers. If null then delete all
     * @param tran       transaction
     * @param session    session
     */
    private void deleteRepresentantsInternal(Collection<Long> ids, IRdmTransaction tran,
            RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable, RdmSession session) {
        // Builds delete ... where pk in (?, …) for the given ids and adds the username condition
        // on a per-user table. Null ids delete all rows, or all of the user's rows. Example: ids 5
        // and 7 on a per-user table bind 5, 7 and the username, in that order.
        List<IRdmSelect.RdmSelectParameter> parameters = new ArrayList<>();
        IRdmSqlBuilder b = tran.createSqlBuilder(representantsTable);
        b.at("delete from $representantsTable$ ");

        if (ids != null) {
            b.at(" where $pk$")
                    .at(" in (")
                    .append(RdmSqlUtil.createSqlPlaceHoldersList(ids.size()))
                    .at(")");
            for (Long id : ids) {
                parameters.add(new IRdmSelect.RdmSelectParameter(representantsTable.getPrimaryKeyColumn().getType(), id));
            }
            if (representantsTable instanceof RdmPhysicalDescriptionsForEntity.RdmPhysicalUserRepresentantsTableForEntity) {
                b.at(" and $usernameColumn$ = ? ");
                parameters.add(new IRdmSelect.RdmSelectParameter(representantsTable.getUsernameColumn().getType(), session.getUsername()));
            }
        } else {
            if (representantsTable instanceof RdmPhysicalDescriptionsForEntity.RdmPhysicalUserRepresentantsTableForEntity) {
                b.at(" where $usernameColumn$ = ? ");
                parameters.add(new IRdmSelect.RdmSelectParameter(representantsTable.getUsernameColumn().getType(), session.getUsername()));
            }
        }

        IRdmExecute deleteExecute = tran.createExecute(b);
        int i = 1;
        for (IRdmSelect.RdmSelectParameter p : parameters) {
            deleteExecute.setValue(i++, p.getValue(), p.getType());
        }

        deleteExecute.execute();
    }

    /**
     * Group inputs.
     *
     * @param session          session
     * @param securityFilter   security filter
     * @param si               row selection info
     * @param createRepresentants  create or edit temporary representants
     * @return operation result
     */
    public RdmOperationChangingTablesResult groupInputs(final RdmSession session,
            final RdmSecurityFilter securityFilter, final RdmRowSelectionInfo si,
            final boolean createRepresentants) {
        // Scheduled and locked grouping in one transaction, committed only when grouping returns.
        RdmOperationsScheduler.RdmOperationHandler<RdmOperationChangingTablesResult> operation = scheduler.registerOperation(
                handler -> lockManager.run(() -> {
                    handler.getResult().addEntity(RdmTable.this);

                    IRdmTransaction tran = null;
                    boolean commit = false;
                    try {
                        tran = getPersistenceLayer().createTransaction();
                        groupInputs(session, securityFilter, si, createRepresentants, tran);
                        commit = true;
                    } finally {
                        if (tran != null) {
                            tran.finish(commit);
                        }
                    }
                    return null;
        }), session, "Group inputs.", new RdmOperationChangingTablesResult());

        operation.runAndWait();
        return operation.getResultOrThrowException();
    }

    /**
     * Group inputs.
     *
     * @param session session
     * @param securityFilter security filter
     * @param si row selection info
     * @param createRepresentants   create or edit temporary representants
     * @param tran transaction
     */
    public void groupInputs(RdmSession session, RdmSecurityFilter securityFilter,
            RdmRowSelectionInfo si, boolean createRepresentants, IRdmTransaction tran) {
        // Takes the inputs, compare mode, edited flag, history date and business date from si.
        Collection<RdmTableInput> selectedInputTables = getInputTables(si, false);
        boolean incrementalCompare = si.isInputsIncrementalCompare();
        boolean inputsEdited = si.isInputsEdited();
        Date historyDate = si.getDate();
        RdmInfiniteDate businessDate = si.getBusinessDate();

        groupInputsInternal(session, securityFilter, createRepresentants, selectedInputTables, incrementalCompare, inputsEdited,
                historyDate, tran, businessDate, getRepresentantsTable(si));
    }

    /**
     * Group inputs and create representants or edit tmp representants.
     *
     * @param session             session
     * @param securityFilter      security filter
     * @param createRepresentants create or edit temporary representants
     * @param selectedInputTables selected input tables
     * @param incrementalCompare  use only one input and get representants of this input from real representants
     * @param inputsEdited        if edited or imported/history versions are used during grouping
     * @param historyDate         history date
     * @param tran                transaction
     * @param businessDate        business date
     * @param representantsTable  representants table
     */
    private String groupInputsInternal(RdmSession session,
            RdmSecurityFilter securityFilter,
            boolean createRepresentants, Collection<RdmTableInput> selectedInputTables,
            boolean incrementalCompare, boolean inputsEdited, Date historyDate, IRdmTransaction tran,
            RdmInfiniteDate businessDate, RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable) {
        // Grouping always works in the tmp representants table. representantsTable supplies the
        // starting rows and, with createRepresentants, receives the result.
        IRdmGrouper grouper = createUniqueKeyGrouper(securityFilter, selectedInputTables,
                physicalTable.getTmpRepresentantsTable(), inputsEdited, historyDate, businessDate);

        if (grouper == null) {
            return "Can't group because there is no method to group.";
        }

        // Each input clears its own grouping state first.
        for (RdmTableInput it : selectedInputTables) {
            it.clearBeforeGrouping(tran);
        }

        //prepare tmp table for grouping
        IRdmExecute deleteExecute = tran.createExecute(
                tran.createSqlBuilder(physicalTable.getTmpRepresentantsTable()).at("delete from $representantsTable$"));
        deleteExecute.execute();

        //copy current representants to tmp table
        boolean isUserRepresentantsTable = representantsTable instanceof RdmPhysicalDescriptionsForEntity.RdmPhysicalUserRepresentantsTableForEntity;
        IRdmTableNaturalColumn representantsUserColumn = isUserRepresentantsTable ? representantsTable.getUsernameColumn() : null;

        // Unprefixed template names belong to representantsTable and t-prefixed ones to the tmp
        // table. For a per-user table, only the user's rows are copied.
        IRdmExecute copyFromRepresentantsToTmpRepresentantsExecute = tran.createExecute(
                tran.createSqlBuilder(new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider(new Object[] {"", representantsTable, "t", physicalTable.getTmpRepresentantsTable()}))
                    .at("insert into $trepresentantsTable$($tcolumns:{c|$c$};separator=\",\"$,$teditStateColumn$)" +
                            " select $columns:{c|$c$};separator=\",\"$,$editStateColumn$ from $representantsTable$ " +
                            (isUserRepresentantsTable ? " where $usernameColumn$ = ?" : ""))
            );
        if (isUserRepresentantsTable) {
            copyFromRepresentantsToTmpRepresentantsExecute.setValue(1, session.getUsername(), representantsUserColumn.getType());
        }
        copyFromRepresentantsToTmpRepresentantsExecute.execute();

        grouper.group(tran, incrementalCompare, session, serverMessages);

        // Without createRepresentants, the grouped rows stay in the tmp table and the stored
        // representants are left as they were.
        if (createRepresentants) {
            //clear all old representants
            IRdmSqlBuilder db = tran.createSqlBuilder(representantsTable);
            db.at("delete from $representantsTable$ ");
            if (isUserRepresentantsTable) {
                db.at("where $usernameColumn$ = ?");
            }
            deleteExecute = tran.createExecute(db);
            if (isUserRepresentantsTable) {
                deleteExecute.setValue(1, session.getUsername(), representantsUserColumn.getType());
            }
            deleteExecute.execute();

            //copy representants to global table
            IRdmExecute copyFromTmpRepresentantsToRepresentantsExecute = tran.createExecute(
                        tran.createSqlBuilder(new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider(new Object[] {"", representantsTable, "t", physicalTable.getTmpRepresentantsTable()}))
                            .at("insert into $representantsTable$($columns:{c|$c$};separator=\",\"$," + (isUserRepresentantsTable ? "$usernameColumn$, " : "") + "$editStateColumn$) " +
                                    "select $tcolumns:{c|$c$};separator=\",\"$," + (isUserRepresentantsTable ? "?, " : "") + "$teditStateColumn$ from $trepresentantsTable$")
                );
            // Only a per-user table has the username column, as in the copy to the tmp table above.
            if (isUserRepresentantsTable) {
                // Parameter 1 is the username written into every copied row.
                copyFromTmpRepresentantsToRepresentantsExecute.setValue(1, session.getUsername(), representantsUserColumn.getType());
            }
            copyFromTmpRepresentantsToRepresentantsExecute.execute();
        }
        // Null means grouping ran; a text is returned instead when there is no grouper.
        return null;
    }

    /**
     * Create key grouper.
     *
     * @param securityFilter security filter
     * @param selectedInputTables selected input tables
     * @param physicalRepresentantsTable representants table
     * @param inputsEdited inputs edited
     * @param historyDate history date
     * @param businessDate business date
     * @return key grouper
     */
    private IRdmGrouper createUniqueKeyGrouper(
            RdmSecurityFilter securityFilter,
            Collection<RdmTableInput> selectedInputTables,
            RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity physicalRepresentantsTable,
            boolean inputsEdited, Date historyDate, RdmInfiniteDate businessDate) {
        // Uses the configured grouper when one is set, otherwise a key-based one. The grouper gets
        // SQL for the current table rows (published unless inputsEdited, at historyDate and
        // businessDate), the data columns, gpk and ggid, the representants table, the edit-state
        // column and one value from nextGpk. Each selected input then registers itself with the
        // grouper.
        final IRdmGrouper grouper;
        // Create table grouper or standard grouper.
        if (grouperCreator != null) {
            grouper = grouperCreator.createGrouper();
        } else {
            grouper = createGrouper(securityFilter, businessDate);
        }

        IRdmSqlBuilder b = getPersistenceLayer().createSqlBuilder();
        List<IRdmSelect.RdmSelectParameter> parameters = new ArrayList<>();
        tableSpi.appendTableToSql(b, !inputsEdited, historyDate, parameters, true, businessDate);

        grouper.setRepresentantsSql(b, parameters, physicalTable.getNonGeneratedDataColumns(),
                physicalTable.getGpkColumn(), physicalTable.getGgidColumn(), physicalRepresentantsTable,
                tableSpi.getTable().getEditStateColumn(), tableSpi.nextGpk(),
                physicalRepresentantsTable);

        for (RdmTableInput it : selectedInputTables) {
            it.addToGrouper(grouper);
        }

        return grouper;
    }

    /**
     * Create standard key grouper.
     *
     * @param securityFilter security filter
     * @param businessDate business date
     * @return key grouper
     */
    private IRdmGrouper createGrouper(RdmSecurityFilter securityFilter, RdmInfiniteDate businessDate) {
        // Without any unique key, returns a no-key grouper. Otherwise it groups by the best key's
        // natural columns, with the business-dates SPI when the table has business dates.
        RdmUniqueKey uniqueKey = getBestUniqueKey(securityFilter);
        if (uniqueKey == null) {
            return new RdmNoKeyGrouper(persistenceFactory, physicalTable.getEditStateColumn());
        }

        RdmUniqueKeyGrouper grouper = new RdmUniqueKeyGrouper(
                uniqueKey.getNaturalKeyColumns(),
                persistenceFactory,
                businessDates != null ? businessDates.getSpi() : null, businessDate, physicalTable.getEditStateColumn());
        return grouper;
    }

    @Override
    public long nextGpk() {
        // Next value of the table's gpk sequence.
        return tableSpi.nextGpk();
    }

    @Override
    public long nextGgid() {
        return tableSpi.nextGgid();
    }

    @Override
    protected RdmTable getRootTable() {
        return this;
    }

    @Override
    protected RdmStaticConfigurationContainer.RdmTableIdsAuxiliaryTablesPool getIdsAuxTablesPool() {
        return idsAuxiliaryTablesPool;
    }

    @Override
    protected RdmLockManager.RdmLocalLockManager<?> getLockManager() {
        return lockManager;
    }

    @Override
    protected RdmOperationsScheduler getScheduler() {
        return scheduler;
    }

    IRdmExecute clearValidationsByGpks(IRdmTransaction tran, String validationType, String name, IRdmAuxiliaryGpksTableHandle idsTable) {
        // A null name clears every name of the type; otherwise only that name is cleared.
        return tableSpi.clearValidationsByIds(tran, validationType, name == null ? null : Collections.singleton(name), idsTable);
    }

    IRdmExecute createCopyRowToEditTable(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle idsTable) {
        return tableSpi.createCopyRowToEditTable(tran, idsTable);
    }

    public RdmEditRowMessenger editRow(Long id, RdmRowToSaveData values, RdmSession session, RdmSecurityFilter securityFilter,
            IRdmSecurityFilterProvider securityFilterProvider, boolean recursive) {
        // Edits with this table as its own root.
        return super.editRow(id, values, session, securityFilter, securityFilterProvider, recursive, TableDataConvertor.INSTANCE);
    }

    public RdmNewEditRowMessenger newRow(RdmRowToSaveData attrs, RdmSession session, RdmSecurityFilter securityFilter) {
        return super.newRow(attrs, session, securityFilter, TableDataConvertor.INSTANCE);
    }

    /**
     * The error constructor ignores id and gid.
     */
    public static class RdmNewEditRowMessenger extends RdmEditRowMessenger {

        public RdmNewEditRowMessenger(Long id, Long gid, String error) {
            super(error);
        }

        public RdmNewEditRowMessenger(Long id, Long gid, Map<IRdmTableNaturalColumn, Object> values) {
            super(null, values, id, gid);
        }

        public RdmNewEditRowMessenger(Long id, Long gid, IRdmNaturalColumnsValuesProvider values) {
            super(null, values, id, gid);
        }
    }

    /**
     * Keeps the export columns and the natural columns the select returns. setEditStateColumn
     * replaces by the same index in both lists, so they must stay aligned.
     */
    private static class SynchronizeExportColumnsMessenger implements IRdmSynchronizeColumnsProvider {
        private List<SynchronizeExportColumn> columns = new ArrayList<>();
        private List<IRdmTableNaturalColumn> naturalColumns = new ArrayList<>();

        private final String tableAlias;
        private final String inputAlias;

        SynchronizeExportColumnsMessenger(String tableAlias, String inputAlias,
                List<RdmExportColumn> tableColumns, RdmTableInput inputTable, IRdmPersistenceLayer persistenceLayer,
                IRdmStatements.IRdmSqlSelectBuilder b, SerializerFormat format) {
            this.tableAlias = tableAlias;
            this.inputAlias = inputAlias;

            // Table columns come first, in the given order.
            for (RdmExportColumn column : tableColumns) {
                columns.add(new SynchronizeExportColumn(tableAlias, column));
                column.registerColumn(naturalColumns, b);
            }

            // Input columns follow, each under a generated alias.
            List<RdmInputColumn> inputColumns = inputTable == null ? new ArrayList<>() : inputTable.getInputColumns();
            int i = 1;
            for (RdmInputColumn column : inputColumns) {
                // Example: the third input column gets the alias i3i.
                String columnAlias = "i" + i + "i";
                // Only the first generated column is used, because exactly one alias and type pair
                // is requested. The value is read under it, not under the input table's column.
                IRdmTableNaturalColumn aliasColumn = b.generateNonExistingColumns(new Object[]{columnAlias, column.getType()})[0];
                columns.add(new SynchronizeExportColumn(inputAlias, columnAlias, column.getName(), column.getNaturalColumn(),
                        aliasColumn, RdmStepColumnType.INPUT, format));
                naturalColumns.add(aliasColumn);
                i++;
            }
        }

        /**
         * Set the natural column of the export columns holding the edit state.
         *
         * @param editStateColumn edit state column
         */
        public void setEditStateColumn(IRdmTableNaturalColumn editStateColumn) {
            // Every export column whose generated name is EDIT_STATE gets the given natural
            // column, also as the returning column at its index. Other columns keep their own.
            for (int i = 0; i < columns.size(); i++) {
                SynchronizeExportColumn ec = columns.get(i);
                if (IRdmSelect.RdmGeneratedColumnNames.EDIT_STATE.equals(ec.column.getGeneratedColumnName())) {
                    ec.column.setNaturalColumn(editStateColumn);
                    naturalColumns.set(i, editStateColumn);
                }
            }
        }

        /**
         * Get export columns representation for serialize.
         * @return export columns
         */
        public List<SynchronizeExportColumn> getSyncColumns() {
            return columns;
        }

        /**
         * Get all returning natural columns.
         * @return returning natural columns
         */
        public IRdmTableNaturalColumn[] getNaturalColumns() {
            return naturalColumns.toArray(new IRdmTableNaturalColumn[0]);
        }

        /**
         * Get table alias.
         * @return table alias
         */
        public String getTableAlias() {
            return tableAlias;
        }

        /**
         * Get input table alias for join to input table.
         * @return input table alias
         */
        public String getInputTableAlias() {
            return inputAlias;
        }


        @Override
        public String getName(int i) {
            return columns.get(i).getAlias();
        }

        @Override
        public RdmColumnType getType(int i) {
            return columns.get(i).getType();
        }

        @Override
        public int getColumnCount() {
            return columns.size();
        }

        @Override
        public String getHeaderName(int i) {
            return columns.get(i).getExportName();
        }

        @Override
        public String serialize(int i, IRdmRow r) {
            return columns.get(i).serialize(r);
        }
    }

    /**
     * One export column: its table alias, the SQL alias, the header name and the column that
     * serializes the value. sqlColumn is set only for input columns and is written in the select
     * list in place of the export column.
     */
    private static class SynchronizeExportColumn {
        private final String tableAlias;
        private final String exportAlias;
        private final String alias;
        private final RdmExportColumn column;
        private final IRdmTableNaturalColumn sqlColumn;

        /**
         * The generated "iNi" name is the SQL alias, under which aliasColumn reads the value of
         * the input's column, and exportAlias is the input column name used in the header.
         */
        SynchronizeExportColumn(String tableAlias, String alias, String exportAlias,
                IRdmTableNaturalColumn column, IRdmTableNaturalColumn aliasColumn, RdmStepColumnType type, SerializerFormat format) {
            this.tableAlias = tableAlias;
            this.alias = alias;

            this.exportAlias = exportAlias;
            this.column = new RdmExportColumn(aliasColumn, type, format);
            this.sqlColumn = column;
        }


        /**
         * Table columns use their export name as both alias and header name, with no separate SQL
         * column.
         */
        SynchronizeExportColumn(String aliasName, RdmExportColumn column) {
            this.tableAlias = aliasName;
            this.exportAlias = column.getName();
            this.alias = column.getName();
            this.column = column;
            this.sqlColumn = null;
        }

        public String getTableAlias() {
            return tableAlias;
        }

        public IRdmStatements.IRdmSqlSelectBuilder appendColumn(IRdmStatements.IRdmSqlSelectBuilder b) {
            if (sqlColumn != null) {
                b.append(sqlColumn);
            } else {
                column.appendToSql(b);
            }

            return b;
        }

        public String getAlias() {
            return alias;
        }

        public String getExportName() {
            // The header combines the name with the step column type.
            return RdmStepColumnType.writeColumnToHeader(exportAlias, column.getType());
        }

        public String serialize(IRdmRow r) {
            return column.serialize(r);
        }

        public RdmColumnType getType() {
            return column.getColumnType();
        }
    }

    public RdmMultipleTablesOperation.RdmMultipleTablesOperationIds create(IRdmTransaction tran) {
        return null;
    }

    /**
     * Select of the gpks of edit rows held by username.
     */
    @Override
    public IRdmSelect createUsersEditedIdsSelect(IRdmTransaction tran, String username) {
        IRdmSelect select = tran.createSelect(tran.createSqlBuilder(physicalTable.getEditTable())
                .append("select * from $editTable$"), new IRdmTableNaturalColumn[]{physicalTable.getGpkColumn()}, null);
        RdmFilterDefinition filter = select.createDirectSqlFilter();
        filter.setRootExpression(filter.createBinaryOperator("=",
                filter.createColumnExpression(physicalTable.getUsernameColumn()),
                filter.createLiteralExpression(username, physicalTable.getUsernameColumn().getType())));
        return select;
    }

    /**
     * True when any of the names matches any input; null gives false.
     */
    public boolean containsInputName(Collection<String> inputs) {
        if (inputs == null)
            return false;
        for (String in : inputs) {
            for (RdmTableInput input : inputTables) {
                if (input.nameEquals(in)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when some input belongs to a system named in systemsNames.
     */
    public boolean containsInputBySystem(Collection<String> systemsNames, RdmManager manager) {
        for (RdmTableInput input : inputTables) {
            for (String systemName : systemsNames) {
                RdmSystem system = manager.getSystemForInputTable(input.getName());
                if (system != null && systemName.equals(system.getName())){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Searches rows matching query over LABEL-mode columns the user may see; the SPI fills a
     * generated label column. A null query, no label columns or no SPI select gives an empty list.
     * Each row gets an empty validation container instead of reading the validation table.
     */
    public List<RdmRow> getRowLabeled(RdmSecurityFilter securityFilter, RdmSession session, String query, int limit,
                                      long[] outCount, RdmTableFilter filter) {
        if (query == null)
            return new ArrayList<>();
        List<IRdmTableNaturalColumn> labeledColumns = new ArrayList<>();

        for (RdmColumn c : columns) {
            if (RdmDisplayMode.LABEL.equals(c.getDisplayMode())&&securityFilter.contains(c.getName())) {
                labeledColumns.add(c.asNaturalColumn());
            }
        }

        if (labeledColumns.size() == 0)
            return new ArrayList<>();
            // The label column is generated with a name that does not clash with the label
            // columns.
            IRdmTableNaturalColumn labelColumn = getPersistenceLayer()
                    .generateNonExistingColumns(labeledColumns.toArray(new IRdmTableNaturalColumn[0]), new Object[]{"label", RdmColumnType.STRING})[0];

        IRdmSelect select = tableSpi.createFindLabeledRows(labeledColumns, query, limit, labelColumn);

        if (select == null)
            return new ArrayList<>();

        select.getFilter();

        filter.findRowsFilter(select.getFilter(), securityFilter, session,
                true, RdmRowSelectionInfo.readOnlyEditSI(), false, createColumnProvider(select), usernameValuesProvider);
        List<RdmRow> rows = new ArrayList<>();

        for (IRdmRow pr : select.select(outCount, new RdmNullMonitoring())) {
            RdmRowEditState status = getChangeType(pr, physicalTable.getEditTable().getEditStateColumn());
            RdmRowLabeled r = new RdmRowLabeled(pr.getString(labelColumn), getGpk(pr), getGgid(pr), status, getUsernameFromRow(pr));
            RdmValidationResultContainer validationResult = new RdmValidationResultContainer(getGpk(pr));
            initFields(r, pr, false, validationResult, securityFilter, null);
            rows.add(r);
        }
        return rows;
    }

    public static class RdmRowLabeled extends RdmRow {
        private final String label;

        public String getRowLabel() {
            return label;
        }

        public RdmRowLabeled(String label, Long id, Long gid, RdmRowEditState status, CaseCapableString usernameLocked) {
            super(id, gid, status, usernameLocked);
            this.label = label;
        }
    }

    /**
     * Registers the import in the imports table when that table supports merging, imports, runs
     * finishHook, then commits. synchronously picks runSynchronously over runAndWait.
     */
    public RdmTablesImportResult importIntoImportInput(RdmSecurityFilter securityFilter, RdmStepCommunicationReader.RdmStepCommunicationIterator it,
                                                       RdmSession session, Runnable finishHook, boolean synchronously) {

        RdmOperationsScheduler.RdmOperationHandler<RdmTablesImportResult> operation = scheduler.registerOperation((handler) -> {
            lockManager.run(() -> {
                IRdmTransaction tran = null;
                boolean commit = false;
                try {
                    tran = getPersistenceLayer().createTransaction();
                    RdmTablesImportResult result = new RdmTablesImportResult();
                    IRdmInsertStmt registerInsert = managerSpi.getImportsTable().createMerge(tran);
                    if (registerInsert != null) {
                        Map<IRdmTableNaturalColumn, Object> col2values = new HashMap<>();
                        col2values.put(managerSpi.getImportsTable().getTableNameColumn(), getName());
                        col2values.put(managerSpi.getImportsTable().getUsernameColumn(), session.getUsername());
                        registerInsert.insert(col2values);
                    }

                    result.addTableImportResult(importIntoInputTable(it, securityFilter, session, tran, handler.getMonitoring()));

                    handler.getMonitoring().inc(1L);
                    handler.registerResult(result);
                    if (finishHook != null)
                        finishHook.run();
                    commit = true;
                    return result;
                } catch (IOException e) {
                    throw new RdmSqlException(e);
                } finally {
                    tran.finish(commit);
                }
            });
        }, session, "Import into input table of '" + getLabel() + "'.", new RdmTablesImportResult());

        if (synchronously)
            operation.runSynchronously();
        else
            operation.runAndWait();
        return operation.getResultOrThrowException();
    }

    public void addInputGrouper(String name, IRdmGrouperConfig.IRdmGrouperCreator grouper) {
        // The last grouper added replaces any earlier one.
        grouperCreator = grouper;
    }

    @Override
    public Rdm1NRelationshipColumnMessenger getRelationship(IRdmColumn column) {
        // Finds the relationship where this table is the child and the column is a child column,
        // and pairs it with the matching parent column; no match gives null.
        return parent1NRelationships.runForAllWithReturn(new Rdm1NRelationships.IRdm1NRelationshipsRunnerWithReturn<Rdm1NRelationshipColumnMessenger>() {
            @Override
            public Rdm1NRelationshipColumnMessenger run(Rdm1NRelationship rel) throws RuntimeException {
                if (rel.containsChildColumn(column))
                    return new Rdm1NRelationshipColumnMessenger(rel, rel.getParentColumn(column.getName()));
                return null;
            }
        });
    }

    /**
     * Builds the parent filter: the caller filter copied for this table, the child's default order
     * merged in, and optional native SQL that uses the child's field values.
     */
    public RdmTableFilter createParentFilter(RdmTableFilter filter, Map<String, RdmSaveField> childFields,
                                             RdmTableFilter defaultOrderFilter,
                                             String filterNativeSql, RdmTable childTable) {
        RdmTableFilter lFilter = createFilter(filter);
        lFilter = lFilter.mergeOrders(defaultOrderFilter);
        if (filterNativeSql != null) {
            lFilter.addNativeSqlAndCondition(filterNativeSql, childFields, childTable.getDataColumnProvider());
        }
        return lFilter;
    }

    /**
     * All gpks with this ggid at businessDate; a null gid gives an empty set.
     */
    public Set<Long> getIdsByGid(Long gid, RdmInfiniteDate businessDate, IRdmTransaction tran) {
        if (gid == null)
            return Collections.emptySet();
        IRdmSelect select = tableSpi.createFindIdGid(businessDate, tran);
        RdmFilterDefinition filter = select.createFilter();
        filter.setRootExpression(filter.createBinaryOperator("=",
                filter.createColumnExpression(physicalTable.getGgidColumn()),
                filter.createLiteralExpression(gid, physicalTable.getGgidColumn().getType())));
        Set<Long> ids = new HashSet<>();

        IRdmSelect.IRdmResultSet rs = select.selectBig();
        try {
            IRdmRow r;
            while ((r = rs.next()) != null) {
                ids.add(getGpk(r));
            }
        } finally {
            rs.close();
        }
        return ids;
    }

    /**
     * Parent gpks chosen by the SPI for a child row and business date, in select order, with nulls
     * dropped. A null child gpk gives an empty set.
     */
    private Set<Long> getIdsByGidAndDates(IRdmTransaction tran, Long parentGid, Long childPk, RdmTable childTable, RdmInfiniteDate businessDate) {
        if (childPk == null) {
            return Collections.emptySet();
        }

        IRdmSelect select = tableSpi.createFindParentLabelsSql(tran, parentGid, childPk, childTable.tableSpi, businessDate);
        Set<Long> out = new LinkedHashSet<>();
        List<IRdmRow> rows = select.select();

        IRdmTableNaturalColumn gpk = tableSpi.getTable().getGpkColumn();
        for (IRdmRow row : rows) {
            Long val = row.getLong(gpk);
            if (val != null)
                out.add(val);
        }
        return out;
    }

    /**
     * Uses the date-aware lookup only when both tables have business dates.
     */
    public Set<Long> getIdsByGidForChild(IRdmTransaction tran, Long gid, Long childPk, RdmTable childTable, RdmInfiniteDate businessDate) {
        if (childTable.getBusinessDates() != null && getBusinessDates() != null) {
            return getIdsByGidAndDates(tran, gid, childPk, childTable, businessDate);
        }
        return getIdsByGid(gid, businessDate, tran);
    }


    /**
     * Runs in a transaction of its own; a null id or no row gives null.
     */
    public Long getGidById(Long id) {
        if (id == null)
            return null;
        return getPersistenceLayer().createTransaction().run((tran) -> {
            IRdmSelect select = tableSpi.createFindIdGid(null, tran);
            RdmFilterDefinition filter = select.createFilter();
            filter.setRootExpression(filter.createBinaryOperator("=",
                    filter.createColumnExpression(physicalTable.getGpkColumn()),
                    filter.createLiteralExpression(id, physicalTable.getGpkColumn().getType())));
            List<IRdmRow> rows = select.select();
            if (rows.size() == 0)
                return null;
            return getGgid(rows.get(0));
        });

    }

    public void createSequences() {
        // Creates the table's sequences and those of every input and of the import input.
        tableSpi.createSequences();
        IRdmPersistenceLayer persistenceLayer = getPersistenceLayer();
        for (RdmTableInput inputTable : inputTables) {
            inputTable.createSequence(persistenceLayer);
        }
        importTableInput.createSequence(persistenceLayer);
    }

    private void turnEditedToVersioned(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle idsTable, RdmSession session, RdmInfiniteDate currentDate, RdmInfiniteDate newDate) {
        // A null newDate becomes new RdmInfiniteDate(true).
        tableSpi.createTurnEditedToVersioned(tran, idsTable, session, currentDate, newDate == null ? new RdmInfiniteDate(true) : newDate).execute();
    }

    public Collection<IRdmPersistenceLayer.IRdmPhysicalTable> createSqlTables(ISimpleServerMessageReporter messages) {
        // Checks system-column conflicts, then lists the physical tables of the SPI, of each input
        // and of the import input.
        checkSystemColumnsConflict(messages);
        Stream<IRdmPersistenceLayer.IRdmPhysicalTable> physicalInputTables = inputTables.stream().flatMap(RdmTableInput::getPhysicalTables);
        return Stream.of(tableSpi.getPhysicalTables(), physicalInputTables, importTableInput.getPhysicalTables())
                .flatMap(Function.identity())
                .collect(Collectors.toList());
    }

    public boolean businessDatesChanged(IRdmNaturalColumnsValuesProvider prevParameters, IRdmNaturalColumnsValuesProvider newParameters) {
        // Without business dates, nothing counts as changed; with a missing side, it always counts
        // as changed.
        if (businessDates == null)
            return false;
        if (prevParameters == null || newParameters == null)
            return true;
        return businessDates.changedValues(prevParameters, newParameters);
    }

    void turnEditedToVersioned(RdmBulkOperationSelector selector, RdmSession session, RdmInfiniteDate currentDate,
                               RdmInfiniteDate newDate, RdmOperationChangingTablesResult result, IRdmProgressMonitor monitoring) throws RdmException {
        // Under the lock and in one transaction: selects rows with the current-user flag set and
        // requires each id to have an edit row, or throws. It then turns the rows into new
        // versions, refreshes all M:N edit tables and revalidates.
        lockManager.run(() -> {
            getPersistenceLayer().createTransaction().run(new IRdmTransaction.IRdmTransactionRunner<Void>() {
                @Override
                public Void run(IRdmTransaction tran) {
                    IRdmAuxiliaryGpksTableHandle idsTable = fillGpksIntoAuxTable(selector, tran, session, false, true);
                    if (!checkRowsSetInEditStateOnly(tran, idsTable, RdmRowEditState.CHANGED)){
                        throw new RdmRuntimeException((RdmMessageTO)serverMessages.tableNoRowChanged());
                    }
                    turnEditedToVersioned(tran, idsTable, session, currentDate, newDate);
                    refreshMNEditTables(tran, null);
                    validateEditedData(tran);
                    return null;
                }
                private boolean checkRowsSetInEditStateOnly(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle idsTable, RdmRowEditState unchanged) {
                    IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider vp = new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider("",
                            RdmTable.this.physicalTable.getEditTable(),
                            "idsTable", idsTable,
                            "gpkColumn", idsTable.getGpkColumn());
                    IRdmStatements.IRdmSqlSelectBuilder b = tran.createSqlSelectBuilder(vp);
                    IRdmTableNaturalColumn countColumn =b.registerColumn(b.generateNonExistingColumns(new Object[]{IRdmSelect.RdmGeneratedColumnNames.COUNTALL, RdmColumnType.LONG_INTEGER})[0]);
                    vp.add("c", countColumn);
                    // Counts ids with no edit row; zero means every selected row is edited.
                    // Example: 3 ids and 2 edit rows give 1, and the operation throws.
                    b.at("select count(1) as $c$ from $idsTable$ ids left join $editTable$ e on ids.$gpkColumn$ = e.$pk$ where e.$pk$ is null");
                    IRdmSelect select = tran.createSelect(b);
                    return select.select().get(0).getLong(countColumn)==0L;
                }
            });
            result.addEntity(this);
            return null;
        });
    }

    /**
     * gpk, ggid and column values of one row, with the values wrapped in a new
     * RdmNaturalColumnsValuesContainer.
     */
    public static class RdmRowValues {
        private final Long gpk;

        private final IRdmNaturalColumnsValuesProvider column2ValueDataValues;
        private final Long ggid;

        public Long getGpk() {
            return gpk;
        }

        public IRdmNaturalColumnsValuesProvider getColumn2ValueDataValues() {
            return column2ValueDataValues;
        }

        public RdmRowValues(Long gpk, Long ggid, IRdmNaturalColumnsValuesProvider column2ValueDataValues) {
            this.gpk = gpk;
            this.ggid = ggid;
            this.column2ValueDataValues = new RdmNaturalColumnsValuesContainer(column2ValueDataValues);
        }

        public Long getGgid() {
            return ggid;
        }
    }

    /**
     * Requires business dates. Splits each selected editable row at splitDate floored to the
     * business-date unit, then revalidates keys on the from and to columns, child rows, all rows
     * and related EDIT validations.
     */
    void splitRowsInternal(RdmBulkOperationSelector selector, RdmSession session,
                           RdmInfiniteDate splitDate, boolean recursively, RdmOperationChangingTablesResult result, IRdmProgressMonitor monitoring) throws RdmException{
        lockManager.run(()->{
            getPersistenceLayer().createTransaction().run((IRdmTransaction.IRdmTransactionRunner<Void>) tran->{
                IRdmAuxiliaryGpksTableHandle idsTable =  null;
                idsTable = fillEditableIdsIntoAuxTable(selector, tran, session);

                IRdmExecute execute = tableSpi.createSplitRowsExecute(tran,  session.getUsername(), idsTable, businessDates.floorToUnit(splitDate));
                execute.execute();

                List<RdmColumn> editedColumns = new ArrayList<>();
                editedColumns.add(businessDates.getFromColumn());
                editedColumns.add(businessDates.getToColumn());
                tableValidator.validateUniqueKeysAfterChangeAndStore(tran, editedColumns.toArray(new RdmColumn[0]), idsTable);
                tableValidator.validateAllRowsAsChildRowsAndStore(tran);
                validateAllRowsAndStore(tran, null);
                tableValidator.runRelateValidationsAndStore(null, null, tran, RdmRowSelectionInfo.RdmViewMode.EDIT, RdmWorkflowEditActionTypeConfig.EDIT);
                result.addEntity(this);
                return null;
            });
            return null;
        });
    }

    public RdmTableRowIterator<RdmRowValues> findRows(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle ids, RdmSecurityFilter securityFilter, RdmRowSelectionInfo si) {
        // Iterates rows as gpk, ggid and values.
        return findRows(tran, ids, securityFilter, r-> new RdmRowValues(physicalTable.getGpk(r), physicalTable.getGId(r), new RdmNaturalColumnsValuesContainer(r.getValues())), si);

    }

    /**
     * Streaming iterator paired with the names of the readable columns; the caller must close it
     * to release the result set.
     */
    public static class RdmTableRowIterator<T> {
        private final IRdmSelect.IRdmGenericResultSet<T> rs;
        private final Collection<String> columns;

        public Collection<String> getColumns() {
            return columns;
        }

        public RdmTableRowIterator(IRdmSelect.IRdmGenericResultSet<T> rs, Collection<String> columns) {

            this.rs = rs;
            this.columns = columns;
        }

        public T next() {
            return rs.next();
        }

        public void close() {
            rs.close();
        }
    }

    /**
     * Fully refreshes each column M:N aux table; null ids means all rows.
     */
    public void computeAuxiliaryMnTables(IRdmTransaction tran) {
        for (RdmColumn c : columns) {
            if (c.getMnRelationship() != null) {
                c.getMnRelationship().refreshAuxTable(tran, null);
            }
        }
    }

    public RdmTableRowIterator<RdmRow> getRowsIterator(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle ids, RdmSecurityFilter securityFilter, RdmRowSelectionInfo si) {


        // Only CONFIRMED and ALL_HISTORY are supported. The CONFIRMED path passes no select, which
        // createRow allows because confirmed rows skip the validity read.
        return findRows(tran, ids, securityFilter, r -> {
            switch (si.getState()){
                case CONFIRMED:
                    return createRow(true, securityFilter, null, null, r);
                case ALL_HISTORY:
                    return createAllHistoryRow(null, r);
                default: throw new IllegalStateException("Internal error.");
            }
        }, si);
    }

    private <T> RdmTableRowIterator<T> findRows(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle ids, RdmSecurityFilter securityFilter, IRdmSelect.IRdmResultSetRowAdapter<T> rowAdapter, RdmRowSelectionInfo si) {
        // Uses an empty filter, no session and ids as the restriction. The returned names are the
        // columns the filter allows.
        IRdmSelect select = prepareSelect(tran, 0, -1, createFilter(), si, new long[1], securityFilter, null, new RdmNullMonitoring(), ids);

        Collection<String> foundColumns = new ArrayList<>();

        for(RdmColumn c: this.columns){
            if(securityFilter == null || securityFilter.contains(c.getName())){
                foundColumns.add(c.getName());
            }
        }

        IRdmSelect.IRdmGenericResultSet<T> rs = select.selectBig(rowAdapter);

        return new RdmTableRowIterator<>(rs, foundColumns);
    }

    /**
     * Refreshes the column M:N aux tables for idsTable and, when childMNTables is true, those of
     * parentMNRelationships too.
     */
    private void refreshMNTables(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle idsTable, boolean childMNTables){
        runForAllMNRelationships(rel -> {
            rel.refreshAuxTable(tran, idsTable);
        });

        if(childMNTables){
            runForAllParentMNRelationships(rel -> {
                rel.refreshAuxTable(tran, idsTable);
            });
        }
    }

    /**
     * Refreshes each column M:N edit aux table for one row from its values.
     */
    public void refreshMNEditTables(IRdmTransaction tran, Long id, IRdmNaturalColumnsValuesProvider values){
        runForAllMNRelationships(rel -> {
            rel.refreshEditAuxiliaryMNTable(tran, id, values);
        });
    }

    private void refreshMNEditTables(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle auxTable){
        runForAllMNRelationships(rel -> {
            rel.refreshEditAuxiliaryMNTable(tran, auxTable);
        });
    }

    /**
     * builds sql from edittable and appends it to builder
     */
    public IRdmSqlBuilder createSqlSelectFromEditTableOnly(IRdmSqlBuilder b, Collection<IRdmTableNaturalColumn> outColumns){
        if(outColumns != null){
            outColumns.addAll(Arrays.asList(physicalTable.getEditTable().getPhysicalTable().getColumns()));
        }

        return b.append("(select * from ").append(physicalTable.getEditTable()).append(" ) ");
    }

    public RdmMultipleTablesOperation.RdmMultipleTablesOperationIds createMultipleTablesOperationIds(RdmMultipleTablesOperation.RdmMultipleTablesOperationIdsContainer tablesIds, IRdmTransaction tran){
        // Ids container for this table, using its aux pool.
        return tablesIds.getIds(tran, this, idsAuxiliaryTablesPool);
    }

    public void deleteMNEditAuxTable(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle auxTable){
        // Clears each column M:N edit aux table for the ids.
        runForAllMNRelationships(rel -> {
            rel.deleteMNEditAuxTable(tran, auxTable);
        });
    }

    /**
     * Returns one list of parent rows per parent id, in the order of parentIds. The rows are found
     * through getIdsByGidForChild and read with findRows, all in one transaction.
     */
    @Override
    public List<List<RdmRow>> findParentLabelRows(Collection<Long> parentIds, RdmSecurityFilter parentFilter, RdmEntity child, Long childId, RdmTable childTable, RdmRowSelectionInfo rsi, RdmSession session) {
        IRdmTransaction tran = null;
        List<List<RdmRow>> result = new ArrayList<>();
        boolean commit = false;
        try {
            tran = getPersistenceLayer().createTransaction();
            for(Long parentId : parentIds){
                Set<Long> pkIds = getIdsByGidForChild(tran, parentId, childId, childTable, rsi.getBusinessDate());

                long[] outCount = new long[1];

                RdmTableFilter filter = createFilter(null);
                filter.addGpksIn(pkIds);

                RdmRowResultSet resultSet = findRows(tran, 0, -1, filter, rsi, outCount, parentFilter, session);
                result.add(resultSet.getRows());
            }
            commit = true;
            return result;
        } finally {
            tran.finish(commit);
        }
    }

    public RdmPhysicalDescriptionsForEntity getPhysicalTable(){
        return physicalTable;
    }

    /**
     * Null until initAfterAllTablesHaveColumns creates it.
     */
    public RdmTableFilter.IRdmDataColumnProvider getDataColumnProvider(){
        return columnProviderInstance;
    }

    public RdmTablesImportResult importHistoryData(String fromColumn, String toColumn, String[] groupingColumnNames, RdmStepCommunicationReader reader, RdmSession session, SerializerFormat format) throws RdmException {
        // Runs the history import under the table lock.
        return lockManager.run(()->{
            return importHistoryDataNoLock(fromColumn, toColumn, groupingColumnNames, reader, session, format);
        });
    }

    /**
     * Replaces the whole history table with the file. It maps header names to columns and the from
     * and to names to the history dates, and reports unknown and missing columns. It sorts rows by
     * from-date in memory and deletes the history. It then inserts rows with negative new gpk and
     * ggid and a rising hcn, and lets the SPI fix the table using the grouping columns.
     */
    private RdmTablesImportResult importHistoryDataNoLock(String fromColumn, String toColumn, String[] groupingColumnNames, RdmStepCommunicationReader reader, RdmSession session, SerializerFormat format){
        return getPersistenceLayer().createTransaction().run(tran -> {
            RdmTablesImportResult result = new RdmTablesImportResult();
            try {
                RdmStepCommunicationReader.RdmStepCommunicationIterator data = reader.readTable();

                Collection<IRdmTableNaturalColumn> notImportedColumns = new HashSet<>();
                for(IRdmColumn c: this.columns){
                    notImportedColumns.add(c.asNaturalColumn());
                }

                Collection<RdmColumnDataWriter> writers = new ArrayList<>();
                Collection<String> unknownColumnNames = new ArrayList<>();
                Collection<IRdmTableNaturalColumn> groupingColumns = new ArrayList<>();
                boolean fromColumnFound = false;
                boolean toColumnFound = false;

                Collection<IRdmTableNaturalColumn> importedColumns = new ArrayList<>();

                // Held in an array so the sort comparator can read it.
                final RdmColumnDataWriter[] fromColumnWriter = new RdmColumnDataWriter[1];

                int i = 0;
                for(String  columnName: data.getHeader()){
                    RdmColumn column = getColumn(columnName);
                    IRdmTableNaturalColumn naturalColumn = null;

                    if(column == null) {
                        // A header name that is not a column is checked against the from and to
                        // names.
                        IRdmTableNaturalColumn fromHistoryColumn = physicalTable.getHistoryTable().getFromHistoryColumn();
                        IRdmTableNaturalColumn toHistoryColumn = physicalTable.getHistoryTable().getToHistoryColumn();
                        // The caller names the from and to columns of its header; they fill the
                        // history table's from and to columns.
                        if (columnName.equals(fromColumn)) {
                            naturalColumn = fromHistoryColumn;
                            fromColumnFound = true;
                            // The from writer is also kept on its own for sorting; it is added to
                            // writers below like any other column.
                            fromColumnWriter[0] = new RdmColumnDataWriter(naturalColumn, i, naturalColumn.createSerializer(RdmSerializerType.TXT, format));
                        } else if (columnName.equals(toColumn)) {
                            naturalColumn = toHistoryColumn;
                            toColumnFound = true;
                        } else {
                            unknownColumnNames.add(columnName);
                        }
                    } else {
                        naturalColumn = column.asNaturalColumn();
                        if(RdmUtil.contains(groupingColumnNames, columnName, String.class)){
                            groupingColumns.add(naturalColumn);
                        }

                        // Header columns are removed here, so the columns that remain are only
                        // warned about.
                        notImportedColumns.remove(naturalColumn);
                    }

                    if(naturalColumn != null){
                        final RdmColumnDataWriter columnDataWriter = new RdmColumnDataWriter(naturalColumn, i, naturalColumn.createSerializer(RdmSerializerType.TXT, format));

                        writers.add(columnDataWriter);

                        importedColumns.add(naturalColumn);
                    }

                    i++;
                }

                RdmImportResult tableResult = new RdmImportResult();
                if(unknownColumnNames.size() > 0){
                    for(String n: unknownColumnNames){
                        tableResult.appendError(" unknown column '" + n +  "' ");
                    }
                }

                if(!fromColumnFound){
                    tableResult.appendError("From column not found.");
                }

                if(!toColumnFound){
                    tableResult.appendError("To column not found.");
                }

                if(notImportedColumns.size() > 0){
                    for(IRdmTableNaturalColumn c: notImportedColumns){
                        tableResult.appendWarning(" not imported column '" + c.getName() +  "' ");
                    }
                }

                // Errors return before any deletion, so the history table stays unchanged.
                if(tableResult.isError()){
                    result.addTableImportResult(tableResult, getName());
                    return result;
                }

                // All rows are held in memory so they can be sorted before insertion.
                MemorySortableStore store = new MemorySortableStore();

                RdmStepCommunicationReader.RdmStepCommunicationRow line;
                while((line = data.next()) != null){
                    store.write(line);
                }

                // rows are imported ordered by the "from" history column, empty values last
                store.rewindSort(new Comparator<RdmStepCommunicationReader.RdmStepCommunicationRow>() {
                    @Override
                    public int compare(RdmStepCommunicationReader.RdmStepCommunicationRow o1, RdmStepCommunicationReader.RdmStepCommunicationRow o2) {
                        Date d1 = (Date) fromColumnWriter[0].readValue(o1);
                        Date d2 = (Date) fromColumnWriter[0].readValue(o2);

                        if(d1 == null){
                            return d2 == null ? 0: 1;
                        } else if(d2 == null){
                            return -1;
                        }
                        return d1.compareTo(d2);
                    }
                });

                // System columns follow the header columns, so every insert supplies them.
                importedColumns.add(physicalTable.getHistoryTable().getPrimaryKeyColumn());
                importedColumns.add(physicalTable.getHistoryTable().getGroupPrimaryKeyColumn());
                importedColumns.add(physicalTable.getHistoryTable().getUsernameColumn());
                importedColumns.add(physicalTable.getHistoryTable().getHistoryConfirmNumberColumn());

                {
                    // History is deleted before the max hcn is read, so the max is null and
                    // numbering starts at 1; three rows get hcn 1, 2 and 3.
                    IRdmSqlBuilder bd = tran.createSqlBuilder(physicalTable.getHistoryTable());
                    bd.at("delete from $historyTable$");
                    tran.createExecute(bd).execute();
                }

                IRdmBatchInsertStmt insertStmt = tran.createInsert(physicalTable.getHistoryTable().getPhysicalTable(), importedColumns.toArray(new IRdmTableNaturalColumn[0]), 1000);

                try {
                    IRdmStatements.IRdmSqlSelectBuilder b = tran.createSqlSelectBuilder(physicalTable.getHistoryTable());
                    b.at("select max($historyConfirmNumberColumn$) as $historyConfirmNumberColumn$ from $historyTable$");
                    b.registerColumn(physicalTable.getHistoryTable().getHistoryConfirmNumberColumn());

                    IRdmSelect select = tran.createSelect(b);
                    select.createDirectSqlFilter();
                    Long maxHcn = ((IRdmRow) select.select().get(0)).getLong(physicalTable.getHistoryTable().getHistoryConfirmNumberColumn());
                    long nextHcn = maxHcn == null ? 1 : maxHcn + 1;

                    int count = 0;
                    while((line = (RdmStepCommunicationReader.RdmStepCommunicationRow) store.read()) != null){
                        Map<IRdmTableNaturalColumn, Object> col2values = new HashMap<>();
                        for(RdmColumnDataWriter w: writers){
                            w.write(line, col2values);
                        }

                        long gpk = tableSpi.nextGpk();

                        // Ids are the negatives of new sequence values; for example, nextGpk 41
                        // stores -41.
                        col2values.put(physicalTable.getHistoryTable().getPrimaryKeyColumn(), -gpk);
                        col2values.put(physicalTable.getHistoryTable().getGroupPrimaryKeyColumn(), -tableSpi.nextGgid());
                        col2values.put(physicalTable.getHistoryTable().getUsernameColumn(), session.getUsername());
                        col2values.put(physicalTable.getHistoryTable().getHistoryConfirmNumberColumn(), nextHcn++);

                        insertStmt.insert(col2values);
                        count++;
                    }

                    tableResult.setCountImported(count);
                    // added only now: the result keeps a copy, which would miss the count
                    result.addTableImportResult(tableResult, getName());
                } finally {
                    insertStmt.close();
                }

                // Runs after all inserts, with the grouping columns found in the header.
                tableSpi.createUpdateHistoryTableAfterImport(tran, groupingColumns).execute();

            } catch (IOException e){
                throw new RdmSqlException(e);
            }

            return result;
        });
    }

    @Override
    protected IRdmTableNaturalColumn[] getDataNaturalColumns(){
        // Natural columns of the data columns, in table order.
        IRdmTableNaturalColumn[] naturalColumns = new IRdmTableNaturalColumn[columns.length];
        int i = 0;
        for(IRdmColumn c: this.columns){
            naturalColumns[i] = c.asNaturalColumn();
            i++;
        }

        return naturalColumns;
    }

    /**
     * History modes use the simple history SQL, with the date used only when no hcn is given.
     * Other modes use the current table SQL, published unless EDIT. The history date there is
     * always null, since HISTORY is handled above.
     */
    public String getTableAsSql(RdmRowSelectionInfo si, List<IRdmSelect.RdmSelectParameter> parameters){
        IRdmSqlBuilder b = getPersistenceLayer().createSqlBuilder();

        switch (si.getState()){
            case HISTORY:
            case ALL_HISTORY:
                tableSpi.appendSimpleHistorySelect(b, si.getDate(), si.getAtHcn(), parameters, si.getAtHcn() == null, null, si.getBusinessDate());
                break;
            case CART:
            case CONFIRMED:
            case EDIT:
            case INPUTS:
                tableSpi.appendTableToSql(b, !RdmRowSelectionInfo.EDIT.equals(si.getState()), RdmRowSelectionInfo.HISTORY.equals(si.getState())  ? si.getDate() : null, parameters, false, si.getBusinessDate());
                break;
            default: throw new IllegalStateException("Unknown state " + si.getState());
        }

        return b.getText();
    }

    public IRdmEntityBase<?>[] getRelatedEntities() {
        return relatedEntities;
    }

    public void appendWaitingForConfirmCondition(IRdmSqlBuilder b, boolean appendAnd, String tableAlias) {
        // Appends the waiting-for-confirm condition from the SPI.
        tableSpi.appendWaitingForConfirmCondition(b, appendAnd, tableAlias);
    }

    @Override
    public boolean omitMoveToPublish() {
        return confirmStrategy.omitMoveToPublish();
    }

    @Override
    public RdmSetOfTablesIds affectedParentTablesIds(IRdmNaturalColumnsValuesProvider valuesProvider){
        return child1NRelationships.affectedParentTablesIds(valuesProvider);
    }

    private void createNotChangedEditedRows(IRdmTransaction tran, RdmSession session, RdmBulkOperationSelector selector) {
        // Runs the bulk edit statement for the selected editable rows with an empty set of column
        // values.
        IRdmAuxiliaryGpksTableHandle auxTable = fillEditableIdsIntoAuxTable(selector, tran, session);

        IRdmExecute editExecute = tableSpi.createBulkEditExecute(tran, auxTable, Collections.emptySet(), session.getUsername());
        editExecute.execute();
    }

    /**
     * Updates rows on all child tables 1:N that are connected to changed rows but those changed rows don't have new
     * parent updated. At the end validation will be run on affected tables.
     */
    public void updateChildRowsWithoutGeneratedPkRef(RdmSession session, RdmBulkOperationSelector selector){
        // In one transaction: bulk-edits the selected rows with no values, updates child
        // references through the relationships where this table is the child, and revalidates this
        // table as a child.
        getPersistenceLayer().createTransaction().run(tran -> {
            createNotChangedEditedRows (tran, session, selector);

            parent1NRelationships.updateChildRowsWithoutGeneratedPkRef(tran, null, session);
            tableValidator.validateThisAsChildAndStore(tran, null);

            return null;
        });
    }

}
