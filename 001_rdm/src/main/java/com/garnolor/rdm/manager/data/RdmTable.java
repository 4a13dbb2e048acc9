package com.garnolor.rdm.manager.data;

import com.garnolor.auditing.bus.IEventBus;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.mdm.be.shared.sql.IRdmProgressMonitor;
import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.dblayer.persistence.IRdmAfterTableCreateSqlRunner;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.RdmIdsAuxiliaryTablesPool;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.IRdmAuxiliaryGpksTableHandle;
import com.garnolor.rdm.manager.RdmConfigurationModel;
import com.garnolor.rdm.manager.RdmOperationsScheduler;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.RdmStaticConfigurationContainer;
import com.garnolor.rdm.manager.UsernameValuesProvider;
import com.garnolor.rdm.manager.cart.IRdmCart;
import com.garnolor.rdm.manager.config.IRdmExecutionPlanConfig;
import com.garnolor.rdm.manager.config.IRdmRecordEnricherConfig;
import com.garnolor.rdm.manager.config.IRdmValidatorConfig;
import com.garnolor.rdm.manager.config.RdmEntityConfig;
import com.garnolor.rdm.manager.config.RdmUsersGroupConfig;
import com.garnolor.rdm.manager.config.RdmValidatorsConfig;
import com.garnolor.rdm.manager.config.inputs.IRdmGrouperConfig;
import com.garnolor.rdm.manager.config.security.RdmTokenAuthConfig;
import com.garnolor.rdm.manager.data.relationships.Rdm1NRelationship;
import com.garnolor.rdm.manager.data.relationships.Rdm1NRelationships;
import com.garnolor.rdm.manager.data.relationships.RdmMNRelationship;
import com.garnolor.rdm.manager.data.validations.RdmRelatedTableValidator;
import com.garnolor.rdm.manager.data.validations.RdmTableValidationsStorage;
import com.garnolor.rdm.manager.data.validations.RdmTableValidatorConfig;
import com.garnolor.rdm.manager.data.workflow.IRdmWorkflowAllTablesEngine;
import com.garnolor.rdm.manager.persistence.IRdmManagerSpi;
import com.garnolor.rdm.manager.persistence.IRdmPersistenceFactory;
import com.garnolor.rdm.manager.persistence.IRdmTableSpi;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;
import com.garnolor.rdm.manager.tasks.RdmSystem;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

public class RdmTable extends RdmEntity {
    private static final String KEY_INPUT = "input";

    private static final String ROW_IDS_TABLE_NAME = "rids";

    private static final String ROW_IDS_COLUMN_NAME = "rowid";

    private static final int MAX_DEPENDENT_ROWS_DISPLAYED = 50;

    private final RdmSystem[] systems;

    private final IRdmTableConfirmStrategy confirmStrategy;

    private final RdmTableRowIdsAuxiliaryTablesPool rowIdsAuxiliaryTablesPool;

    private IRdmEntityBase<?>[] relatedEntities;

    private RdmBusinessDates businessDates;

    private RdmTableValidationsStorage validationsStorage;

    private final RdmUsersGroupConfig businessOwners;

    private final RdmUsersGroupConfig additionalOwners;

    private final String docLink;

    private IRdmRecordEnricherConfig.IRdmEnricher enricher = null;

    private final IRdmServerMessages<RdmMessageTO> serverMessages;

    private final UsernameValuesProvider usernameValuesProvider;

    private IRdmWorkflowAllTablesEngine workflowEngine;

    private IRdmTableSpi tableSpi;

    private RdmColumn[] columns;

    private final List<RdmUniqueKey> uniqueKeys = new ArrayList<>();

    private List<Rdm1NRelationship> selfRelationships = new ArrayList<>();

    private Rdm1NRelationships child1NRelationships;

    private Rdm1NRelationships parent1NRelationships;

    private Collection<RdmMNRelationship> parentMNRelationships;

    private final RdmPhysicalDescriptionsForEntity physicalTable;

    private RdmTableValidator tableValidator;

    private RdmTableFilter defaultOrder;

    private RdmTableFilter.IRdmDataColumnProvider columnProviderInstance;

