/*
 * Coordinates reference-data management on the server: the constructor builds the configuration
 * container, the operations scheduler and the client settings, creates or checks every database
 * structure, and prepares one persistence adapter per configured table. After that, most lookup
 * methods delegate to the configuration container. Row workflow actions (confirm, reject, undo,
 * return to edit, move to waiting for confirm, imports) share one pattern: lock the tables,
 * collect row ids per table in a transaction-bound container, run the work as a scheduler
 * operation, then dispose the container with the commit decision. The HCN sequence, lock manager,
 * persistence layer and manager SPI are shared across all these operations, and dispose() releases
 * them when the manager is shut down.
 */
package com.garnolor.rdm.manager;

import com.garnolor.auditing.bus.IEventBus;
import com.garnolor.dqc.commons.event.ListenerCollection;
import com.garnolor.dqc.commons.util.MultiHashMap;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;
import com.garnolor.mdm.be.shared.filesystem.FilesystemException;
import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.mdm.be.shared.messages.ServerMessageSeverity;
import com.garnolor.mdm.be.shared.sql.IRdmProgressMonitor;
import com.garnolor.mdm.be.shared.sql.RdmNullMonitoring;
import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.mdm.be.shared.sql.date.RdmInfiniteDate;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.communication.RdmStepCommunicationReader;
import com.garnolor.rdm.commons.communication.RdmStepCommunicationWriter;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.commons.exceptions.RdmExecException;
import com.garnolor.rdm.commons.types.RdmEditedState;
import com.garnolor.rdm.commons.types.RdmMoveToEditActionType;
import com.garnolor.rdm.config.category.RdmCategoryItem;
import com.garnolor.rdm.dblayer.persistence.IRdmBatchInsertStmt;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmInsertStmt;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction.IRdmDisposable;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition;
import com.garnolor.rdm.dblayer.persistence.physical.RdmPhysicalTable;
import com.garnolor.rdm.manager.RdmMultipleTablesOperation.IRdmMultipleTablesOperationAction;
import com.garnolor.rdm.manager.RdmMultipleTablesOperation.IRdmMultipleTablesOperationIdsProvider;
import com.garnolor.rdm.manager.RdmMultipleTablesOperation.RdmMultipleTablesOperationIds;
import com.garnolor.rdm.manager.RdmMultipleTablesOperation.RdmMultipleTablesOperationIdsContainer;
import com.garnolor.rdm.manager.RdmOperationsScheduler.RdmOperationHandler;
import com.garnolor.rdm.manager.RdmOperationsScheduler.RdmOperationResult;
import com.garnolor.rdm.manager.RdmTagsExportHeader.RdmTagsExportTableColumnDesc;
import com.garnolor.rdm.manager.RdmTagsExportHeader.RdmTagsExportTableDesc;
import com.garnolor.rdm.manager.RdmTagsExportHeader.RdmTagsExportType;
import com.garnolor.rdm.manager.boot.RdmRepairingPublishedDataSession;
import com.garnolor.rdm.manager.cart.IRdmCart;
import com.garnolor.rdm.manager.cart.RdmCart;
import com.garnolor.rdm.manager.config.customizations.contributions.MenuContributionModel;
import com.garnolor.rdm.manager.config.customizations.contributions.RdmContributedMenuEntryConfig;
import com.garnolor.rdm.manager.config.customizations.contributions.RdmMenuContributorConfig;
import com.garnolor.rdm.manager.config.customizations.contributions.RdmMenuContributorsConfig;
import com.garnolor.rdm.manager.config.dataServices.RdmDataServicesConfigBean;
import com.garnolor.rdm.manager.config.login.RdmLoginConfigBean;
import com.garnolor.rdm.manager.config.security.RdmTokenAuthConfig;
import com.garnolor.rdm.manager.config.validations.RdmAbstractConfirmFinalValidationConfig.IRdmConfirmFinalValidation.RdmConfirmFinalValidationResult;
import com.garnolor.rdm.manager.config.validations.RdmSoapCallConfirmFinalValidationConfig.SoapSerializer;
import com.garnolor.rdm.manager.config.validations.SoapConfig;
import com.garnolor.rdm.manager.customization.contributors.MenuContributedEntryInstance;
import com.garnolor.rdm.manager.customization.contributors.RdmContributorContext;
import com.garnolor.rdm.manager.data.IRdmColumn;
import com.garnolor.rdm.manager.data.IRdmEntity;
import com.garnolor.rdm.manager.data.IRdmEntityBase;
import com.garnolor.rdm.manager.data.IRdmSecurityFilterProvider;
import com.garnolor.rdm.manager.data.RdmColumn;
import com.garnolor.rdm.manager.data.RdmConfirmChanges;
import com.garnolor.rdm.manager.data.RdmConfirmResult;
import com.garnolor.rdm.manager.data.RdmEntity;
import com.garnolor.rdm.manager.data.RdmHierarchy;
import com.garnolor.rdm.manager.data.RdmHierarchyStructureNode;
import com.garnolor.rdm.manager.data.RdmLockManager;
import com.garnolor.rdm.manager.data.RdmRequiredStatementsTableSummaryRow;
import com.garnolor.rdm.manager.data.RdmRowEditState;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;
import com.garnolor.rdm.manager.data.RdmSecurityException;
import com.garnolor.rdm.manager.data.RdmSecurityFilter;
import com.garnolor.rdm.manager.data.RdmServerRangeType;
import com.garnolor.rdm.manager.data.RdmSetOfTablesIds;
import com.garnolor.rdm.manager.data.RdmTable;
import com.garnolor.rdm.manager.data.RdmTable.RdmGetRejectRowsIdsMessenger;
import com.garnolor.rdm.manager.data.RdmTableInput;
import com.garnolor.rdm.manager.data.dataSets.RdmSqlDataSet;
import com.garnolor.rdm.manager.data.link.RdmHierarchyViewLink;
import com.garnolor.rdm.manager.data.link.RdmSoftLinksManager;
import com.garnolor.rdm.manager.data.relationships.Rdm1NRelationship;
import com.garnolor.rdm.manager.data.relationships.RdmMNDomain;
import com.garnolor.rdm.manager.data.results.RdmImportResult;
import com.garnolor.rdm.manager.data.results.RdmTablesImportResult;
import com.garnolor.rdm.manager.data.setserializer.IRdmTablesIdsProvider;
import com.garnolor.rdm.manager.data.soap.RdmSoapOperationResult;
import com.garnolor.rdm.manager.data.systems.RdmSystemTable;
import com.garnolor.rdm.manager.data.validations.IRdmValidationContext;
import com.garnolor.rdm.manager.data.validations.RdmRevalidationManager;
import com.garnolor.rdm.manager.data.validations.RdmValidationContext;
import com.garnolor.rdm.manager.data.validations.RdmValidationResultContainer;
import com.garnolor.rdm.manager.data.validations.RdmValidationResultRowsContainer;
import com.garnolor.rdm.manager.data.validations.RdmValidationResultTablesRowsContainer;
import com.garnolor.rdm.manager.data.workflow.IRdmTableRowChangesProvider;
import com.garnolor.rdm.manager.data.workflow.IRdmTablesRowHistoryChangesProvider;
import com.garnolor.rdm.manager.data.workflow.IRdmUserSecurityInfoProvidersProvider;
import com.garnolor.rdm.manager.data.workflow.IRdmWorkflowAllTablesEngine;
import com.garnolor.rdm.manager.data.workflow.IRdmWorkflowAllTablesEngine.RdmWorkflowActionType;
import com.garnolor.rdm.manager.data.workflow.IRdmWorkflowAllTablesSession;
import com.garnolor.rdm.manager.diagrams.IRdmDiagrams;
import com.garnolor.rdm.manager.filters.RdmFilterSearchDefinition;
import com.garnolor.rdm.manager.model.history.RdmHistoryCompareAsyncProducer;
import com.garnolor.rdm.manager.model.view.RdmView;
import com.garnolor.rdm.manager.persistence.HcnSequence;
import com.garnolor.rdm.manager.persistence.IRdmCartSpi;
import com.garnolor.rdm.manager.persistence.IRdmManagerSpi;
import com.garnolor.rdm.manager.persistence.IRdmManagerSpi.IRdmTagTableSpi;
import com.garnolor.rdm.manager.persistence.IRdmManagerSpi.RdmChangedRowidsSelectMessenger;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;
import com.garnolor.rdm.manager.settings.RdmClientSettings;
import com.garnolor.rdm.manager.settings.RdmClientSettings.RdmClientSettingsSplit;
import com.garnolor.rdm.manager.startup.IRdmStartupPhase;
import com.garnolor.rdm.manager.startup.StartupPhaseCode;
import com.garnolor.rdm.manager.startup.context.IRdmApplicationStartupContext;
import com.garnolor.rdm.manager.startup.context.IRdmStartupContext;
import com.garnolor.rdm.manager.tasks.RdmSystem;
import com.garnolor.rdm.proxy.IRdmOperationContext;
import com.garnolor.rdm.templates.server.manager.TemplatesManager;
import com.garnolor.rdm.utils.RdmUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.stream.Collectors;

public class RdmManager {
    /**
     * Row batch size passed to the tag-table batch insert in confirmRowsAsync.
     */
    private final static int BATCH_SIZE = 2000;
    private final IRdmConfigurationContainer configurationContainer;
    /**
     * Taken from the environment's security persistence layer; in this class only readResource
     * uses it, while all table data goes through persistenceLayer.
     */
    private final IRdmPersistenceLayer repositoryPersistenceLayer;
    private final IRdmPersistenceLayer persistenceLayer;
    private final IRdmManagerSpi managerSpi;
    /**
     * Holds one SPI adapter per configured table, in the same order as getTables(). It is built
     * once in the constructor, and the filtered createManagerSpiTables overload later picks
     * subsets from it.
     */
    private final IRdmManagerSpi.IRdmManagerSpiTable[] managerSpiTables;
    /**
     * Runs each long action as a registered operation; all callers either wait for it with
     * runAndWait or start it in the background with runAndDontWait.
     */
    private final RdmOperationsScheduler scheduler;
    private final RdmLockManager lockManager;
    /**
     * Supplies the history confirm number (HCN) that confirmRowsAsync and importSyncData draw once
     * per call and stamp on every row they publish and tag.
     */
    private final HcnSequence hcnSequence;
    private final RdmClientSettings clientSettings;
    /**
     * Daemon timer named after this class, so it does not keep the JVM alive; it is handed out by
     * getTimer and cancelled last in dispose.
     */
    private final Timer timer = new Timer("RdmManager", true);
    private final IRdmCart cart;
    /**
     * The configuration container is registered here in the constructor; confirmRowsAsync fires
     * confirmed() on the proxy only after a committed confirm.
     */
    private final ListenerCollection<IRdmConfirmListener> confirmListeners = new ListenerCollection<>(IRdmConfirmListener.class);
    private final RdmConfigurationModel configurationModel;
    private final SemanticLogger logger = SemanticLoggerFactory.getLogger(RdmManager.class);
    private final IEventBus eventBus;
    /**
     * Passed unchanged to the final confirm validation and to the SOAP serializer.
     */
    private final RdmTokenAuthConfig tokenAuthConfig;

    /**
     * Initialize manager from configuration model.
     *
     * @param configurationModel configuration model
     * @param phaseContext       context
     * @throws RdmException
     */
    public RdmManager(RdmConfigurationModel configurationModel, IRdmApplicationStartupContext phaseContext) throws RdmException {
        this.eventBus = phaseContext.getEnvironment().getEventBus();
        this.configurationModel = configurationModel;
        this.lockManager = phaseContext.getEnvironment().getLockManager();
        RdmEnvironment env = phaseContext.getEnvironment();
        this.persistenceLayer = env.getPersistenceLayer();
        this.repositoryPersistenceLayer = env.getSecurityPersistenceLayer();
        this.tokenAuthConfig = env.getTokenAuthConfig();

        // The configured interval is multiplied by 1000 before it reaches the scheduler, so a
        // setting of 30 becomes 30000.
        this.scheduler = new RdmOperationsScheduler(configurationModel.getMoveOperationToBackgroundIntervalSecs() * 1000, configurationModel.isSendLongOperationToThreads(),
                phaseContext.getEnvironment().getEventBus());
        this.configurationContainer = new RdmStaticConfigurationContainer(phaseContext.getEnvironment());
        // When the configuration has no physical adjustments, null is passed in place of the
        // client-settings adjustments rather than failing.
        this.clientSettings = new RdmClientSettings(env.getPersistenceLayer(), phaseContext,
                configurationModel.getPhysicalAdjustments() == null ? null : configurationModel.getPhysicalAdjustments().getClientSettings(),
                configurationContainer.getAfterTableCreationRunner(), env.getUsernameValuesProvider().createUsernameSqlType());
        // The listener is registered before init so the container receives confirm notifications
        // from the first confirm on.
        confirmListeners.addListener(configurationContainer);
        // init returns the manager SPI used for bulk operations, tags, imports and the cart; the
        // steps below read tables, systems and runners from the container, so they must run after
        // this call.
        managerSpi = configurationContainer.init(configurationModel, phaseContext, scheduler);

        // Table creation runs as a startup step whose failures land in the message storage; a
        // fatal there aborts construction with an exception.
        ensureDBStructures(phaseContext, configurationContainer);
        if (phaseContext.getMessageStorage().hasFatals()) {
            throw new RdmException(new IllegalStateException("Ensuring tables has failed"));
        }

        // System tables are created after the main tables; a SQLException from any of them is
        // wrapped in RdmSqlException and stops construction.
        for (RdmSystem system : configurationContainer.getSystems()) {
            for (RdmSystemTable systemTable : system.getSystemTables()) {
                try {
                    systemTable.createSqlTables(getPersistenceLayer(), phaseContext);
                } catch (SQLException e) {
                    throw new RdmSqlException("Error creating tables", e);
                }
            }
        }
        managerSpi.ensureTables(phaseContext);
        // The SPI adapters need both the configured tables and their physical descriptions, so
        // they are built only after every structure exists.
        managerSpiTables = createManagerSpiTables(configurationContainer.getTables(), configurationContainer.getPhysicalTables());
        this.hcnSequence = env.getHcnSequence();
        // The sequence is told about every configured table before any confirm can draw a number
        // from it.
        this.hcnSequence.considerTables(getTables());
        this.cart = new RdmCart(managerSpi.getCartTable(), this.persistenceLayer);
        // Unlike fatals above, an ERROR severity does not throw: the manager is fully built, and
        // the startup run is only asked to break.
        if (ServerMessageSeverity.ERROR.equals(phaseContext.getSeverity())) {
            phaseContext.breakRun();
        }
    }

