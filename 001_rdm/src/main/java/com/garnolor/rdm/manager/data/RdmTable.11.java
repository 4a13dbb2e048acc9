package com.garnolor.rdm.manager.data;
import com.garnolor.mdm.be.shared.sql.date.RdmInfiniteDate;
import com.garnolor.mdm.shared.sql.SerializerFormat;
import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.types.RdmStepColumnType;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.RdmSqlUtil;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.IRdmAuxiliaryGpksTableHandle;
import com.garnolor.rdm.manager.RdmOperationChangingTablesResult;
import com.garnolor.rdm.manager.RdmOperationsScheduler;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.RdmStaticConfigurationContainer;
import com.garnolor.rdm.manager.config.inputs.IRdmGrouperConfig;
import com.garnolor.rdm.manager.data.export.RdmExportColumn;
import com.garnolor.rdm.manager.data.inputs.IRdmGrouper;
import com.garnolor.rdm.manager.data.inputs.RdmNoKeyGrouper;
import com.garnolor.rdm.manager.data.inputs.RdmUniqueKeyGrouper;
import com.garnolor.rdm.manager.data.setserializer.IRdmSynchronizeColumnsProvider;
import com.garnolor.rdm.manager.model.view.RdmView;
import com.garnolor.rdm.manager.persistence.IRdmPersistenceFactory;
import com.garnolor.rdm.manager.persistence.IRdmTableSpi;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class RdmTable extends RdmEntity {
    private final RdmLockManager.RdmLocalLockManager<RdmTable> lockManager;
    private final IRdmServerMessages<RdmMessageTO> serverMessages;
    private IRdmTableSpi tableSpi;
    private RdmColumn[] columns;


    private final RdmPhysicalDescriptionsForEntity physicalTable;
    private final IRdmPersistenceFactory persistenceFactory;
    private IRdmGrouperConfig.IRdmGrouperCreator grouperCreator = null;
    private RdmBusinessDates businessDates;


    private static class PrepareInputsMainRowsMessenger {
        private final IRdmSelect select;
        private final Collection<RdmTableInput> selectedInputTables;
        private final IRdmTableSpi.RdmCreateFindInputsMainRowsMessenger selectMessenger;

        PrepareInputsMainRowsMessenger(Collection<RdmTableInput> selectedInputTables,
                IRdmTableSpi.RdmCreateFindInputsMainRowsMessenger selectMessenger, IRdmSelect select) {
            this.selectedInputTables = selectedInputTables;
            this.selectMessenger = selectMessenger;
            this.select = select;
        }
    }

    /**
     * Identifies a history row by id together with hcn.
     */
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
            HistoryRowId o = (HistoryRowId) obj;
            return id.equals(o.id) && hcn.equals(o.hcn);
        }

        @Override
        public int hashCode() {
            // The hash covers only id. Rows that differ only in hcn share a hash, and equal
            // objects still hash alike.
            return id == null ? 0 : id.hashCode();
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
        // Representants that are not joined are removed before the grouper creates new ones, so
        // the new set is built without them.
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
        // The call blocks until the scheduled operation ends. It returns its result or throws the
        // exception the operation raised.
        operation.runAndWait();
        return operation.getResultOrThrowException();
    }

    /**
     * Deletes all representants in the table chosen by userImport. For a per-user table, only the
     * current user's are deleted.
     */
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
        // Parameters are collected in the same order as the placeholders are appended: all ids
        // first, then the username. They are bound from index 1 in that order.
        List<IRdmSelect.RdmSelectParameter> parameters = new ArrayList<>();
        IRdmSqlBuilder b = tran.createSqlBuilder(representantsTable);
        b.at("delete from $representantsTable$ ");

        // With null ids every row is deleted. For a per-user table only the current user's rows
        // are deleted.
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
        RdmOperationsScheduler.RdmOperationHandler<RdmOperationChangingTablesResult> operation = scheduler.registerOperation(
                handler -> lockManager.run(() -> {
                    handler.getResult().addEntity(RdmTable.this);

                    IRdmTransaction tran = null;
                    // commit turns true only after grouping returns, so an exception ends the
                    // transaction with finish(false). The null check covers createTransaction
                    // itself throwing.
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
        // Whenever grouperCreator is unset, this grouper is built over the temporary representants
        // table, not over representantsTable. Grouping runs only on the temporary copy, and the
        // real table changes only in the createRepresentants branch below.
        IRdmGrouper grouper = createUniqueKeyGrouper(securityFilter, selectedInputTables,
                physicalTable.getTmpRepresentantsTable(), inputsEdited, historyDate, businessDate);

        if (grouper == null) {
            return "Can't group because there is no method to group.";
        }

        // Each selected input is cleared before any grouping step runs.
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

        // In the template, variables of representantsTable keep their plain names and those of the
        // temporary table carry the "t" prefix, e.g. $columns$ versus $tcolumns$. For a per-user
        // table only the current user's rows are copied, so grouping never sees other users'
        // representants.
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

        // The old representants are deleted before the temporary rows are copied back. Without the
        // delete, the insert would add a second copy of rows that were copied out earlier. For a
        // per-user table the delete is limited to the current user's rows.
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
                            .at("insert into $representantsTable$($columns:{c|$c$};separator=\",\"$,$usernameColumn$, $editStateColumn$) " +
                                    "select $tcolumns:{c|$c$};separator=\",\"$,?, $teditStateColumn$ from $trepresentantsTable$")
                );
            copyFromTmpRepresentantsToRepresentantsExecute.setValue(1, session.getUsername(), representantsUserColumn.getType());
            copyFromTmpRepresentantsToRepresentantsExecute.execute();
        }
        // Null means grouping ran. A non-null string explains why it did not. The public
        // groupInputs ignores this value.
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
        final IRdmGrouper grouper;
        // Create table grouper or standard grouper.
        if (grouperCreator != null) {
            grouper = grouperCreator.createGrouper();
        } else {
            grouper = createGrouper(securityFilter, businessDate);
        }

        IRdmSqlBuilder b = getPersistenceLayer().createSqlBuilder();
        List<IRdmSelect.RdmSelectParameter> parameters = new ArrayList<>();
        // The flag is the negation of inputsEdited, so the edited versions of rows are read only
        // when inputs were not edited.
        tableSpi.appendTableToSql(b, !inputsEdited, historyDate, parameters, true, businessDate);

        // Every call takes a fresh value from tableSpi.nextGpk(), so building a grouper uses up
        // one gpk even if grouping later stops early.
        grouper.setRepresentantsSql(b, parameters, physicalTable.getNonGeneratedDataColumns(),
                physicalTable.getGpkColumn(), physicalTable.getGgidColumn(), physicalRepresentantsTable,
                tableSpi.getTable().getEditStateColumn(), tableSpi.nextGpk(),
                physicalRepresentantsTable);

        // Inputs are added only after the representants SQL is set on the grouper.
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
        // A table without a usable unique key for this filter is grouped by the no-key grouper.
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
        return tableSpi.nextGpk();
    }

    @Override
    public long nextGgid() {
        return tableSpi.nextGgid();
    }

    /**
     * A table is its own root.
     */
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
        // A null name means no name filter. Any other name is passed as a one-element set.
        return tableSpi.clearValidationsByIds(tran, validationType, name == null ? null : Collections.singleton(name), idsTable);
    }

    IRdmExecute createCopyRowToEditTable(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle idsTable) {
        return tableSpi.createCopyRowToEditTable(tran, idsTable);
    }

    public RdmEditRowMessenger editRow(Long id, RdmRowToSaveData values, RdmSession session, RdmSecurityFilter securityFilter,
            IRdmSecurityFilterProvider securityFilterProvider, boolean recursive) {
        return super.editRow(id, values, session, securityFilter, securityFilterProvider, recursive, TableDataConvertor.INSTANCE);
    }

    public RdmNewEditRowMessenger newRow(RdmRowToSaveData attrs, RdmSession session, RdmSecurityFilter securityFilter) {
        return super.newRow(attrs, session, securityFilter, TableDataConvertor.INSTANCE);
    }

    /**
     * The identity convertor, because a table is its own root: fields and filter are returned
     * unchanged.
     */
    public static class TableDataConvertor implements RdmView.IRootDataConvertor{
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

    public static class RdmNewEditRowMessenger extends RdmEditRowMessenger {

        /**
         * Only the error is kept. id and gid are not passed on.
         */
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

            // columns and naturalColumns grow in step: table columns first, then input columns.
            // Index i in getName, getType and serialize follows this order.
            for (RdmExportColumn column : tableColumns) {
                columns.add(new SynchronizeExportColumn(tableAlias, column));
                column.registerColumn(naturalColumns, b);
            }

            // A null input table adds no input columns, so only table columns are exported.
            List<RdmInputColumn> inputColumns = inputTable == null ? new ArrayList<>() : inputTable.getInputColumns();
            int i = 1;
            for (RdmInputColumn column : inputColumns) {
                // Input columns get generated aliases "i1i", "i2i" and so on, numbered from 1 in
                // input-column order.
                String columnAlias = "i" + i + "i";
                columns.add(new SynchronizeExportColumn(inputAlias, columnAlias, column.getName(), column.getNaturalColumn(),
                        RdmStepColumnType.INPUT, format));
                // Only the first generated column is used, because exactly one alias and type pair
                // is requested.
                naturalColumns.add(b.generateNonExistingColumns(new Object[]{columnAlias, column.getType()})[0]);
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
            // column. Other columns keep their own.
            for (SynchronizeExportColumn ec : columns) {
                if (IRdmSelect.RdmGeneratedColumnNames.EDIT_STATE.equals(ec.column.getGeneratedColumnName())) {
                    ec.column.setNaturalColumn(editStateColumn);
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

    private static class SynchronizeExportColumn {
        private final String tableAlias;
        private final String exportAlias;
        private final String alias;
        private final RdmExportColumn column;

        /**
         * The generated "iNi" name is the SQL alias, and exportAlias is the input column name used
         * in the header.
         */
        SynchronizeExportColumn(String tableAlias, String alias, String exportAlias,
                IRdmTableNaturalColumn column, RdmStepColumnType type, SerializerFormat format) {
            this.tableAlias = tableAlias;
            this.alias = alias;

            this.exportAlias = exportAlias;
            this.column = new RdmExportColumn(column, type, format);
        }


        /**
         * For table columns the column name serves as both SQL alias and export name.
         */
        SynchronizeExportColumn(String aliasName, RdmExportColumn column) {
            this.tableAlias = aliasName;
            this.exportAlias = column.getName();
            this.alias = column.getName();
            this.column = column;
        }

        public String getTableAlias() {
            return tableAlias;
        }

        public IRdmStatements.IRdmSqlSelectBuilder appendColumn(IRdmStatements.IRdmSqlSelectBuilder b) {
            column.appendToSql(b);

            return b;
        }

        public String getAlias() {
            return alias;
        }

        /**
         * The header joins the export name with the column's step type.
         */
        public String getExportName() {
            return RdmStepColumnType.writeColumnToHeader(exportAlias, column.getType());
        }

        public String serialize(IRdmRow r) {
            return column.serialize(r);
        }

        public RdmColumnType getType() {
            return column.getColumnType();
        }
    }
}