    private final boolean isShowInAllTables;

    private final IRdmPersistenceFactory persistenceFactory;

    private IRdmGrouperConfig.IRdmGrouperCreator grouperCreator = null;

    private final IRdmExecutionPlanConfig.IRdmExecutionPlan executionPlan;

    private final RdmTokenAuthConfig tokenAuthConfig;

    private static final String KEY_IMPORT = "import";

    private final RdmLockManager.RdmLocalLockManager<RdmTable> lockManager;

    private final IEventBus eventBus;

    private List<RdmTableInput> inputTables;

    private RdmTableInput importTableInput;

    /**
     * Pool whose handles also expose the row-id column. Every other call is passed straight to the
     * handle from the parent pool.
     */
    public static class RdmTableRowIdsAuxiliaryTablesPool extends RdmIdsAuxiliaryTablesPool {
        public RdmTableRowIdsAuxiliaryTablesPool(final String prefix, final IRdmPersistenceLayer persistanceLayer,
                                                 ILogger logger, IRdmTableNaturalColumn rowIdColumn,
                                                 IRdmAfterTableCreateSqlRunner afterTableCreateSqlRunner) {
            super(prefix, persistanceLayer, logger, rowIdColumn, afterTableCreateSqlRunner);
        }

        /**
         * Wraps the parent's handle instead of replacing it, so the count, result set and physical
         * table all come from the same underlying table.
         */
        @Override
        public IRdmRowIdAuxiliaryGpksTableHandle getTable(IRdmTransaction tran) {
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
                    // Looks the column up by the same "rowid" name the constructor used to create
                    // it, so both names must stay in step through ROW_IDS_COLUMN_NAME.
                    return tableHandle.getColumn(ROW_IDS_COLUMN_NAME);
                }

            };
        }
    }

    /**
     * Auxiliary ids table handle that also gives direct access to its row-id column.
     */
    public interface IRdmRowIdAuxiliaryGpksTableHandle extends RdmIdsAuxiliaryTablesPool.IRdmTableHandle {
        IRdmTableNaturalColumn getRowidColumn();
    }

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
     * Returns the child 1:N relationships that pass the test, as an Optional from getChildSubset.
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

    public RdmTable(RdmPhysicalDescriptionsForEntity physicalTable, IRdmPersistenceLayer persistanceLayer,
                    IRdmPersistenceFactory persistenceFactory, IRdmManagerSpi managerSpi, ILogger logger,
                    RdmEntityConfig config, RdmSystem[] systems, RdmOperationsScheduler scheduler,
                    RdmLockManager lockManager,
                    RdmStaticConfigurationContainer.RdmTableIdsAuxiliaryTablesPool idsAuxTablesPool,
                    IRdmExecutionPlanConfig.IRdmExecutionPlan executionPlan, IRdmTableConfirmStrategy confirmStrategy,
                    IRdmAfterTableCreateSqlRunner afterTableCreateSqlRunner, IEventBus eventBus,
                    IRdmServerMessages<RdmMessageTO> serverMessages, UsernameValuesProvider usernameValuesProvider,
                    RdmTokenAuthConfig tokenAuthConfig) {
        // When the config has no label, the physical table's name is used as the label.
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
        // Each table gets its own local lock manager, created from the shared one and bound to
        // this instance.
        this.lockManager = lockManager.createLocalManager(this);
        this.eventBus = eventBus;
        this.serverMessages = serverMessages;
        this.usernameValuesProvider = usernameValuesProvider;
        this.tokenAuthConfig = tokenAuthConfig;
        // Row-id auxiliary tables use the "rids" prefix and a single STRING column named "rowid".
        // The column created here is the one getRowidColumn() later finds by name.
        this.rowIdsAuxiliaryTablesPool = new RdmTableRowIdsAuxiliaryTablesPool(ROW_IDS_TABLE_NAME, persistanceLayer,
                logger, persistanceLayer.createNaturalColumn1(ROW_IDS_COLUMN_NAME, RdmColumnType.STRING, null),
                afterTableCreateSqlRunner);
    }

    public void initValidators(IRdmValidatorConfig[] validatorConfigs, IRdmRecordEnricherConfig[] enrichersConfigs, Collection<RdmValidatorsConfig.RdmRelatedValidatorMessengerConfig> relatedValidatorConfigs,
                               RdmTableValidatorConfig.IRdmTablesSqlSelectProvider sqlProvider,
                               Map<String, RdmTableValidationsStorage> table2validationStorages, RdmConfigurationModel resourceProvider)
            throws RdmException {
        Collection<RdmRelatedTableValidator> relatedValidators = new ArrayList<>();
        for (RdmValidatorsConfig.RdmRelatedValidatorMessengerConfig rv : relatedValidatorConfigs) {
            RdmTableValidatorConfig validatorConfig = rv.getValidator();
            // Uses Map.get, so an entity name missing from table2validationStorages passes null as
            // the storage.
            relatedValidators.add(new RdmRelatedTableValidator(
                    table2validationStorages.get(rv.getEntityName()),
                    validatorConfig.createValidator(sqlProvider, getPersistenceLayer(), serverMessages),
                    physicalTable.getGpkColumn(),
                    validatorConfig.getName(),
                    rv.getEditType()));
        }
        // Reads keys, relationships, columns, table SPI, business dates and parent M:N
        // relationships as they are at call time. Any of these not yet assigned are passed as
        // null, so this must run after they are set up. getTableValidator() returns null until
        // then.
        tableValidator = new RdmTableValidator(getName(), this.uniqueKeys,
                this.child1NRelationships,
                this.parent1NRelationships,
                this.physicalTable, validatorConfigs, this.columns, this.tableSpi, this.idsAuxiliaryTablesPool, relatedValidators.toArray(new RdmRelatedTableValidator[0]), this.businessDates, this.parentMNRelationships, createChildMNRelationships(), resourceProvider, tokenAuthConfig, serverMessages);

        // With null or empty enricher configs, enricher stays null rather than becoming an empty
        // composed enricher.
        if (enrichersConfigs != null && enrichersConfigs.length > 0){
            IRdmRecordEnricherConfig.IRdmEnricher[] enrichers = new IRdmRecordEnricherConfig.IRdmEnricher[enrichersConfigs.length];
            // One enricher per config, in config order, combined into a single composed enricher.
            for (int i = 0; i < enrichers.length; i++) {
                enrichers[i] = enrichersConfigs[i].createValidator(this.columns, this.tokenAuthConfig);
            }
            this.enricher = new RdmComposedEnricher(enrichers);
        }


    }

    /**
     * Gathers every M:N relationship reported by runForAllMNRelationships into a new list for the
     * validator.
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
     * Keeps the table's own column order and drops any column whose name the security filter does
     * not contain. If no names match, the result is empty.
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
     * Same as the full overload, without a cart ids provider.
     */
    public RdmRowResultSet findRows(int offset, int count, RdmTableFilter filter,
                                    RdmRowSelectionInfo si, long[] outCount, RdmSecurityFilter securityFilter,
                                    RdmSession session) {
        return findRows(offset, count, filter, si, outCount, securityFilter, session, null);
    }


    /**
     * Opens a transaction of its own and always finishes it, even when the select throws. The null
     * check covers createTransaction failing before tran is assigned.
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
     * Runs on the caller's transaction and leaves finishing it to the caller.
     */
    public RdmRowResultSet findRows(final IRdmTransaction tran, final int offset, final int count,
                                    final RdmTableFilter filter, final RdmRowSelectionInfo si, final long[] outCount,
                                    final RdmSecurityFilter securityFilter, final RdmSession session) {
        return scheduler.runSynchronously(monitoring -> {
            return findRows(tran, offset, count, filter, si, outCount, securityFilter, session, monitoring, null);
        }, session, "Select from '" + getLabel() + "'.");
    }

    /**
     * Dispatches on the selection state. HISTORY and ALL_HISTORY have their own readers.
     * CONFIRMED, EDIT and CART share one reader, and any other state, INPUTS included, throws.
     */
    RdmRowResultSet findRows(final IRdmTransaction tran, final int offset, final int count,
                             final RdmTableFilter filter, final RdmRowSelectionInfo si, final long[] outCount,
                             final RdmSecurityFilter securityFilter, final RdmSession session,
                             IRdmProgressMonitor monitoring, IRdmCart.IRdmCartIdsProvider cartIdsProvider) {
        // The default order is merged into the caller's filter. The select and the row reading
        // below then work from the same merged filter.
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
            // Only CONFIRMED reads confirmed rows alone. EDIT and CART both pass false.
            return findRowsInternal(tran, filterMergedWithDefaultFitler, RdmRowSelectionInfo.CONFIRMED.equals(si.getState()), outCount,
                    securityFilter, monitoring, select, session, si);
        }
        throw new IllegalStateException("Internal error, row selection mode is not supported : " + si.getState());
    }

    private IRdmAuxiliaryGpksTableHandle getIdsAuxTable(IRdmTransaction tran, IRdmCart.IRdmCartIdsProvider cartIdsProvider) {
        return cartIdsProvider == null ? null : cartIdsProvider.createIdsAux(tran);
    }

    /**
     * Builds the select for the given state and accepts the same states as findRows. The ids aux
     * table is passed only to the edit/confirmed select; history selects ignore it.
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

        // Any state other than CONFIRMED, EDIT or CART, history having returned above, is rejected
        // here.
        if (!RdmRowSelectionInfo.CONFIRMED.equals(si.getState()) && !RdmRowSelectionInfo.EDIT.equals(si.getState()) && !RdmRowSelectionInfo.CART.equals(si.getState())) {
            throw new IllegalStateException("Internal error, row selection mode is not supported : " + si.getState());
        }
        boolean confirmedOnly = RdmRowSelectionInfo.CONFIRMED.equals(si.getState());
        IRdmSelect select =
                prepareEditOrConfirmedRowsSelect(tran, offset, count, filterMergedWithDefaultFitler, confirmedOnly, securityFilter, session, si, idsTableFilterEditOrConfirmedRows);
        return select;
    }

    /**
     * Count counterpart of findRows. It runs under the scheduler with the session and a label for
     * the task, and finishes its transaction in a finally block.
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
     * Opens its own transaction and finishes it in all cases, including when an unsupported state
     * throws.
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

            // Only CONFIRMED and EDIT are counted here, with confirmed-only set for CONFIRMED.
            // INPUTS is counted separately below, and any other state throws.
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
     * Picks the input tables to read. When the import input applies, it is returned alone.
     * Otherwise the result is the inputs selected directly plus the input tables of every selected
     * system. The set drops a table picked both ways.
     */
    private Collection<RdmTableInput> getInputTables(RdmRowSelectionInfo si, boolean addInputImportForShowing) {
        Set<RdmTableInput> selectedInputTables = new HashSet<>();
        // With addInputImportForShowing true, only isShowInputImport() selects the import input.
        // With it false, isInputImport() alone is enough as well.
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
     * Reads the input rows that depend on the main row with the given id, from the selected input
     * tables, paged by offset and count.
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
        // Passing true means the import input is taken only when the selection asks to show it.
        Collection<RdmTableInput> selectedInputTables = getInputTables(si, true);
        IRdmTableSpi.RdmCreateFindInputsMainRowsMessenger selectMessenger = tableSpi.createFindInputsDependentRows(tran,
                selectedInputTables, offset, count, session.getUsername(), id, si.isInputsEdited(), si.getDate(),
                si.getInputShowRepresentants(), si.getComparedColumnNames(this.getName(), getColumnNames()),
                si.getBusinessDate(), representantsTable);
        IRdmSelect select = selectMessenger.getSelect();
        // The caller's filter orders go onto the select first.
        filter.addOrders(select.getFilter(), createColumnProvider(select));
        // Source id and then the order column are added after the filter's orders, so rows of one
        // source stay together in a fixed order.
        select.getFilter().addColumnOrderBy(selectMessenger.getSourceIdColumn(), false);
        select.getFilter().addColumnOrderBy(selectMessenger.getOrderColumn(), false);
        return initFields(tran, securityFilter, outCount, selectedInputTables, selectMessenger, select, si, filter,
                session, false, si.getInputShowRepresentants(), true, monitoring, representantsTable);
    }

}