    /**
     * Wraps table creation in one startup step coded SETUP_TABLE. The step collects every physical
     * table produced by each RdmTable, lets the persistence layer ensure them with both
     * after-creation runners, and reports each returned per-table difference. Sequences are
     * created only after all tables exist.
     */
    private void ensureDBStructures(IRdmStartupContext phaseContext, IRdmConfigurationContainer staticContainer) {
        final RdmTable[] tables = staticContainer.getTables();
        phaseContext.runStep(new IRdmStartupPhase() {
            @Override
            public void run(IRdmStartupContext ctx) throws Exception {
                // Each RdmTable may yield several physical tables, so the per-table collections
                // are flattened into a single list before one ensureTables call.
                Collection<IRdmPersistenceLayer.IRdmPhysicalTable> physicalTables = Arrays.stream(tables)
                        .map(table -> table.createSqlTables(ctx))
                        .flatMap(Collection::stream)
                        .collect(Collectors.toList());

                persistenceLayer.ensureTables(physicalTables,
                        configurationContainer.getPersistenceAfterTableCreationRunner(),
                        configurationContainer.getAfterTableCreationRunner()).forEach((table, diff) ->
                        persistenceLayer.maybeReportDiff(table.getName(), diff, ctx));

                for (RdmTable table : tables) {
                    table.createSequences();
                }
            }

            @Override
            public String getName() {
                // Two tables named A and B give the step name "Creating structures in database for
                // tables: 'A', 'B'".
                String tableNames = Arrays.stream(tables)
                        .map(RdmTable::getName)
                        .map(name -> "'" + name + "'")
                        .collect(Collectors.joining(", "));
                return "Creating structures in database for tables: " + tableNames;
            }

            @Override
            public StartupPhaseCode getCode() {
                return StartupPhaseCode.SETUP_TABLE;
            }
        });
    }

    /**
     * Builds one adapter per table at the same index. Each adapter captures the table, its name
     * and the physical description found under that name. The physical getters read from the
     * captured description; the waiting-for-confirm condition is delegated to the RdmTable.
     */
    private static IRdmManagerSpi.IRdmManagerSpiTable[] createManagerSpiTables(RdmTable[] tables, Map<String, RdmPhysicalDescriptionsForEntity> physicalTables) {
        IRdmManagerSpi.IRdmManagerSpiTable[] spiTables = new IRdmManagerSpi.IRdmManagerSpiTable[tables.length];
        for (int i = 0; i < spiTables.length; i++) {
            final RdmTable t = tables[i];
            final String tn = t.getName();
            final RdmPhysicalDescriptionsForEntity physicalTable = physicalTables.get(tn);
            spiTables[i] = new IRdmManagerSpi.IRdmManagerSpiTable() {
                @Override
                public RdmPhysicalTable getTable() {
                    return physicalTable.getTable();
                }

                @Override
                public RdmPhysicalTable getEditTable() {
                    return physicalTable.getEditTable();
                }

                @Override
                public IRdmTableNaturalColumn getPrimaryKey() {
                    return physicalTable.getGpkColumn();
                }

                @Override
                public IRdmTableNaturalColumn getDeleteColumn() {
                    return physicalTable.getDeleteColumn();
                }

                @Override
                public IRdmTableNaturalColumn getWorkflowStateColumn() {
                    return physicalTable.getWorkflowStateColumn();
                }

                @Override
                public String getName() {
                    return tn;
                }

                // Lets the SPI's SQL builder add this table's own rule for rows waiting for
                // confirm, with or without a leading AND and using the given alias.
                @Override
                public void appendWaitingForConfirmCondition(IRdmSqlBuilder b, boolean appendAnd, final String tableAlias) {
                    t.appendWaitingForConfirmCondition(b, appendAnd, tableAlias);
                }
            };
        }
        return spiTables;
    }

    public RdmTable[] getTables() {
        return configurationContainer.getTables();
    }

    public RdmView[] getViews() {
        return configurationContainer.getViews();
    }

    public RdmSqlDataSet[] getDataSets() {
        return configurationContainer.getDataSets();
    }

    /**
     * Passes mustExist=false; getImportTables and getInputsTables check the result for null to
     * detect unknown names.
     */
    public RdmTable getTable(String tableName) {
        return configurationContainer.getTable(tableName, false);
    }

    public RdmView getView(String viewName, boolean mustExist) {
        return configurationContainer.getView(viewName, mustExist);
    }

    public RdmSqlDataSet getDataSet(String dataSetName, boolean mustExist) throws RdmExecException {
        return configurationContainer.getDataSet(dataSetName, mustExist);
    }

    public IRdmEntity getEntity(String entityName, boolean mustExist) throws RdmExecException {
        return configurationContainer.getEntity(entityName, mustExist);
    }

    public IRdmEntityBase<?> getEntityBase(String entityName, boolean mustExist) throws RdmExecException {
        return configurationContainer.getEntityBase(entityName, mustExist);
    }

    public Rdm1NRelationship get1NRelationship(String referenceName) {
        return configurationContainer.get1NRelationship(referenceName);
    }

    public RdmMNDomain getMNRelationship(String domainName) {
        return configurationContainer.getMNRelationship(domainName);
    }

    /**
     * Public entry point over all tables (a null id set): it runs synchronously on the scheduler
     * and opens its own transaction, finishing it in finally whether or not the select throws.
     */
    public List<RdmEditTableSummary> findEditedTables(IRdmOperationContext opContext, IRdmSecurityFilterProvider securityFilterProvider, RdmSession session) {
        return scheduler.runSynchronously(monitoring -> {
            IRdmTransaction tran = null;
            try {
                tran = getPersistenceLayer().createTransaction();
                return findEditedTables(tran, opContext, null, securityFilterProvider);
            } finally {
                if (tran != null) {
                    tran.finish();
                }
            }
        }, session, "Find rows to be confirmed summary.");
    }

    /**
     * Returns one summary per table that has pending edits and that the caller may see. An empty
     * permitted-table list returns an empty list without querying. In cart range the select is
     * restricted through the cart SPI; otherwise cart is null and the select covers everything the
     * security filters allow.
     */
    private List<RdmEditTableSummary> findEditedTables(IRdmTransaction tran, IRdmOperationContext opContext,
            RdmSetOfTablesIds tableIds, IRdmSecurityFilterProvider securityFilterProvider) throws RdmException {
        final IRdmManagerSpi.IRdmManagerSpiTable[] tables = createManagerSpiTables(tableIds, securityFilterProvider);

        List<RdmEditTableSummary> tablesSummaries = new ArrayList<>();
        if (tables.length == 0) {
            return tablesSummaries;
        }
        IRdmCartSpi cart = RdmServerRangeType.CART == opContext.getRangeType() ? getCart().getCartSpi() : null;
        // The anonymous provider supplies the permitted SPI tables and, per table, the security
        // filter looked up through the configured RdmTable of the same name.
        IRdmSelect findEditedTablesSelect = managerSpi.createFindEditTablesSelect(cart, opContext.getUsername(), tran, new IRdmManagerSpi.IRdmFindEditSelectTables() {
            @Override
            public IRdmManagerSpi.IRdmManagerSpiTable[] getTables() {
                return tables;
            }

            @Override
            public RdmSecurityFilter getFilter(IRdmManagerSpi.IRdmManagerSpiTable tableSpi) {
                RdmTable t = getTable(tableSpi.getName());
                return securityFilterProvider.getSecurityFilter(t);
            }
        });
        // Each result row carries one table's counts in generated columns. The table name is
        // trimmed to null before it is used to look up the label.
        for (IRdmRow r : findEditedTablesSelect.select()) {
            long countAll = r.getLong(findEditedTablesSelect.getGeneratedColumn(IRdmSelect.RdmGeneratedColumnNames.COUNTALL));
            long countEdited = r.getLong(findEditedTablesSelect.getGeneratedColumn(IRdmSelect.RdmGeneratedColumnNames.COUNTEDITED));
            long countNew = r.getLong(findEditedTablesSelect.getGeneratedColumn(IRdmSelect.RdmGeneratedColumnNames.COUNTNEW));
            long countDeleted = r.getLong(findEditedTablesSelect.getGeneratedColumn(IRdmSelect.RdmGeneratedColumnNames.COUNTDELETED));
            String tableName = StringUtil.trimToNull(r.getString(findEditedTablesSelect.getGeneratedColumn(IRdmSelect.RdmGeneratedColumnNames.TABLENAME)));
            // The constructor takes the counts in the order all, new, edited, deleted; because all
            // four are longs, swapping them would still compile.
            tablesSummaries.add(new RdmEditTableSummary(tableName, countAll, countNew, countEdited, countDeleted, getTable(tableName).getLabel()));
        }
        return tablesSummaries;
    }

    /**
     * Keeps only the adapters whose table is in the requested id set (or all when the set is null)
     * and has a non-null security filter, in configuration order. For ids {A, C} where C has no
     * filter, the result holds only A.
     */
    private IRdmManagerSpi.IRdmManagerSpiTable[] createManagerSpiTables(RdmSetOfTablesIds tablesIds, IRdmSecurityFilterProvider securityFilterProvider) throws RdmException {
        List<IRdmManagerSpi.IRdmManagerSpiTable> subSpiTables = new ArrayList<>();
        for (IRdmManagerSpi.IRdmManagerSpiTable tableSpi : managerSpiTables) {
            RdmTable table = getTable(tableSpi.getName());
            if ((tablesIds == null || tablesIds.getTables().contains(tableSpi.getName())) && securityFilterProvider.getSecurityFilter(table) != null) {
                subSpiTables.add(tableSpi);
            }
        }
        return subSpiTables.toArray(new IRdmManagerSpi.IRdmManagerSpiTable[0]);
    }

    /**
     * Immutable per-table count of rows pending confirm, split into new, edited and deleted, plus
     * the table's display label.
     */
    public static class RdmEditTableSummary {
        private final String tableName;
        private final long allCount;
        private final long newCount;
        private final long editedCount;
        private final long deletedCount;
        private final String tableLabel;

        RdmEditTableSummary(String tableName, long allCount, long newCount, long editedCount, long deletedCount, String tableLabel) {
            this.tableName = tableName;
            this.allCount = allCount;
            this.newCount = newCount;
            this.editedCount = editedCount;
            this.deletedCount = deletedCount;
            this.tableLabel = tableLabel;
        }

        public String getTableName() {
            return tableName;
        }

        public long getAllCount() {
            return allCount;
        }

        public long getNewCount() {
            return newCount;
        }

        public long getEditedCount() {
            return editedCount;
        }

        public long getDeletedCount() {
            return deletedCount;
        }

        public String getTableLabel() {
            return tableLabel;
        }
    }

    /**
     * Accessor for the changed-rowid select: builds its filter and reads the rowid and table name
     * from each result row; createAccessor returns the only implementation shown.
     */
    public interface IRdmTableAccessor {
        void createChangedRowidFilter(RdmFilterDefinition filter, Date to, Date from, String username);

        String getRowidValue(IRdmRow r);

        String getTableName(IRdmRow r);
    }

    /**
     * An empty table array returns an empty result without scheduling anything. Otherwise a helper
     * column named "rid" of STRING type is generated to carry row ids, the matching rowids are
     * collected per table, and each table then loads its own changed rows through its
     * allowed-column filter. Tables with no matching rowids are skipped.
     */
    public RdmChangeRowsResult findChanges(Date from, Date to, RdmTable[] tables, int offset, int count,
            Map<String, RdmSecurityFilter> table2allowableColumns, String username, long[] outCount, Map<String, Long> table2GreaterHcn, RdmRowEditState editState, RdmSession session) {
        if (tables.length == 0) {
            return new RdmChangeRowsResult();
        }
        return scheduler.runSynchronously(monitoring -> {
            final IRdmTableNaturalColumn rowidColumn = persistenceLayer.generateNonExistingColumns(IRdmTableNaturalColumn.EMPTY_ARRAY, new Object[]{"rid", RdmColumnType.STRING})[0];
            MultiHashMap<String, String> rowids = findChangesRowids(from, to, tables, offset, count, username, outCount, table2GreaterHcn, editState, monitoring,
                    rowidColumn, table2allowableColumns);
            RdmChangeRowsResult rows = new RdmChangeRowsResult();
            for (RdmTable t : tables) {
                List<String> tableRowids = rowids.get(t.getName());
                if (tableRowids != null) {
                    rows.addRows(t.findChanges(tableRowids, table2allowableColumns.get(t.getName())));
                }
            }
            return rows;
        }, session, "Find changes.");
    }

    /**
     * Builds the SPI's changed-rowid select for the given tables, HCN limits and edit state, pages
     * it with offset and count, and applies the date and user filter. Rows are grouped by table
     * name; outCount is passed to the select together with the monitor.
     */
    private MultiHashMap<String, String> findChangesRowids(Date from, Date to, RdmTable[] tables,
            int offset, int count, String username, long[] outCount, Map<String, Long> table2GreaterHcn, RdmRowEditState editState, IRdmProgressMonitor monitoring,
            IRdmTableNaturalColumn rowidColumn, Map<String, RdmSecurityFilter> table2allowableColumns) {
        MultiHashMap<String, String> rows = new MultiHashMap<>();
        RdmChangedRowidsSelectMessenger selectMessenger = managerSpi.createChangedRowidsSelect(tables, table2GreaterHcn, editState,
                rowidColumn, table2allowableColumns);
        IRdmTableAccessor tableAccessor = createAccessor(selectMessenger.getFromDateColumn(), selectMessenger.getUsernameColumn(), rowidColumn,
                selectMessenger.getTableNameColumn());
        IRdmSelect select = selectMessenger.getSelect();
        RdmFilterDefinition filter = select.createFilter(offset, count);
        tableAccessor.createChangedRowidFilter(filter, to, from, username);
        for (IRdmRow r : select.select(outCount, monitoring)) {
            String rowid = tableAccessor.getRowidValue(r);
            String tableName = tableAccessor.getTableName(r);
            rows.put(tableName, rowid);
        }
        return rows;
    }

    /**
     * Returns an accessor bound to the select's history-from, username, rowid and table-name
     * columns.
     */
    private IRdmTableAccessor createAccessor(final IRdmTableNaturalColumn naturalFromHistoryColumn,
            final IRdmTableNaturalColumn naturalUsernameColumn, final IRdmTableNaturalColumn rowidColumn, final IRdmTableNaturalColumn naturalTableNameColumn) {
        return new IRdmTableAccessor() {
            @Override
            public void createChangedRowidFilter(RdmFilterDefinition filter, Date to, Date from, String username) {
                RdmFilterDefinition.IRdmFilterExpression dateFilter = null;
                // With both bounds, the condition is from <= column <= to. With only to, it is
                // column <= to (written as to >= column). With only from, it is from <= column.
                // With neither, there is no date condition.
                if (to != null && from != null) {
                    RdmFilterDefinition.IRdmMultiOperator andOp = filter.createMultiOperator("and");
                    dateFilter = andOp;
                    andOp.addExpression(filter.createBinaryOperator("<=", filter.createLiteralExpression(from, naturalFromHistoryColumn.getType()), filter
                            .createColumnExpression(naturalFromHistoryColumn)));
                    andOp.addExpression(filter.createBinaryOperator("<=", filter.createColumnExpression(naturalFromHistoryColumn), filter.createLiteralExpression(to,
                            naturalFromHistoryColumn.getType())));
                } else if (to != null) {
                    dateFilter = filter.createBinaryOperator(">=", filter.createLiteralExpression(to, naturalFromHistoryColumn.getType()),
                            filter.createColumnExpression(naturalFromHistoryColumn));
                } else if (from != null) {
                    dateFilter = filter.createBinaryOperator("<=", filter.createLiteralExpression(from, naturalFromHistoryColumn.getType()),
                            filter.createColumnExpression(naturalFromHistoryColumn));
                }

                // The root is always an AND, possibly empty, so a username condition can join the
                // date condition or stand alone.
                RdmFilterDefinition.IRdmMultiOperator andOp = filter.createMultiOperator("and");
                if (dateFilter != null) {
                    andOp.addExpression(dateFilter);
                }
                if (username != null) {
                    andOp.addExpression(filter.createBinaryOperator("=", filter.createColumnExpression(naturalUsernameColumn),
                            filter.createLiteralExpression(username, naturalUsernameColumn.getType())));
                }
                filter.setRootExpression(andOp);
                // Results are ordered by the history-from column, so offset and count page a
                // stable sequence.
                filter.addColumnOrderBy(naturalFromHistoryColumn, true);
            }

            @Override
            public String getRowidValue(IRdmRow r) {
                return r.getString(rowidColumn);
            }

            @Override
            public String getTableName(IRdmRow r) {
                // The table name is trimmed before grouping, so padded values still match
                // configured table names.
                return r.getString(naturalTableNameColumn).trim();
            }
        };
    }

    /**
     * Counts each table's required statements by fetching all of them (offset 0, count -1) and
     * taking the list size; tables with zero are left out of the summary.
     */
    public List<RdmRequiredStatementsTableSummaryRow> getRequiredStatementsSummary(RdmSession session, final List<RdmTable> tables) {
        return scheduler.runSynchronously(monitoring -> {
            List<RdmRequiredStatementsTableSummaryRow> reqsSummaryRows = new ArrayList<>();
            for (RdmTable t : tables) {
                long[] outCount = new long[1];
                int count = t.getRequiredStatements(0, -1, outCount, null, session, false).size();
                if (count > 0) {
                    reqsSummaryRows.add(new RdmRequiredStatementsTableSummaryRow(t.getName(), t.getLabel(), count));
                }
            }

            return reqsSummaryRows;
        }, session, "Find required statements summary.");
    }

    public RdmSystem[] getSystems() {
        return configurationContainer.getSystems();
    }

    public RdmHierarchy[] getHierarchies() {
        return configurationContainer.getHierarchies();
    }

    public RdmHierarchy getHierarchy(String name) {
        return configurationContainer.getHierarchy(name, false);
    }

    /**
     * Confirms (publishes) pending rows across several tables in one transaction. The HCN is drawn
     * and the time cut to seconds up front, so every confirmed row in the call shares both. Only
     * tables that still have permitted pending edits take part. The outer finally disposes the id
     * container with commit false on every exit path, including the early return and exceptions
     * raised before action.run.
     */
    public RdmConfirmResult confirmRowsAsync(final RdmSetOfTablesIds tableIds, final IRdmOperationContext context,
            final IRdmTablesRowHistoryChangesProvider changesProvider, final Date now, final IRdmSecurityFilterProvider securityFilterProvider)
            throws RdmException {
        // Dropping the sub-second part makes the confirm time stored with rows equal the one
        // passed to listeners.
        final Date nowCutToSeconds = RdmUtil.cutToSeconds(now);
        final Long hcn = hcnSequence.next();
        RdmMultipleTablesOperation action = new RdmMultipleTablesOperation(lockManager, managerSpi.getBulkOperationsTable(), this, RdmTable.getEditLockStrategy());
        IRdmTransaction tran = getPersistenceLayer().createTransaction();
        RdmMultipleTablesOperationIdsContainer tableMIds = action.createIds(tran);
        try {
        List<String> tablesWaitingForConfirm = new ArrayList<>();
        for (RdmEditTableSummary s : findEditedTables(tran, context, tableIds, securityFilterProvider)) {
            tablesWaitingForConfirm.add(s.getTableName());
        }
        // When nothing is pending, an empty RdmConfirmResult is still returned through a
        // registered no-op operation, so callers get the same result path as a real confirm.
        if (tablesWaitingForConfirm.size() == 0) {
            tableMIds.dispose(false, null);//there is nothing to confirm
            RdmOperationHandler<RdmConfirmResult> op = scheduler.registerOperation(handler -> { }, context.getSession(), "Confirm rows.", new RdmConfirmResult());
            op.runAndWait();
            return op.getResultOrThrowException();
        }
        // The subset keeps the caller's row ids only for tables with pending edits, so
        // fillConfirmIds builds aux ids just for those.
        final RdmSetOfTablesIds subTableIds = tableIds.createSubset(tablesWaitingForConfirm);
        final Collection<RdmTable> confirmedTables = new ArrayList<>();
        fillConfirmIds(context, subTableIds, tableMIds, context.getSession());
            return action.run(tableMIds, new IRdmMultipleTablesOperationAction<RdmConfirmResult>() {
                @Override
                public RdmConfirmResult run(final RdmMultipleTablesOperationIdsContainer tablesIds, final Object disposeKey) {
                    RdmOperationHandler<RdmConfirmResult> op = scheduler.registerOperation(handler -> {
                        Map<String, RdmConfirmChanges> tableChanges = new HashMap<>();
                        boolean commit = false;
                        final IRdmProgressMonitor monitoring = handler.getMonitoring();
                        // The monitor spans two units; one is taken immediately, and per-table
                        // publishing reports through sub-progress monitors.
                        monitoring.start(2);
                        monitoring.inc();
                        try {
                            for (RdmMultipleTablesOperationIds ids : tablesIds.getIds()) {
                                RdmTable t = ids.getTable();
                                RdmSecurityFilter securityFilter = securityFilterProvider.getSecurityFilter(t);
                                // The security filter is not null-checked here because
                                // findEditedTables already dropped tables without one.
                                Collection<String> publishRowRestrictions = securityFilter.getCompiledPublishRowRestrictions();
                                RdmConfirmChanges changes = t.confirmRows(ids.getIdsAuxTable(), context.getSession(), tran, hcn, nowCutToSeconds,
                                        monitoring.createSubProgress("Publishing of '" + t.getLabel() + "'."), publishRowRestrictions);
                                confirmedTables.add(t);
                                tableChanges.put(t.getName(), changes);
                                IRdmTagTableSpi tagTable = managerSpi.getTagTable();
                                // With an output tag, that tag is first removed from the changed
                                // rows and then re-added, one row per change holding the tag name,
                                // table name, HCN and row key.
                                if (context.hasOutputTagName()) {
                                    managerSpi.getTagTable().removeTagsFromRows(tran, context.getOutputTagName(), changes.getIds(), t.getName());
                                    IRdmBatchInsertStmt insertTag = tran.createInsert(tagTable.getName(),
                                            new IRdmTableNaturalColumn[]{
                                                    tagTable.getTableNameColumn(),
                                                    tagTable.getTagNameColumn(),
                                                    tagTable.getHistoryConfirmNumberColumn(),
                                                    tagTable.getPrimaryKeyColumn()
                                            }, BATCH_SIZE);
                                    for (RdmConfirmChanges.RdmConfirmChange row : changes.getChanges()) {
                                        Map<IRdmTableNaturalColumn, Object> col2values = new HashMap<>();
                                        col2values.put(tagTable.getHistoryConfirmNumberColumn(), hcn);
                                        col2values.put(tagTable.getPrimaryKeyColumn(), row.getGpk());
                                        col2values.put(tagTable.getTableNameColumn(), t.getName());
                                        col2values.put(tagTable.getTagNameColumn(), context.getOutputTagName());
                                        insertTag.insert(col2values);
                                    }
                                    insertTag.close();
                                }
                                // Once a table is confirmed, its rows are deleted from the
                                // bulk-operations table, and the table plus the views that depend
                                // on it are added to the result.
                                ids.delete(managerSpi.getBulkOperationsTable());
                                addDependentEntities(handler, t);
                            }
                            // Published-row validation runs only after every table is confirmed,
                            // with one context shared by all tables; each table's validations and
                            // changes are registered on the result.
                            IRdmValidationContext validationContext = new RdmValidationContext();
                            for (RdmMultipleTablesOperationIds ids : tablesIds.getIds()) {
                                String tableName = ids.getTable().getName();
                                RdmConfirmChanges ch = tableChanges.get(tableName);
                                RdmTable t = getTable(tableName);
                                RdmValidationResultTablesRowsContainer validatePublishedRows = t.validatePublishedRows(tran, ch, validationContext);
                                handler.getResult().registerValidations(validatePublishedRows);
                                handler.getResult().registerChanges(t.getName(), ch);
                            }
                            // runFinalConfirmValidation sets the commit flag, so a row validation
                            // error or a failed final validation leaves commit false.
                            commit = runFinalConfirmValidation(hcn, tran, tablesIds, handler.getResult());
                        } finally {
                            try {
                                // Disposal uses the computed commit flag; listeners are notified
                                // only on commit, and the e-mail helper itself does nothing unless
                                // commit is true.
                                tablesIds.dispose(commit, disposeKey);
                                if (commit) {
                                    confirmListeners.getProxy().confirmed(confirmedTables, hcn, nowCutToSeconds, context.getSession());
                                }
                                sendEmailsAfterConfirm(context.getSession(), changesProvider, hcn, tablesIds, tableChanges, commit);
                            } finally {
                                // Nested in its own finally, so the monitor is closed even when
                                // disposal, listeners or e-mail scheduling throw.
                                monitoring.done();
                            }
                        }
                    }, context.getSession(), "Confirm rows.", new RdmConfirmResult());
                    op.runAndWait();
                    return op.getResultOrThrowException();
                }

                // Returns false at once when the result already has errors, skipping the
                // configured final validation. Otherwise the validation sees the ids of every
                // table, the HCN and the open transaction; a failure is recorded on the result as
                // a final-validation error.
                private boolean runFinalConfirmValidation(final Long hcn, final IRdmTransaction tran, RdmMultipleTablesOperationIdsContainer tablesIds,
                        RdmConfirmResult result)
                        throws RdmException {
                    if (result.isError()) {
                        return false;
                    }
                    RdmConfirmFinalValidationResult finalValidationResult = configurationContainer.getConfirmFinalValidation().validate(
                            tablesIds.createIdsProvider(), null, tran, hcn, configurationModel, tokenAuthConfig
                    );
                    if (!finalValidationResult.isValid()) {
                        result.setFinalValidationError(!finalValidationResult.isValid(), finalValidationResult.getError());
                    }
                    return finalValidationResult.isValid();
                }
            }, context.isRunIfExtended());
        } finally {
            tableMIds.dispose(false, null);
        }
    }

    /**
     * Collects the tables of the id container and delegates to the collection overload.
     */
    private void sendEmailsAfterConfirm(final RdmSession session, final IRdmTablesRowHistoryChangesProvider changesProvider,
            final Long hcn, final RdmMultipleTablesOperationIdsContainer idsTables, final Map<String, RdmConfirmChanges> tableChanges, boolean commit) {
        Collection<RdmTable> tables = new ArrayList<>();
        for (RdmMultipleTablesOperationIds ids : idsTables.getIds()) {
            tables.add(ids.getTable());

        }
        sendEmailsAfterConfirm(session, changesProvider, hcn, tables, tableChanges, commit);
    }

    /**
     * When commit is true, schedules a background operation that opens one CONFIRM workflow
     * session, sends publish e-mails table by table and finishes the session with true. The caller
     * does not wait. An exec or SQL exception for one table is printed and the loop moves on to
     * the next table.
     */
    private void sendEmailsAfterConfirm(final RdmSession session, final IRdmTablesRowHistoryChangesProvider changesProvider,
            final Long hcn, final Collection<RdmTable> tables, final Map<String, RdmConfirmChanges> tableChanges, boolean commit) {
        if (commit) {
            RdmOperationHandler<RdmOperationResult> sendEmailsOperation = scheduler.registerOperation(handler -> {
                IRdmWorkflowAllTablesSession workflowSession = configurationContainer.getWorkflowAllTablesEngine().createSession(RdmWorkflowActionType.CONFIRM);
                try {
                    for (RdmTable t : tables) {
                        String tableName = t.getName();
                        RdmConfirmChanges ch = tableChanges.get(tableName);
                        try {
                            t.sendPublishEmails(ch, changesProvider.getChangesProvider(tableName, hcn), workflowSession, session, hcn);
                        } catch (RdmExecException | RdmSqlException e) {
                            e.printStackTrace();
                        }
                    }
                } finally {
                    workflowSession.finish(true);
                }
            }, session, "Sending publish e-mails.", new RdmOperationResult());
            sendEmailsOperation.runAndDontWait();
        }
    }

    /**
     * Rejects pending rows using the simple lock strategy and one REJECT workflow session. Unlike
     * confirm, the requested tables are passed straight to fillConfirmIds without the
     * pending-edits check. On any throwable the container is disposed and the session finished
     * with commit false before rethrowing; otherwise both happen with true.
     */
    public RdmOperationChangingTablesResult rejectRows(final RdmSetOfTablesIds tableIds, final IRdmOperationContext context,
            final IRdmUserSecurityInfoProvidersProvider securityInfoProvidersProvider) throws RdmException {
        RdmMultipleTablesOperation action = new RdmMultipleTablesOperation(lockManager, managerSpi.getBulkOperationsTable(), this, RdmTable.getSimpleLockStrategy());
        IRdmTransaction tran = getPersistenceLayer().createTransaction();
        RdmMultipleTablesOperationIdsContainer tableMIds = action.createIds(tran);
        try {
            fillConfirmIds(context, tableIds, tableMIds, context.getSession());
            return action.run(tableMIds, new IRdmMultipleTablesOperationAction<RdmOperationChangingTablesResult>() {
                @Override
                public RdmOperationChangingTablesResult run(final RdmMultipleTablesOperationIdsContainer tablesIds, Object disposeKey) {
                    RdmOperationHandler<RdmOperationChangingTablesResult> op = scheduler.registerOperation(handler -> {
                        IRdmWorkflowAllTablesSession workflowSession = configurationContainer.getWorkflowAllTablesEngine().createSession(
                                IRdmWorkflowAllTablesEngine.RdmWorkflowActionType.REJECT);
                        boolean commit = false;
                        try {
                            for (RdmMultipleTablesOperationIds ids : tablesIds.getIds()) {
                                RdmTable table = ids.getTable();
                                table.rejectRows(tablesIds.getTran(), context.getSession(), workflowSession,
                                        securityInfoProvidersProvider.getProvider(table.getName()), ids.getIdsAuxTable());
                                addDependentEntities(handler, table);
                            }
                        } catch (Throwable e) {
                            try {
                                tablesIds.dispose(commit, disposeKey);
                            } finally {
                                workflowSession.finish(commit);
                            }
                            throw e;
                        }
                        try {
                            commit = true;
                            tablesIds.dispose(commit, disposeKey);
                        } finally {
                            workflowSession.finish(commit);
                        }
                    }, context.getSession(), "Reject rows.", new RdmOperationChangingTablesResult());
                    op.runAndWait();
                    return op.getResultOrThrowException();
                }
            }, context.isRunIfExtended());
        } finally {
            tableMIds.dispose(false, null);
        }
    }

    /**
     * For each requested table, asks the table for the ids to act on within the container's
     * transaction, using the caller's row keys and, in cart range, an aux id table built from the
     * session's cart. A table that returns no handle is left out of the container, so later loops
     * never see it.
     */
    private void fillConfirmIds(final IRdmOperationContext context, RdmSetOfTablesIds tableIds, RdmMultipleTablesOperationIdsContainer tableMIds, RdmSession session) {
        for (String tableName : tableIds.getTables()) {
            RdmTable t = getTable(tableName);
            IRdmCart.IRdmCartIdsProvider idsProvider;
            if (RdmServerRangeType.CART == context.getRangeType()) {
                idsProvider = getCart().createIdsProvider(session, tableName);
            } else {
                idsProvider = null;
            }
            IRdmTransaction tran = tableMIds.getTran();
            RdmGetRejectRowsIdsMessenger auxIdsHandle = t.getRejectRowsIds(tran, tableIds.getGpks(tableName),
                    idsProvider == null ? null : idsProvider.createIdsAux(tran));
            if (auxIdsHandle != null) {
                tableMIds.add(auxIdsHandle.getTableHandle(), t);
            }
        }
    }

    public Collection<RdmOperationHandler<?>> getLongOperations(RdmSession session) {
        return getScheduler().getOperations(session);
    }

    public RdmOperationsScheduler getScheduler() {
        return scheduler;
    }

    public List<RdmTable> getTablesForSystem(String systemName) {
        return configurationContainer.getTablesForSystem(systemName);
    }

    /**
     * Reads the user's stored client settings, passing the configured GUI locale along.
     */
    public RdmClientSettings.RdmClientSettingsSplit getSerializedClientSettings(RdmSession session) {

        return clientSettings.getSerializedClientSettings(session.getUsername(), this.configurationModel.getGuiLocale());
    }

    /**
     * A RdmSqlException while saving is printed and not rethrown, so callers see no failure.
     */
    public void saveSerializedClientSettings(RdmSession session, RdmClientSettings.RdmClientSettingsSplit serializedSettings) {
        try {
            clientSettings.saveSerializedClientSettings(session.getUsername(), serializedSettings);
        } catch (RdmSqlException e) {
            e.printStackTrace();
        }
    }

    public void setUserAttribute(RdmSession session, String key, String value) {
        clientSettings.saveUserAttribute(session.getUsername(), key, value);
    }

    public String getUserAttribute(RdmSession session, String key) {
        return clientSettings.readUserAttribute(session.getUsername(), key);
    }

    public List<CaseCapableString> getSystemUsers(String system) {
        return configurationContainer.getSystemUsers(system);
    }

    /**
     * Adds two startup steps per table: one creates the auxiliary M:N tables and reports to the
     * message storage, the other fills them inside a transaction run. The loop checks for a stop
     * request before each table, not between its two steps.
     */
    public void computeAuxiliaryMnTables(IRdmApplicationStartupContext ctx) {

        for (final RdmTable t : configurationContainer.getTables()) {
            if (ctx.isStopped()) {
                return;
            }

            ctx.runStep(new IRdmStartupPhase<IRdmApplicationStartupContext>() {

                @Override
                public void run(IRdmApplicationStartupContext ctx) {
                    t.createAuxiliarySqlTables(ctx.getMessageStorage());
                }

                @Override
                public String getName() {
                    return "Creating auxiliary mn reference tables for '" + t.getName() + "'";
                }

                @Override
                public StartupPhaseCode getCode() {
                    return StartupPhaseCode.CREATING_AUXILIARY_MN_REFERENCE_TABLES;
                }
            });

            ctx.runStep(new IRdmStartupPhase<IRdmApplicationStartupContext>() {

                @Override
                public void run(IRdmApplicationStartupContext ctx) {
                    persistenceLayer.createTransaction().run(tran -> {
                        t.computeAuxiliaryMnTables(tran);
                        return null;
                    });
                }

                @Override
                public String getName() {
                    return "Computing auxiliary mn reference tables for '" + t.getName() + "'";
                }

                @Override
                public StartupPhaseCode getCode() {
                    return StartupPhaseCode.AUXILIARY_MN_REFERENCE_TABLES;
                }
            });
        }
    }

    /**
     * Validates configured data at startup for the tables whose model changed. Published and
     * history data are validated table by table, published-row errors are then logged as warnings,
     * and edited data is validated last. If any published row has an error, the boot stop state
     * gets a repairing session and startup stops for resume at VALIDATION_DATA; otherwise any
     * repairing session is cleared.
     */
    public void validateData(IRdmApplicationStartupContext ctx) {
        Set<String> unchangedTableNames = new HashSet<>();
        // Without a revalidation manager the unchanged set stays empty, so every table returned
        // for start validation is checked.
        Optional.ofNullable(ctx.getEnvironment().getBootManager().getRevalidationManager()).map(RdmRevalidationManager::getUnchangedTableNames).ifPresent(unchangedTableNames::addAll);

        final Collection<RdmTable> forValidationAtStartTables = configurationContainer.getForValidationAtStartTables(unchangedTableNames);

        boolean publishedDataErrorFound = false;
        // One validation context and one merged results container are shared by all tables'
        // published-data steps and read after the loop.
        final IRdmValidationContext validationContext = new RdmValidationContext();
        final RdmValidationResultTablesRowsContainer validatePublishedRows = new RdmValidationResultTablesRowsContainer();

        for (String tableName : unchangedTableNames) {
            ctx.info("Validation of table '" + tableName + "' skipped. The table model has not been changed.");
        }

        // Maps table names to messages explaining why a table is revalidated; it falls back to an
        // empty map when there is no revalidation manager.
        Map<String, Set<String>> entityMsgMap = Optional
                .ofNullable(ctx.getEnvironment().getBootManager().getRevalidationManager())
                .map(RdmRevalidationManager::getEntityMessagesMap).orElseGet(HashMap::new);

        for (final RdmTable t : forValidationAtStartTables) {

            // A stop request ends the method at once, before warnings are evaluated and before the
            // repairing session is set or cleared.
            if (ctx.isStopped()) {
                return;
            }

            Optional.ofNullable(entityMsgMap.get(t.getName()))
                    .ifPresent(strings -> {
                        if (!strings.isEmpty()) {
                            ctx.info("Table " + t.getName() + " is being validated:");
                            for (String s : strings) {
                                ctx.info("\t\t" + s);
                            }
                        }
                    });

            ctx.runStep(new IRdmStartupPhase<IRdmApplicationStartupContext>() {
                @Override
                public void run(IRdmApplicationStartupContext ctx) {
                    IRdmTransaction tran = null;
                    try {
                        tran = getPersistenceLayer().createTransaction();
                        validatePublishedRows.merge(t.validatePublishedRows(tran, null, validationContext));
                    } finally {
                        if (tran != null) {
                            tran.finish();
                        }
                    }
                }

                @Override
                public String getName() {
                    return "Validating published data in '" + t.getName() + "'";
                }

                @Override
                public StartupPhaseCode getCode() {
                    return StartupPhaseCode.VALIDATION_PUBLISHED_DATA;
                }
            });

            ctx.runStep(new IRdmStartupPhase<IRdmApplicationStartupContext>() {
                @Override
                public void run(IRdmApplicationStartupContext ctx) {
                    IRdmTransaction tran = null;
                    try {
                        tran = getPersistenceLayer().createTransaction();
                        // A non-null string from history validation is an error description,
                        // reported through ctx.error; null means the history is valid.
                        String validateHistoryDataError = t.validateHistoryData(tran);
                        if (validateHistoryDataError != null) {
                            ctx.error(validateHistoryDataError);
                        }
                    } finally {
                        if (tran != null) {
                            tran.finish();
                        }
                    }
                }

                @Override
                public String getName() {
                    return "Validating history data in '" + t.getName() + "'";
                }

                @Override
                public StartupPhaseCode getCode() {
                    return StartupPhaseCode.VALIDATION_HISTORY_DATA;
                }
            });
        }

        // Runs after all published-data steps, so it reads the merged container; every row with
        // errors becomes a warning and marks published data as broken.
        for (final RdmTable t : forValidationAtStartTables) {
            RdmValidationResultRowsContainer validations = validatePublishedRows.getRowsValidations(t.getName());
            if (validations != null) {
                for (RdmValidationResultContainer e : validations.getResults()) {
                    if (e.isError()) {
                        ctx.warning("Row in table '" + t.getName() + " with id:'" + e.getGpk() + "' has errors: '" + e.toString() + "'.");
                        publishedDataErrorFound = true;
                    }
                }
            }
        }
        // Edited-data validation is scheduled for every table only after the published-data loop,
        // and its outcome does not affect the stop decision below.
        for (final RdmTable t : forValidationAtStartTables) {
            ctx.runStep(new IRdmStartupPhase<IRdmApplicationStartupContext>() {
                @Override
                public void run(IRdmApplicationStartupContext ctx) {
                    t.validateEditedData();
                }

                @Override
                public String getName() {
                    return "Computing validations on edited data in '" + t.getName() + "'";
                }

                @Override
                public StartupPhaseCode getCode() {
                    return StartupPhaseCode.VALIDATION_EDITED_DATA;
                }
            });
        }

        if (publishedDataErrorFound) {
            ctx.getBootStopState().setRepairingPublishedDataSession(new RdmRepairingPublishedDataSession());
            ctx.stopForResume(StartupPhaseCode.VALIDATION_DATA);
        } else {
            ctx.getBootStopState().setRepairingPublishedDataSession(null);
        }
    }

    public RdmSystemTable getSystemTable(String system, String table) {
        return configurationContainer.getSystemTable(system, table);
    }

    /**
     * Creates database structures for every view first, then for every data set. A data set whose
     * history configuration the revalidation manager reports as unchanged reuses that history
     * object, with an info message, and is not rebuilt.
     */
    public void createAllHistoryTables(RdmSession session, RdmRevalidationManager revalidationManager, ISimpleServerMessageReporter messages, boolean async)
            throws SQLException, RdmException {
        for (RdmView v : getViews()) {
            v.createStructuresInDatabase(session, messages, async);
        }
        Map<String, RdmHistoryCompareAsyncProducer> reusedTable2HistoryMap = revalidationManager.getUnchangedDataSetsHistoryConfigs();
        for (RdmSqlDataSet ds : getDatSets()) {
            RdmHistoryCompareAsyncProducer oldHistory = reusedTable2HistoryMap.get(ds.getName());
            if (oldHistory != null) {
                messages.info("All history temporary table '" + oldHistory.getHistoryTable().toString() + "' for data set '" + ds.getLabel() + "' reused from last config.");
                ds.setHistory(oldHistory);
            } else {
                ds.createStructuresInDatabase(session, scheduler, messages, async);
            }
        }
    }

    /**
     * Moves workflow-expired rows for every table in one transaction, using the same current time
     * for all tables. The transaction commits only if every table succeeds; any exception finishes
     * it with commit false.
     */
    public void moveWorkflowExpiredRows(RdmSession session, IRdmTablesRowHistoryChangesProvider changesProviders) throws RdmException {
        IRdmTransaction tran = getPersistenceLayer().createTransaction();
        boolean commit = false;
        Date now = new Date();
        try {
            for (RdmTable t : getTables()) {
                t.moveWorkflowExpiredRows(tran, now, session, changesProviders.getChangesProvider(t.getName(), tran));
            }
            commit = true;
        } finally {
            if (tran != null) {
                tran.finish(commit);
            }
        }
    }

    /**
     * Each resource is released in its own try block, with failures logged, so a failing scheduler
     * close does not stop the lock manager or the container from being disposed; the timer is
     * cancelled last.
     */
    public void dispose() {
        if (this.scheduler != null) {
            try {
                scheduler.close();
            } catch (Throwable e) {
                logError("Problem closing scheduler", e);
            }
        }
        try {
            this.lockManager.dispose();
        } catch (Throwable e) {
            logError("Problem disposing lockManager", e);
        }
        try {
            configurationContainer.dispose();
        } catch (Throwable e) {
            logError("Problem disposing configuration container", e);
        }
        timer.cancel();
    }

    private void logError(String message, Throwable e) {
        logger.messageId("error_rdm").param("message", message).throwable(e).error();
    }

    public RdmCategoryItem getCategoriesRoot() {
        return configurationContainer.getRootCategory();
    }

    public boolean workflowUsed() {
        return configurationContainer.workflowUsed();
    }

    /**
     * Lists tag names from the tag table, ordered by tag name with the direction flag set to
     * false.
     */
    public List<String> getTags() {
        IRdmTagTableSpi tagTable = managerSpi.getTagTable();
        IRdmSelect select = tagTable.createGetTagsSelect();
        RdmFilterDefinition filter = select.createFilter();
        filter.addColumnOrderBy(tagTable.getTagNameColumn(), false);
        List<String> tags = new ArrayList<>();
        for (IRdmRow row : select.select()) {
            tags.add(row.getString(tagTable.getTagNameColumn()));
        }
        return tags;
    }

    /**
     * Imports synchronised data into the named tables under the edit lock strategy within one
     * transaction. Table names are validated before anything is locked, and the user's previous
     * import records are cleared. Depending on the action type, rows are only imported, moved to
     * waiting for confirm, or confirmed at once with a fresh HCN. The commit decision is passed to
     * the container's dispose, and e-mails are scheduled only after a commit.
     */
    public RdmTablesImportResult importSyncData(RdmStepCommunicationReader os, String[] tableNames, IRdmSecurityFilterProvider securityFilterProvider,
            final RdmSession session, final RdmTablesImportResult result, final RdmEditedState[] mergeEditedStates,
            final RdmMoveToEditActionType moveToEditActionType, final RdmInfiniteDate businessDate,
            final IRdmTablesRowHistoryChangesProvider changesProvider, final boolean incremental,
            IRdmServerMessages<RdmMessageTO> serverMessages,
            final IEventBus eventBus) throws RdmException {
        RdmNullMonitoring monitoring = new RdmNullMonitoring();
        List<RdmTable> tablesToLock = new ArrayList<>();
        // Throws for a null name, an unknown table or a missing import permission, so a bad list
        // fails before any lock or id container is created.
        final RdmTable[] importTables = getImportTables(tableNames, securityFilterProvider, tablesToLock, serverMessages);

        IRdmTransaction tran = getPersistenceLayer().createTransaction();
        RdmMultipleTablesOperation action = new RdmMultipleTablesOperation(lockManager, managerSpi.getBulkOperationsTable(), this, RdmTable.getEditLockStrategy());
        RdmMultipleTablesOperationIdsContainer tablesIds = action.createIds(tran);
        try {
            for (RdmTable t : importTables) {
                // Each table registers its own id entry in the container, in the order of the
                // requested names.
                t.createMultipleTablesOperationIds(tablesIds, tran);
            }
            return action.run(tablesIds, new IRdmMultipleTablesOperationAction<RdmTablesImportResult>() {
                @Override
                public RdmTablesImportResult run(RdmMultipleTablesOperationIdsContainer tablesIds, Object disposeKey) throws RdmException {
                    Map<String, RdmConfirmChanges> table2Changes = new HashMap<>();
                    final Date now = new Date();
                    final Long hcn = hcnSequence.next();
                    boolean commit = false;
                    IRdmWorkflowAllTablesSession allWorkflowSession;
                    // CONFIRM and MOVE_TO_CONFIRM each get a workflow session of the matching
                    // kind; other action types run with a null session.
                    switch (moveToEditActionType) {
                        case CONFIRM:
                            allWorkflowSession = configurationContainer.getWorkflowAllTablesEngine()
                                    .createSession(RdmWorkflowActionType.CONFIRM);
                            break;
                        case MOVE_TO_CONFIRM:
                            allWorkflowSession = configurationContainer.getWorkflowAllTablesEngine()
                                    .createSession(RdmWorkflowActionType.MOVE);
                            break;
                        default:
                            allWorkflowSession = null;
                    }
                    try {
                        // The user's import records are cleared at the start of each import, with
                        // the username bound as parameter 1.
                        IRdmExecute clearExecute = managerSpi.getImportsTable().createClear(tran);
                        clearExecute.setValue(1, session.getUsername(), managerSpi.getImportsTable().getUsernameColumn().getType());
                        clearExecute.execute();
                        // Each id entry reads the next table from the stream, so the stream's
                        // tables must come in the order getIds returns them. Any failure for a
                        // table is wrapped in RdmSqlException and aborts the whole import.
                        for (RdmMultipleTablesOperationIds idsTable : tablesIds.getIds()) {
                            String tableName = idsTable.getTable().getName();
                            try {
                                RdmImportResult importTableResult = idsTable.getTable().importSyncData(tran, os.readTable(), session,
                                        securityFilterProvider.getSecurityFilter(idsTable.getTable()), monitoring, mergeEditedStates, moveToEditActionType,
                                        businessDate, idsTable.getIdsAuxTable(), now, changesProvider.getChangesProvider(tableName, tran), allWorkflowSession, incremental
                                );
                                result.addTableImportResult(importTableResult, tableName);
                            } catch (Throwable e) {
                                throw new RdmSqlException(e);
                            }
                        }
                        // In CONFIRM mode the imported rows are published table by table with the
                        // shared HCN and time, then validated with one shared context. Every
                        // validation result becomes a table import result line.
                        if (RdmMoveToEditActionType.CONFIRM.equals(moveToEditActionType)) {
                            RdmConfirmResult confirmResult = new RdmConfirmResult();
                            for (RdmMultipleTablesOperationIds idsTable : tablesIds.getIds()) {
                                RdmTable t = idsTable.getTable();
                                // A null gpk list together with the table's aux ids selects the
                                // rows just imported for that table.
                                RdmGetRejectRowsIdsMessenger auxIdsHandle = t.getRejectRowsIds(tran, null, idsTable.getIdsAuxTable());
                                Collection<String> publishRowRestrictions = securityFilterProvider.getSecurityFilter(t).getCompiledPublishRowRestrictions();
                                RdmConfirmChanges ch = t.confirmRows(auxIdsHandle.getTableHandle(), session, tran, hcn, now,
                                        monitoring.createSubProgress("Publishing of '" + t.getLabel() + "'."), publishRowRestrictions);
                                table2Changes.put(t.getName(), ch);
                            }
                            IRdmValidationContext validationContext = new RdmValidationContext();
                            for (RdmMultipleTablesOperationIds idsTable : tablesIds.getIds()) {
                                RdmTable t = idsTable.getTable();
                                try {
                                    RdmValidationResultTablesRowsContainer validatePublishedRows = t.validatePublishedRows(tran, table2Changes.get(t.getName()),
                                            validationContext);
                                    RdmValidationResultRowsContainer tablePublishValidationsResult = validatePublishedRows.getRowsValidations(t.getName());
                                    if (tablePublishValidationsResult != null) {
                                        for (RdmValidationResultContainer id : tablePublishValidationsResult.getResults()) {
                                            result.addTableImportResult(new RdmTablesImportResult.RdmTableImportResult(id.toString(), t.getName()));
                                        }
                                    }
                                    confirmResult.registerValidations(validatePublishedRows);
                                } catch (Exception e) {
                                    throw new RdmSqlException(e);
                                }
                            }
                            // On a validation error the result is returned with commit still
                            // false, so the container is disposed without commit and no e-mails
                            // are sent.
                            if (confirmResult.isError()) {
                                return result;
                            }
                        }
                        // Only CONFIRM runs the final validation; other action types commit
                        // whenever the import loop completes.
                        if (RdmMoveToEditActionType.CONFIRM.equals(moveToEditActionType)) {
                            commit = runFinalConfirmValidation(hcn, tran, tablesIds, result);
                        } else {
                            commit = true;
                        }
                        return result;
                    } finally {
                        tablesIds.dispose(commit, disposeKey);
                        switch (moveToEditActionType) {
                            case CONFIRM:
                            case MOVE_TO_CONFIRM:
                                sendEmails(allWorkflowSession, tablesIds, table2Changes, hcn, moveToEditActionType, commit, eventBus);
                                break;
                        }
                    }
                }

                // Always calls the configured final validation, even if the result already has
                // errors, and records a failure as an import error. Commit requires both an
                // error-free result and a valid final check.
                private boolean runFinalConfirmValidation(final Long hcn, final IRdmTransaction tran,
                        RdmMultipleTablesOperationIdsContainer tablesIds, RdmTablesImportResult result) throws RdmException {
                    RdmConfirmFinalValidationResult finalValidationResult = configurationContainer.getConfirmFinalValidation().validate(
                            tablesIds.createIdsProvider(), null, tran, hcn, configurationModel, tokenAuthConfig
                    );
                    if (!finalValidationResult.isValid()) {
                        result.setImportError(!finalValidationResult.isValid(), finalValidationResult.getError());
                    }
                    boolean commit = !result.isError() && finalValidationResult.isValid();
                    return commit;
                }

                // After a commit, schedules a background operation. For CONFIRM it sends publish
                // e-mails table by table; for MOVE_TO_CONFIRM it only finishes the workflow
                // session. In both cases the session is finished with true. The caller does not
                // wait.
                private void sendEmails(final IRdmWorkflowAllTablesSession allWorkflowSession,
                        final RdmMultipleTablesOperationIdsContainer tablesIds, final Map<String, RdmConfirmChanges> tableChanges,
                        final Long hcn, final RdmMoveToEditActionType moveToEditActionType, final boolean commit,
                        final IEventBus eventBus) {
                    if (commit) {
                        RdmOperationHandler<RdmOperationResult> sendEmailsOperation = scheduler.registerOperation(handler -> {
                            try {
                                Collection<RdmTable> tables = new ArrayList<>();
                                for (RdmMultipleTablesOperationIds ids : tablesIds.getIds()) {
                                    tables.add(ids.getTable());
                                }
                                if (RdmMoveToEditActionType.CONFIRM.equals(moveToEditActionType)) {
                                    for (RdmTable t : tables) {
                                        String tableName = t.getName();
                                        RdmConfirmChanges ch = tableChanges.get(tableName);
                                        try {
                                            t.sendPublishEmails(ch, changesProvider.getChangesProvider(tableName, hcn), allWorkflowSession, session, hcn);
                                        } catch (RdmExecException | RdmSqlException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            } finally {
                                allWorkflowSession.finish(true);
                            }
                        }, session, "Sending e-mails.", new RdmOperationResult());
                        sendEmailsOperation.runAndDontWait();
                    }
                }
            }, null);
        } finally {
            tablesIds.dispose(false, null);
        }
    }

    /**
     * Runs the import as a scheduler operation and waits for it. The finish hook runs whether or
     * not the import fails, and the shared result object is both registered and returned.
     */
    public RdmTablesImportResult importData(RdmStepCommunicationReader os, RdmTagsExportTableDesc[] tableNames,
            IRdmSecurityFilterProvider securityFilterProvider, final RdmSession session, final Runnable finishHook, RdmTablesImportResult result,
            IRdmServerMessages<RdmMessageTO> serverMessages, final IEventBus eventBus) {
        RdmOperationHandler<RdmTablesImportResult> op = scheduler.registerOperation(handler -> {
            try {
                internalImportData(os, tableNames, securityFilterProvider, session, result, handler.getMonitoring(), serverMessages);
                handler.registerResult(result);
            } finally {
                finishHook.run();
            }
        }, session, "Import data.", result);
        op.runAndWait();
        return op.getResultOrThrowException();
    }

    /**
     * Locks the resolved tables directly through the lock manager and imports each table into its
     * input table in one transaction. Before the loop, the user's import records are cleared. Each
     * imported table then adds a record holding the table name and username. Any throwable
     * finishes the transaction with commit false and is rethrown; the lock is released in the
     * outer finally.
     */
    private void internalImportData(RdmStepCommunicationReader os, RdmTagsExportTableDesc[] tableDescriptions, IRdmSecurityFilterProvider securityFilterProvider,
            RdmSession session, RdmTablesImportResult result, IRdmProgressMonitor monitoring, IRdmServerMessages<RdmMessageTO> messages)
            throws RdmException {
        List<RdmTable> tablesToLock = new ArrayList<>();
        RdmTable[] importTables = getImportTables(tableDescriptions, securityFilterProvider, tablesToLock, messages);
        IRdmDisposable lock = lockManager.lockObjects(tablesToLock.toArray(new RdmTable[0]));
        try {
            boolean commit = false;
            IRdmTransaction tran = getPersistenceLayer().createTransaction();
            try {
                IRdmExecute clearExecute = managerSpi.getImportsTable().createClear(tran);
                clearExecute.setValue(1, session.getUsername(), managerSpi.getImportsTable().getUsernameColumn().getType());
                clearExecute.execute();
                IRdmInsertStmt insertImport = managerSpi.getImportsTable().createInsert(tran);
                monitoring.start(importTables.length);
                for (RdmTable t : importTables) {
                    try {
                        // A null slot, left by a null table description, still has a table in the
                        // stream; readToNull consumes it so later tables stay aligned with their
                        // descriptions.
                        if (t != null) {
                            try {
                                result.addTableImportResult(t.importIntoInputTable(os.readTable(), securityFilterProvider.getSecurityFilter(t), session, tran, monitoring));
                                Map<IRdmTableNaturalColumn, Object> col2values = new HashMap<>();
                                col2values.put(managerSpi.getImportsTable().getTableNameColumn(), t.getName());
                                col2values.put(managerSpi.getImportsTable().getUsernameColumn(), session.getUsername());
                                insertImport.insert(col2values);
                            } catch (Throwable e) {
                                throw new RdmSqlException(e);
                            }
                        } else {
                            os.readToNull();
                        }
                    } catch (IOException e) {
                        throw new RdmSqlException(e);
                    }
                    // The monitor advances once per slot, matching the table count passed to
                    // start, including skipped slots.
                    monitoring.inc();
                }
            } catch (Throwable e) {
                tran.finish(commit);
                throw e;
            }
            commit = true;
            tran.finish(commit);
        } finally {
            lock.dispose();
        }
    }

    /**
     * Resolves every name to a permitted table and collects it for locking, in order. A null name,
     * an unknown table or a missing security filter throws RdmSecurityException, so a partial list
     * is never returned.
     */
    private RdmTable[] getImportTables(String[] tableNames, IRdmSecurityFilterProvider securityFilterProvider, List<RdmTable> tablesToLock, IRdmServerMessages<RdmMessageTO> serverMessages) throws RdmException {
        RdmTable[] importTables = new RdmTable[tableNames.length];
        for (int i = 0; i < tableNames.length; i++) {
            String tableDescription = tableNames[i];
            if (tableDescription == null) {
                throw new RdmSecurityException(serverMessages.tableNameIsNull());
            } else {
                RdmTable t = getTable(tableDescription);
                if (t == null) {
                    throw new RdmSecurityException(serverMessages.tableUnknown(tableDescription));
                } else {
                    RdmSecurityFilter securityFilter = securityFilterProvider.getSecurityFilter(t);
                    if (securityFilter == null) {
                        throw new RdmSecurityException(serverMessages.permissionsNoPermissionToImportForTable(t.getLabel()));
                    } else {
                        importTables[i] = t;
                        tablesToLock.add(t);
                    }
                }
            }
        }
        return importTables;
    }

    /**
     * Resolves export descriptions for import. A null description leaves a null slot that is
     * neither imported nor locked. Unknown tables and missing permissions throw. Described columns
     * that the table lacks are ignored, and an existing column whose described type differs throws
     * RdmExecException.
     */
    private RdmTable[] getImportTables(RdmTagsExportTableDesc[] tableDescriptions, IRdmSecurityFilterProvider securityFilterProvider,
            List<RdmTable> tablesToLock, IRdmServerMessages<RdmMessageTO> serverMessages) throws RdmException {
        RdmTable[] importTables = new RdmTable[tableDescriptions.length];
        for (int i = 0; i < tableDescriptions.length; i++) {
            RdmTagsExportTableDesc tableDescription = tableDescriptions[i];
            if (tableDescription == null) {
                continue;
            } else {
                RdmTable t = getTable(tableDescription.getName());
                if (t == null) {
                    throw new RdmSecurityException(serverMessages.tableUnknown(tableDescription.getName()));
                } else {
                    RdmSecurityFilter securityFilter = securityFilterProvider.getSecurityFilter(t);
                    if (securityFilter == null) {
                        throw new RdmSecurityException(serverMessages.permissionsNoPermissionToImportForTable(t.getLabel()));
                    }
                    List<String> columnNames = new ArrayList<>();
                    for (RdmTagsExportTableColumnDesc cd : tableDescription.getColumns()) {
                        RdmColumn column = t.getColumn(cd.getName());
                        if (column == null) {
                            continue;
                        } else {
                            // RdmColumnType.valueOf throws IllegalArgumentException for a type
                            // name that is not an enum constant.
                            RdmColumnType descColumnType = RdmColumnType.valueOf(cd.getType());
                            if (descColumnType != column.getType()) {
                                throw new RdmExecException(serverMessages.importColumnTypeMismatch(column.getLabel(), t.getLabel(), cd.getType(), column
                                        .getType().toString()));
                            }
                            columnNames.add(column.getName());
                        }
                    }
                    importTables[i] = t;
                    tablesToLock.add(t);
                }
            }
        }
        return importTables;
    }

    /**
     * Exports tables for the given tags or names. It first writes a TXT header holding the
     * security warnings and each exported table's column descriptions, then each table's data in
     * the same order, all within one transaction. IOException is wrapped in RdmSqlException, and
     * the return value is always 0 on success.
     */
    public Integer export(final RdmStepCommunicationWriter os, final IRdmSecurityFilterProvider securityFilterProvider, final RdmSession session,
            final Set<String> tags, final String[] tableNames, final Date historyPoint, final IEventBus eventBus) {
        return scheduler.runSynchronously(monitoring -> {
            IRdmTransaction tran = null;
            try {
                tran = getPersistenceLayer().createTransaction();
                // Two units: one after the header is written and one after all data is exported.
                monitoring.start(2);
                GetTagTableMessenger m = getTagTables(tran, tags, securityFilterProvider, tableNames, monitoring);
                RdmTagsExportHeader headerBean = new RdmTagsExportHeader();
                headerBean.setMessage(m.getWarnings());
                headerBean.setType(RdmTagsExportType.TXT);
                for (GetTagTable t : m.tables) {
                    RdmTagsExportTableDesc td = new RdmTagsExportTableDesc(t.t.getName());
                    for (IRdmColumn c : t.t.getColumns()) {
                        td.getColumns().add(new RdmTagsExportTableColumnDesc(c));
                    }
                    headerBean.getTables().add(td);
                }
                os.writeBean(headerBean);
                monitoring.inc();
                m.export(tran, session, tags, historyPoint, os, monitoring);
                monitoring.inc();
                return 0;
            } catch (IOException e) {
                throw new RdmSqlException(e);
            } finally {
                if (tran != null) {
                    tran.finish();
                }
            }
        }, session, "Tags export.");
    }

    /**
     * Collects the tables to export, in order, plus warnings for tables skipped because of
     * security.
     */
    private static class GetTagTableMessenger {
        private final List<GetTagTable> tables = new ArrayList<>();
        private final List<String> warnings = new ArrayList<>();

        public void add(GetTagTable t) {
            this.tables.add(t);
        }

        /**
         * Every warning ends with a newline: warnings "a" and "b" give "a\nb\n", and no warnings
         * give an empty string.
         */
        public String getWarnings() {
            StringBuilder b = new StringBuilder();
            for (String warning : warnings) {
                b.append(warning).append("\n");
            }
            return b.toString();
        }

        void addWarning(String warning) {
            this.warnings.add(warning);
        }

        /**
         * Exports the tables in list order, advancing a sub-progress "exports" by one per table
         * and closing it even on failure.
         */
        public void export(IRdmTransaction tran, final RdmSession session, final Set<String> tags, final Date historyPoint,
                final RdmStepCommunicationWriter os, IRdmProgressMonitor monitoring)
                throws RdmException, IOException {
            IRdmProgressMonitor exportsMonitoring = monitoring.createSubProgress("exports");
            exportsMonitoring.start(tables.size());
            try {
                for (GetTagTable tt : tables) {
                    tt.export(tran, session, tags, historyPoint, os, exportsMonitoring);
                    exportsMonitoring.inc(1);
                }
            } finally {
                exportsMonitoring.done();
            }
        }
    }

    /**
     * Pairs a table with the security filter it is exported through.
     */
    private static class GetTagTable {
        private final RdmTable t;
        private final RdmSecurityFilter securityFilter;

        GetTagTable(RdmTable t, RdmSecurityFilter securityFilter) {
            this.t = t;
            this.securityFilter = securityFilter;
        }

        public void export(IRdmTransaction tran, final RdmSession session, final Set<String> tags, final Date historyPoint,
                final RdmStepCommunicationWriter os, IRdmProgressMonitor monitoring)
                throws RdmException, IOException {
            t.export(tran, os, session, securityFilter, tags, historyPoint, monitoring, null);
        }
    }

    /**
     * Per-table callback for runOperationOnTables; it cannot throw checked exceptions, so callers
     * wrap RdmException in RdmSqlException.
     */
    private interface ITableOperation {
        void run(RdmSecurityFilter securityFilter, IRdmTransaction tran, RdmSession session,
                RdmTable table, IRdmProgressMonitor monitoring);
    }

    /**
     * Selects the tables to export. With tags, tables come from the tag table, bound to the tag
     * values in set iteration order as parameters 1..n; without tags, every configured table is
     * considered. A non-null name list further restricts the choice. Tables without a security
     * filter produce a warning rather than being exported.
     */
    private GetTagTableMessenger getTagTables(IRdmTransaction tran, final Set<String> tags, IRdmSecurityFilterProvider securityFilterProvider,
            final String[] tableNames, IRdmProgressMonitor monitoring) {
        final GetTagTableMessenger m = new GetTagTableMessenger();
        Set<String> tableNamesSet = new HashSet<>();
        if (tableNames != null) {
            tableNamesSet.addAll(Arrays.asList(tableNames));
        } else {
            tableNamesSet = null;
        }
        IRdmProgressMonitor tagMonitoring = monitoring.createSubProgress("tags");
        // With no name list the tag monitor is started with 0, though it is still advanced once
        // per row or table.
        tagMonitoring.start(tableNamesSet == null ? 0 : tableNamesSet.size());
        try {
            if (tags != null) {
                IRdmSelect selectTables = managerSpi.createSelectTablesInTags(tran, tags);
                RdmFilterDefinition filter = selectTables.createFilter();
                int i = 1;
                for (String tag : tags) {
                    filter.setValue(i++, tag, managerSpi.getTagTable().getTagNameColumn().getType());
                }
                for (IRdmRow r : selectTables.select()) {
                    String tableName = r.getString(managerSpi.getTagTable().getTableNameColumn());
                    if (tableNamesSet == null || tableNamesSet.contains(tableName)) {
                        RdmTable table = getTable(tableName);
                        RdmSecurityFilter securityFilter = securityFilterProvider.getSecurityFilter(table);
                        if (securityFilter != null) {
                            m.add(new GetTagTable(table, securityFilter));
                        } else {
                            m.addWarning("Table '" + table.getLabel() + "' was not added to export because of security restrictions.");
                        }
                    }
                    tagMonitoring.inc();
                }
            } else {
                for (RdmTable t : getTables()) {
                    if (tableNamesSet == null || tableNamesSet.contains(t.getName())) {
                        RdmSecurityFilter securityFilter = securityFilterProvider.getSecurityFilter(t);
                        if (securityFilter != null) {
                            m.add(new GetTagTable(t, securityFilter));
                        } else {
                            m.addWarning("Table '" + t.getLabel() + "' was not added to export because of security restrictions.");
                        }
                    }
                    tagMonitoring.inc();
                }
            }
            return m;
        } finally {
            tagMonitoring.done();
        }
    }

    public Timer getTimer() {
        return timer;
    }

    /**
     * Returns rows to the edit state under the simple lock strategy, using a REJECT workflow
     * session. Tables the caller may not confirm are skipped without advancing the monitor. On
     * failure the container and session are released with false and the error is rethrown;
     * otherwise both are released with true.
     */
    public RdmOperationChangingTablesResult returnToEdit(IRdmMultipleTablesOperationIdsProvider idsProvider, final RdmSession session,
            Boolean runIfExtended, final IRdmUserSecurityInfoProvidersProvider userSecurityInfoProvider,
            final IRdmSecurityFilterProvider securityFilterProvider, final IEventBus eventBus)
            throws RdmException {
        RdmMultipleTablesOperation action = new RdmMultipleTablesOperation(lockManager, managerSpi.getBulkOperationsTable(), this, RdmTable.getSimpleLockStrategy());
        IRdmTransaction tran = getPersistenceLayer().createTransaction();
        final RdmMultipleTablesOperationIdsContainer tableMIds = action.createIds(tran);
        try {
            idsProvider.create(tableMIds, session);
            return action.run(tableMIds, new IRdmMultipleTablesOperationAction<RdmOperationChangingTablesResult>() {
                @Override
                public RdmOperationChangingTablesResult run(final RdmMultipleTablesOperationIdsContainer tablesIds, Object disposeKey) {
                    RdmOperationHandler<RdmOperationChangingTablesResult> op = scheduler.registerOperation(handler -> {
                        IRdmProgressMonitor subMonitoring = handler.getMonitoring();
                        subMonitoring.start(tablesIds.getIds().size());
                        IRdmWorkflowAllTablesSession workflowSession = configurationContainer.getWorkflowAllTablesEngine().createSession(
                                IRdmWorkflowAllTablesEngine.RdmWorkflowActionType.REJECT);
                        boolean commit = false;
                        try {
                            for (RdmMultipleTablesOperationIds ids : tablesIds.getIds()) {
                                RdmTable table = ids.getTable();
                                if (securityFilterProvider.canConfirm(table)) {
                                    table.returnToEditState(tableMIds.getTran(), ids.getIdsAuxTable(), session, subMonitoring, workflowSession,
                                            userSecurityInfoProvider);
                                    addDependentEntities(handler, table);
                                    subMonitoring.inc();
                                }
                            }
                        } catch (Throwable e) {
                            try {
                                tablesIds.dispose(commit, disposeKey);
                            } finally {
                                workflowSession.finish(commit);
                            }
                            subMonitoring.done();
                            throw e;
                        }
                        try {
                            commit = true;
                            tablesIds.dispose(commit, disposeKey);
                        } finally {
                            workflowSession.finish(commit);
                        }
                        subMonitoring.done();
                    }, session, "Return rows to edit state.", new RdmOperationChangingTablesResult());
                    op.runAndWait();
                    return op.getResultOrThrowException();
                }
            }, runIfExtended);
        } finally {
            tableMIds.dispose(false, null);
        }
    }

    /**
     * Undoes edits under the edit lock strategy without a workflow session. After each table is
     * undone, its rows are removed from the bulk-operations table and the table and its dependent
     * views are added to the result. The container is disposed with commit only when every table
     * succeeds.
     */
    public RdmOperationChangingTablesResult undo(IRdmMultipleTablesOperationIdsProvider idsProvider, final RdmSession session, Boolean runIfExtended)
            throws RdmException {
        RdmMultipleTablesOperation action = new RdmMultipleTablesOperation(lockManager, managerSpi.getBulkOperationsTable(), this, RdmTable.getEditLockStrategy());
        IRdmTransaction tran = getPersistenceLayer().createTransaction();
        final RdmMultipleTablesOperationIdsContainer tableMIds = action.createIds(tran);
        try {
            idsProvider.create(tableMIds, session);
            return action.run(tableMIds, new IRdmMultipleTablesOperationAction<RdmOperationChangingTablesResult>() {
                @Override
                public RdmOperationChangingTablesResult run(final RdmMultipleTablesOperationIdsContainer tablesIds, Object disposeKey) {
                    RdmOperationHandler<RdmOperationChangingTablesResult> op = scheduler.registerOperation(handler -> {
                        handler.getMonitoring().start(tablesIds.getIds().size());
                        boolean commit = false;
                        try {
                            for (RdmMultipleTablesOperationIds ids : tablesIds.getIds()) {
                                RdmTable table = ids.getTable();
                                table.undo(session, tableMIds.getTran(), ids.getIdsAuxTable());
                                ids.delete(managerSpi.getBulkOperationsTable());
                                addDependentEntities(handler, table);
                                handler.getMonitoring().inc();
                            }
                        } catch (Throwable e) {
                            tablesIds.dispose(commit, disposeKey);
                            throw e;
                        }
                        commit = true;
                        tablesIds.dispose(commit, disposeKey);
                    }, session, "Undo rows.", new RdmOperationChangingTablesResult());
                    op.runAndWait();
                    return op.getResultOrThrowException();
                }
            }, runIfExtended);
        } finally {
            tableMIds.dispose(false, null);
        }
    }

    /**
     * Adds the table itself and every view it affects to the result's entity list.
     */
    private <T extends RdmOperationChangingTablesResult> void addDependentEntities(RdmOperationHandler<T> handler, RdmTable table) {
        handler.getResult().addEntity(table);
        for (IRdmEntity entity : getAllDependentEntities(table)) {
            handler.getResult().addEntity(entity);
        }
    }

    /**
     * A view counts as dependent when one of its affecting tables is the same instance as the
     * given table; a set keeps each view once.
     */
    private Collection<IRdmEntity> getAllDependentEntities(RdmTable table) {
        Set<IRdmEntity> dependentEntities = new HashSet<>();
        for (RdmView v : getViews()) {
            for (RdmTable t : v.getAffectingEntities()) {
                if (t == table) {
                    dependentEntities.add(v);
                }
            }
        }
        return dependentEntities;
    }

    /**
     * Moves rows to waiting for confirm under the simple lock strategy, with one MOVE workflow
     * session and the same current time for all tables. A table whose changes provider is null is
     * skipped. Finishing the workflow session, which produces the notification mails, is handed to
     * a background operation that starts before the container is disposed with commit.
     */
    public RdmOperationChangingTablesResult moveToWaitingForConfirm(IRdmMultipleTablesOperationIdsProvider idsProvider, final RdmSession session,
            final IRdmTablesRowHistoryChangesProvider changesProvidersProvider, Boolean runIfExtended) throws RdmException {
        RdmMultipleTablesOperation action = new RdmMultipleTablesOperation(lockManager, managerSpi.getBulkOperationsTable(), this, RdmTable.getSimpleLockStrategy());
        IRdmTransaction tran = getPersistenceLayer().createTransaction();
        final RdmMultipleTablesOperationIdsContainer tableMIds = action.createIds(tran);
        try {
            idsProvider.create(tableMIds, session);
            return action.run(tableMIds, new IRdmMultipleTablesOperationAction<RdmOperationChangingTablesResult>() {
                @Override
                public RdmOperationChangingTablesResult run(final RdmMultipleTablesOperationIdsContainer tablesIds, Object disposeKey) {
                    RdmOperationHandler<RdmOperationChangingTablesResult> op = scheduler.registerOperation(handler -> {
                        boolean commit = false;
                        handler.getMonitoring().start(tablesIds.getIds().size());
                        try {
                            Date now = new Date();
                            IRdmWorkflowAllTablesSession workflowSession = configurationContainer.getWorkflowAllTablesEngine().createSession(
                                    IRdmWorkflowAllTablesEngine.RdmWorkflowActionType.MOVE);
                            for (RdmMultipleTablesOperationIds ids : tablesIds.getIds()) {
                                IRdmTableRowChangesProvider changesProvider = changesProvidersProvider.getChangesProvider(ids.getTable().getName(), tran);
                                if (changesProvider != null) {
                                    RdmTable table = ids.getTable();
                                    table.moveToWaitingForConfirm(changesProvider, session, tableMIds.getTran(), ids.getIdsAuxTable(), now, workflowSession,
                                            handler.getMonitoring());
                                    addDependentEntities(handler, table);
                                }
                                handler.getMonitoring().inc();
                            }
                            RdmOperationResult result = new RdmOperationResult();
                            scheduler.registerOperation(handler1 -> workflowSession.finish(true),
                                    session, "Sending move to publish e-mails.", result).runAndDontWait();
                            commit = true;
                        } finally {
                            tablesIds.dispose(commit, disposeKey);
                            handler.getMonitoring().done();
                        }
                    }, session, "Move rows to publish.", new RdmOperationChangingTablesResult());
                    op.runAndWait();
                    return op.getResultOrThrowException();
                }
            }, runIfExtended);
        } finally {
            tableMIds.dispose(false, null);
        }
    }

    /**
     * Returns the links whose hierarchy name equals the given one, compared with
     * ObjectUtils.objectsEqual; a null or empty input gives an empty list.
     */
    private Collection<RdmHierarchyViewLink> filterByHierarchy(Collection<RdmHierarchyViewLink> links, String hierarchy) {
        List<RdmHierarchyViewLink> out = new ArrayList<>();
        if (links == null || links.isEmpty()) {
            return out;
        }
        for (RdmHierarchyViewLink link : links) {
            if (ObjectUtils.objectsEqual(link.getHierarchyName(), hierarchy)) {
                out.add(link);
            }
        }
        return out;
    }

    /**
     * An unknown hierarchy gives an empty list. Without a structure, the soft links from the
     * source table are filtered to this hierarchy. With a structure, the links come from the node
     * for the source table's level.
     */
    public Collection<RdmHierarchyViewLink> getHierarchyViewLinks(String sourceTable, String hierarchy) {
        RdmHierarchy h = getHierarchy(hierarchy);
        if (h == null) {
            return Collections.emptyList();
        }
        if (h.getStructure() == null) {
            RdmSoftLinksManager slm = configurationContainer.getSoftLinksManager();
            return filterByHierarchy(slm.getLinksFrom(sourceTable, RdmHierarchyViewLink.class), hierarchy);
        } else {
            RdmHierarchyStructureNode node = h.getTableLevel(sourceTable);
            return node.getViewLinks();
        }
    }

    public RdmHierarchyViewLink getHierarchyViewLink(String linkId) {
        RdmSoftLinksManager slm = configurationContainer.getSoftLinksManager();
        return slm.getLink(linkId, RdmHierarchyViewLink.class);
    }

    public RdmHierarchyStructureNode getHierarchyStructureNode(String id) {
        return configurationContainer.getHierarchyStructureNode(id);
    }

    public boolean useInputs() {
        return configurationContainer.useInputs();
    }

    public RdmSystem getSystemForInputTable(String inputName) {
        return configurationContainer.getSystemForInputTable(inputName);
    }

    public RdmSystem getSystemForInputTable(RdmTableInput input) {
        return configurationContainer.getSystemForInputTable(input.getName());
    }

    public IRdmPersistenceLayer getPersistenceLayer() {
        return persistenceLayer;
    }

    /**
     * Returns the union of three optional sources: tables the user imported (names no longer
     * configured are ignored), tables containing any of the given input names, and tables with
     * inputs from the given systems. A set collapses tables found by more than one source.
     */
    public Collection<RdmTable> getInputsTables(Boolean importInput, Collection<String> inputs, Collection<String> systems, RdmSession session) {
        Set<RdmTable> inputsTables = new HashSet<>();
        if (importInput != null && importInput) {
            IRdmTransaction tran = persistenceLayer.createTransaction();
            try {
                IRdmSelect select = managerSpi.getImportsTable().createImportedTablesSelect(tran, session.getUsername());
                for (IRdmRow r : select.select()) {
                    String tableName = r.getString(managerSpi.getImportsTable().getTableNameColumn());
                    RdmTable table = getTable(tableName);
                    if (table != null) {
                        inputsTables.add(table);
                    }
                }
            } finally {
                tran.finish();
            }
        }
        if (inputs != null) {
            for (RdmTable t : getTables()) {
                if (t.containsInputName(inputs)) {
                    inputsTables.add(t);
                }
            }
        }
        if (systems != null) {
            for (RdmTable t : getTables()) {
                if (t.containsInputBySystem(systems, this)) {
                    inputsTables.add(t);
                }
            }
        }
        return inputsTables;
    }

    public RdmCustomizationsModel getCustomizations() {
        return configurationContainer.getCustomizations();
    }

    public boolean isRowPermissionEditable() {
        return configurationContainer.isRowPermissionEditable();
    }

    public RdmLoginConfigBean getLoginConfiguration() {
        return configurationContainer.getLoginConfiguration();
    }

    public RdmDataServicesConfigBean getDataServicesConfiguration() {
        return configurationContainer.getDataServicesConfiguration();
    }

    public RdmRowSelectionInfo.RdmViewMode getDefaultViewMode() {
        return configurationContainer.getDefaultViewMode();
    }

    public IRdmCart getCart() {
        return cart;
    }

    /**
     * Runs a configured SOAP call as a scheduler operation over the entities' cart contents,
     * within one transaction that is finished on every path. Only CART range is supported; any
     * other range throws IllegalStateException as soon as the serializer asks for tables or ids.
     * An RdmSqlException that wraps an RdmException is unwrapped so the original exception
     * propagates.
     */
    public RdmSoapOperationResult executeSoapService(final String actionName, final RdmServerRangeType range,
            final SoapConfig config, final IRdmSecurityFilterProvider securityFilterProvider, final List<String> entities,
            final RdmSession session) {
        RdmOperationHandler<RdmSoapOperationResult> operation = scheduler.registerOperation(handler -> {
            IRdmTransaction t = persistenceLayer.createTransaction();
            try {
                IRdmTablesIdsProvider idsProvider = new IRdmTablesIdsProvider() {
                    @Override
                    public Collection<RdmTable> getTables() {
                        List<RdmTable> tables = new ArrayList<>();
                        for (String name : entities) {
                            if (RdmServerRangeType.CART.equals(range)) {
                                Long count = getCart().getCartElementsCount(session, name);
                                // Entities with a null or zero cart count for this session are
                                // left out of the call.
                                if (count != null && count > 0) {
                                    tables.add(getTable(name));
                                }
                            } else {
                                throw new IllegalStateException("TableIdsProvider getTables() is not implemented for range '" + range + "'");
                            }
                        }
                        return tables;
                    }

                    @Override
                    public IRdmAuxiliaryGpksTableHandle getIds(String tableName) {
                        if (RdmServerRangeType.CART.equals(range)) {
                            return getCart().createIdsProvider(session, tableName).createIdsAux(t);
                        } else {
                            throw new IllegalStateException("TableIdsProvider.getIds() is not implemented for range '" + range + "'");
                        }
                    }
                };
                RdmSoapOperationResult result = handler.getResult();
                result.setResponse(SoapSerializer.serialize(actionName, config, t, idsProvider, securityFilterProvider,
                        RdmRowSelectionInfo.readOnlyConfirmedSI(), configurationModel, tokenAuthConfig));
            } catch (RdmSqlException e) {
                if (e.getCause() != null && e.getCause() instanceof RdmException) {
                    throw (RdmException) e.getCause();
                }
                throw e;
            } finally {
                t.finish();
            }
        }, session, "Soap service '" + actionName + "'.", new RdmSoapOperationResult());
        operation.runAndWait();
        return operation.getResultOrThrowException();
    }

    /**
     * True as soon as one table has business dates configured.
     */
    public boolean hasAnyTableBusinessDates() {
        for (RdmTable t : getTables()) {
            if (t.getBusinessDates() != null) {
                return true;
            }
        }
        return false;
    }

    public TemplatesManager<RdmFsContext> getTemplates() {
        return configurationModel.getTemplates();
    }

    public Map<String, String> getConfigurationCss() {
        return configurationModel.getConfigurationCss();
    }

    /**
     * Returns the user's stored language, or null when there are no settings, no language or a SQL
     * error while reading.
     */
    public String getGuiLocale(CaseCapableString userName) {
        try {
            RdmClientSettingsSplit serializedClientSettings = clientSettings.getSerializedClientSettings(userName, this.configurationModel.getGuiLocale());
            if (serializedClientSettings == null || serializedClientSettings.getLanguage() == null) {
                return null;
            }
            return serializedClientSettings.getLanguage();
        } catch (RdmSqlException e) {
            return null;
        }
    }

    /**
     * Reads a configuration resource through a transaction on the repository persistence layer; a
     * FilesystemException is wrapped in RdmSqlException.
     */
    public String readResource(final String resource) {
        IRdmTransaction tran = repositoryPersistenceLayer.createTransaction();
        RdmFsContext fsContext = new RdmFsContext(tran);
        return tran.run(tran1 -> {
            try {
                return configurationModel.readResource(resource, fsContext);
            } catch (FilesystemException e) {
                throw new RdmSqlException(e);
            }
        });
    }

    public RdmSqlDataSet[] getDatSets() {
        return configurationContainer.getDataSets();
    }

    public boolean hasShowChildren(RdmEntity entity) {
        return !configurationContainer.hideShowChildren(entity);
    }

    public RdmPhysicalTable getSettingsPhysicalTable() {
        return clientSettings.getSettingsPhysicalTable();
    }

    public IRdmDiagrams getDiagrams() {
        return configurationContainer.getDiagrams();
    }

    public List<RdmFilterSearchDefinition> getConfiguredFilters(String tableName) {
        return configurationContainer.getFilters(tableName);
    }

    /**
     * Returns the first configured user of the system, or null when the list is null or empty.
     */
    public CaseCapableString getSystemUser(String system) {
        List<CaseCapableString> systemUsers = configurationModel.getSystemUsers(system);
        return (systemUsers == null || systemUsers.size() == 0) ? null : systemUsers.get(0);
    }

    /**
     * Builds one menu model per configured contributor, holding only the entries allowed for this
     * user. A contributor whose entries are all disallowed still adds an empty model; no
     * configuration gives an empty list.
     */
    public Collection<MenuContributionModel> getSystemMenuContributions(
            boolean systemUser,
            CaseCapableString username) {
        RdmMenuContributorsConfig topHeaderLinksConfig = configurationContainer.getTopHeaderLinks();
        List<MenuContributionModel> models = new ArrayList<>();
        if (topHeaderLinksConfig == null) {
            return models;
        }
        RdmMenuContributorConfig[] configs = topHeaderLinksConfig.getContributors();
        if (configs == null || configs.length == 0) {
            return models;
        }
        for (RdmMenuContributorConfig config : configs) {
            RdmContributorContext contributionContext = new RdmContributorContext(
                    config.getDerivedVariables(), username
            );
            MenuContributionModel mcm = new MenuContributionModel(
                    config.isSeparateBlock(), config.getBlockLabel()
            );
            for (RdmContributedMenuEntryConfig linkConfig : config.getEntries()) {
                MenuContributedEntryInstance entry = MenuContributedEntryInstance.create(
                        contributionContext,
                        linkConfig,
                        username
                );
                if (entry.isAllowed(username, systemUser)) {
                    mcm.add(entry);
                }
            }
            models.add(mcm);
        }
        return models;
    }

    /**
     * Creates representatives for each permitted table under the simple lock strategy; a
     * RdmException is wrapped because the table callback cannot throw checked exceptions.
     */
    public RdmOperationChangingTablesResult createRepresentants(
            Collection<RdmTable> tables,
            RdmSession session,
            IRdmSecurityFilterProvider securityFilterProvider,
            RdmRowSelectionInfo si) {
        return runOperationOnTables(
                tables,
                session,
                securityFilterProvider,
                (securityFilter, tran, session1, table, monitoring) -> {
                    try {
                        table.createRepresentants(
                                securityFilter,
                                si,
                                session1,
                                tran);
                    } catch (RdmException e) {
                        throw new RdmSqlException(e);
                    }
                },
                "Create representants.",
                new RdmOperationChangingTablesResult(),
                RdmTable.getSimpleLockStrategy());
    }

    /**
     * Locks all given tables with the chosen strategy, then runs the callback for each table in
     * one transaction inside a scheduler operation and waits for it. Every table is added to the
     * result, including those skipped because their security filter is null.
     */
    private <T extends RdmOperationChangingTablesResult> T runOperationOnTables(
            Collection<RdmTable> tables,
            RdmSession session,
            IRdmSecurityFilterProvider securityFilterProvider,
            ITableOperation tableOperation,
            String operationLabel,
            T result,
            IRdmLockStrategy lockStrategy) {
        RdmOperationHandler<T> operation = scheduler.registerOperation(
                handler -> lockManager.run(() -> {
                            IRdmTransaction tran = getPersistenceLayer().createTransaction();
                            tran.run(tran1 -> {
                                for (RdmTable table : tables) {
                                    handler.getResult().addEntity(table);
                                    RdmSecurityFilter securityFilter = securityFilterProvider.getSecurityFilter(table);
                                    if (securityFilter != null) {
                                        tableOperation.run(
                                                securityFilter,
                                                tran1,
                                                session,
                                                table,
                                                handler.getMonitoring());
                                    }
                                }
                                return null;
                            });
                            return null;
                        },
                        tables.toArray(new RdmTable[0]),
                        lockStrategy),
                session,
                operationLabel,
                result
        );
        operation.runAndWait();
        return operation.getResultOrThrowException();
    }

    /**
     * Merges rows from representatives under the edit lock strategy, leaving out the columns the
     * selection marks as not compared and using its first business date.
     */
    public RdmOperationResult mergeRepresentants(
            Collection<RdmTable> tables,
            RdmSession session,
            IRdmSecurityFilterProvider securityFilterProvider,
            RdmRowSelectionInfo si,
            boolean userImport) {
        return runOperationOnTables(
                tables,
                session,
                securityFilterProvider,
                (securityFilter, tran, session1, table, monitoring) -> {
                    Collection<String> notComparedColumnNames = si.getNotComparedColumnNames(table.getName());
                    table.mergeFromRepresentants(
                            tran,
                            monitoring,
                            session1,
                            securityFilter,
                            notComparedColumnNames.toArray(new String[0]),
                            si.getBusinessDate1(),
                            userImport
                    );
                },
                "Merge representants.",
                new RdmOperationChangingTablesResult(),
                RdmTable.getEditLockStrategy()
        );
    }

    /**
     * Deletes representatives under the edit lock strategy for each permitted table.
     */
    public RdmOperationResult deleteRepresentants(
            Collection<RdmTable> tables,
            RdmSession session,
            IRdmSecurityFilterProvider securityFilterProvider,
            RdmRowSelectionInfo si,
            boolean userImport) {
        return runOperationOnTables(
                tables,
                session,
                securityFilterProvider,
                (securityFilter, tran, session1, table, monitoring) -> table.deleteRepresentants(
                        tran,
                        session1,
                        userImport
                ),
                "Delete representants.",
                new RdmOperationChangingTablesResult(),
                RdmTable.getEditLockStrategy()
        );
    }

    /**
     * Groups input rows per permitted table under the edit lock strategy, optionally creating
     * representatives as part of the grouping.
     */
    public RdmOperationResult groupInputs(
            Collection<RdmTable> tables,
            RdmSession session,
            IRdmSecurityFilterProvider securityFilterProvider,
            RdmRowSelectionInfo si,
            boolean createRepresentants) {
        return runOperationOnTables(
                tables,
                session,
                securityFilterProvider,
                (securityFilter, tran, session1, table, monitoring) -> table.groupInputs(
                    session1,
                    securityFilter,
                    si,
                    createRepresentants,
                    tran
                ),
                "Group inputs.",
                new RdmOperationChangingTablesResult(),
                RdmTable.getEditLockStrategy()
        );
    }

    public RdmConfigurationModel getConfigurationModel() {
        return configurationModel;
    }

    public IRdmConfigurationContainer getConfigurationContainer() {
        return configurationContainer;
    }
}
