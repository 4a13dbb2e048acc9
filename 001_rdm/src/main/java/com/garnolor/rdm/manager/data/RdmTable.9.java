package com.garnolor.rdm.manager.data;
import com.garnolor.mdm.be.shared.sql.IRdmProgressMonitor;
import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.mdm.be.shared.sql.date.RdmInfiniteDate;
import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.communication.IRdmTableDataWriter;
import com.garnolor.rdm.commons.communication.RdmStepCommunicationReader;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmPreparedExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition;
import com.garnolor.rdm.manager.IRdmAuxiliaryGpksTableHandle;
import com.garnolor.rdm.manager.RdmManager;
import com.garnolor.rdm.manager.RdmOperationChangingTablesResult;
import com.garnolor.rdm.manager.RdmOperationsScheduler;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.config.RdmUsersGroupConfig;
import com.garnolor.rdm.manager.data.relationships.RdmMNRelationship;
import com.garnolor.rdm.manager.data.results.RdmTablesImportResult;
import com.garnolor.rdm.manager.data.workflow.IRdmTableRowChangesProvider;
import com.garnolor.rdm.manager.data.workflow.IRdmTableRowStateProvider;
import com.garnolor.rdm.manager.data.workflow.IRdmWorkflowAllTablesEngine;
import com.garnolor.rdm.manager.data.workflow.IRdmWorkflowAllTablesSession;
import com.garnolor.rdm.manager.data.workflow.IRdmWorkflowSession;
import com.garnolor.rdm.manager.data.workflow.RdmWorkflowStateMessenger;
import com.garnolor.rdm.manager.persistence.IRdmTableSpi;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;
import com.garnolor.rdm.manager.tasks.RdmSystem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;

public class RdmTable extends RdmEntity {

    private final List<RdmUniqueKey> uniqueKeys = new ArrayList<>();
    private final RdmPhysicalDescriptionsForEntity physicalTable;
    private final boolean isShowInAllTables;
    private final IRdmTableConfirmStrategy confirmStrategy;

    private RdmUniqueKey primaryKey = null;
    private List<RdmTableInput> inputTables;
    private RdmTableInput importTableInput;

    public Long getMaxHcn(IRdmTransaction tran) {
        IRdmSelect maxSelect = tableSpi.createMaxHcnSelect(tran);
        List<IRdmRow> select = maxSelect.select();
        // Relies on the max select returning at least one row; get(0) throws on an empty list. The
        // value read may be null.
        return select.get(0).getLong(physicalTable.getHistoryTable().getHistoryConfirmNumberColumn());
    }

    /**
     * Matches on both the history confirm number and the primary key, and only the first matching
     * row is used. With no match, the returned changes have no username and no fields.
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
            // Only columns permitted by the security filter are added as changes.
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

    public void addInputTables(List<RdmTableInput> inputTables, RdmTableInput importInputTable) {
        this.inputTables = inputTables;
        this.importTableInput = importInputTable;
    }

    public RdmTableInput getInputTable(String name) {
        return getInputTable(name, false);
    }

    public RdmTableInput getInputTable(String name, boolean includeImport) {
        // addInputTables must have run before lookups, or the fields read here are null. The
        // import input is checked before the regular inputs, so it wins when names clash.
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
        // A one-element array lets the row callback below update the running maximum, because a
        // lambda can only capture effectively final locals. It is seeded with incHcn, so if no
        // exported row carries a higher history confirm number the method returns incHcn
        // unchanged, which may be null.
        Long[] maxHcnOut = new Long[1];
        maxHcnOut[0] = incHcn;

        synchronizeExport(tran, writer, securityFilterProvider.getSecurityFilter(this), session,
                inputName, atDate, (row) -> {
                    Long hcn = row.getLong(physicalTable.getHistoryTable().getHistoryConfirmNumberColumn());
                    if (hcn != null) {
                        // Rows without a history confirm number are skipped. Otherwise the larger
                        // value wins; for example, with incHcn 40 and exported rows at 38, 45 and
                        // 41, the method returns 45.
                        if (maxHcnOut[0] == null || maxHcnOut[0].compareTo(hcn) < 0) {
                            maxHcnOut[0] = hcn;
                        }
                    }
                }, incDate, incHcn, false, false, createFilter(null), businessDate, writer.getFormat());

        return maxHcnOut[0];
    }

    public static class StateMessenger {

        public final RdmRowEditState rowStatus;
        public final String statementsString;
        private final Date expiryDate;
        private final IRdmNaturalColumnsValuesProvider col2Values;
        private final String username;

        public StateMessenger(RdmRowEditState rowStatus, String statementsString, Date expiryDate, IRdmNaturalColumnsValuesProvider col2Values, String username) {
            this.rowStatus = rowStatus;
            this.statementsString = statementsString;
            this.expiryDate = expiryDate;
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

    private interface IMNRelationshipRunner {
        void run(RdmMNRelationship relationship);
    }

    interface IRdmBulkEditRowsVisitor {

        void visit(IRdmAuxiliaryGpksTableHandle idsTable);

    }

    private final RdmUsersGroupConfig additionalOwners;
    private final RdmLockManager.RdmLocalLockManager<RdmTable> lockManager;
    private final IRdmServerMessages<RdmMessageTO> serverMessages;
    private IRdmWorkflowAllTablesEngine workflowEngine;
    private IRdmTableSpi tableSpi;
    private RdmColumn[] columns;


    @Override
    public RdmOperationChangingTablesResult assignToUser(RdmBulkOperationSelector selector, RdmSession session) throws RdmException {
        // The operation is registered with the scheduler and waited for inside the lock. Any
        // failure from the transaction is rethrown here rather than lost.
        return lockManager.run(() -> {
            RdmOperationsScheduler.RdmOperationHandler<RdmOperationChangingTablesResult> operation = scheduler.registerOperation((handler) ->
                            getPersistenceLayer().createTransaction().run((tran) -> {
                                handler.getResult().addEntity(this);
                                // Collects the gpks of the selected rows into an auxiliary table.
                                // The update below can then use a single subquery instead of one
                                // statement per row.
                                IRdmAuxiliaryGpksTableHandle idsTable = fillIdsIntoAuxTable(selector, tran, session, false, null, true, false);

                                IRdmExecute execute = tran.createExecute(
                                        tran.createSqlBuilder(new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider("",
                                                physicalTable.getEditTable(), "ids", idsTable,
                                                "idsColumn", idsTable.getGpkColumn()))
                                                .at("update $editTable$ set $usernameColumn$ = ? where $pk$ in (select $idsColumn$ from $ids$)"));
                                // The username is the only placeholder in the update, so it binds
                                // as parameter 1.
                                execute.setValue(1, session.getUsername(), physicalTable.getUsernameColumn().getType());

                                execute.execute();
                                return null;
                            }), session, "Assign to user on '" + this.getLabel() + "'.", new RdmOperationChangingTablesResult());

            operation.runAndWait();
            return operation.getResultOrThrowException();
        });
    }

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
            select.selectBig((r) -> {
                IRdmWorkflowSession workflowSession = null;

                Long id = physicalTable.getGpk(r);
                StateMessenger state = getState(r, editStateColumn);
                // A workflow session is created for each row from that row's stored statements,
                // edit state and expiry date.
                workflowSession = allWorkflowSession.createSession(getName(), state.statementsString, state.rowStatus, id, session, now, state.expiryDate);

                RdmWorkflowStateMessenger moveToWaitingForConfirm;
                try {
                    moveToWaitingForConfirm = workflowSession.moveToWaitingForConfirm(new RdmEntity.RdmRowRowStateProvider(state.getCol2Values(), state.getUsername()), changesProvider, session);
                } catch (RdmException e) {
                    // The checked RdmException is wrapped so it can leave the row callback.
                    throw new RdmSqlException(e);
                }

                // Parameter positions 1 to 4 must follow the placeholder order in the update
                // statement above: statements, expiry date, workflow state, pk.
                stmt.setValue(1, moveToWaitingForConfirm.getSerializedState(), physicalTable.getEditTable().getStatementsColumn().getType());
                stmt.setValue(2, moveToWaitingForConfirm.getExpiryDate(), physicalTable.getExpiryDateColumn().getType());
                stmt.setValue(3, moveToWaitingForConfirm.getStateName(), physicalTable.getWorkflowStateColumn().getType());
                stmt.setValue(4, id, physicalTable.getGpkColumn().getType());
                stmt.execute();

                subMonitoring.inc();
                return true;
            });
        } finally {
            // Nested finally blocks make sure the progress monitor is marked done even if
            // finishing the prepared statement throws.
            try {
                stmt.finish();
            } finally {
                subMonitoring.done();
            }
        }
    }

    public void moveWorkflowExpiredRows(IRdmTransaction tran, Date now, RdmSession session, IRdmTableRowChangesProvider changesProvider) throws RdmException {
        // Returns before taking the table lock when the workflow engine cannot expire rows for
        // this table.
        if (!workflowEngine.canExpire(getName())) return; //return ASAP

        lockManager.run(() -> {
            IRdmSelect.IRdmResultSet rs = null;
            WorkflowRow wfSession = null;

            try {
                IRdmSelect select = tableSpi.createMoveExpiredRowsSelect(tran);
                RdmFilterDefinition filter = select.createFilter();
                // Uses <= so that a row whose expiry date equals now already counts as expired.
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


                    wfSession = createGenericWorkflowSession(state.statementsString, state.rowStatus, id, session.getUsername(), state.getExpiryDate(), now, session);

                    // The row state is built only when the workflow asks for it. It becomes an
                    // UNCHANGED row filled from the selected row, and its fields are flattened
                    // into a column-to-values container.
                    RdmWorkflowStateMessenger workflowState = wfSession.moveToNextState(new IRdmTableRowStateProvider() {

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
                    // Each expired row's new workflow state is written back before the next row is
                    // read.
                    updateRowWorkflowState(tran, id, workflowState);
                }

            } finally {
                // Nested finally blocks ensure the workflow session is finished even if closing
                // the result set throws.
                try {
                    if (rs != null) {
                        rs.close();
                    }
                } finally {
                    if (wfSession != null) {
                        wfSession.finish();
                    }
                }
            }
            return null;
        });
    }

    @Override
    public RdmUsersGroupConfig getAdditionalOwners() {
        return additionalOwners;
    }

    public RdmTablesImportResult.RdmTableImportResult importIntoInputTable(RdmStepCommunicationReader.RdmStepCommunicationIterator it, RdmSecurityFilter securityFilter,
                                              RdmSession session, IRdmTransaction tran, IRdmProgressMonitor monitoring) throws IOException, RdmException {
        // A null iterator is reported as a damaged dump in the result instead of being thrown.
        if (it == null) {
            return new RdmTablesImportResult.RdmTableImportResult("Dump file damaged.", this.getName());
        }

        IRdmProgressMonitor subMonitoring = monitoring.createSubProgress("Import data to '" + this.getLabel() + "'.");
        // Three steps, matching the three inc calls: delete representants, import, then group.
        subMonitoring.start(3);
        try {
            // Clears the user representants before importing, so grouping below starts from the
            // freshly imported data.
            deleteRepresentantsInternal(null, tran, physicalTable.getUserRepresentantsTable(), session);
            subMonitoring.inc();

            RdmDefaultColumnValues defaultValues = createDefaultValues(null, session, securityFilter);

            RdmTablesImportResult.RdmTableImportResult importData = getInputImportTable().importData(it, session, securityFilter, getBestUniqueKey(securityFilter), tableSpi, tran,
                    subMonitoring.createSubProgress("Import data into import table."), defaultValues);
            subMonitoring.inc();

            // Grouping runs only for the import input, not for the other input tables.
            Collection<RdmTableInput> selectedInputTables = Collections.singletonList(importTableInput);

            importData.appendError(groupInputsInternal(session, securityFilter, false, selectedInputTables, false, true, null, tran, null, physicalTable.getUserRepresentantsTable()));
            subMonitoring.inc();

            return importData;
        } finally {
            subMonitoring.done();
        }
    }

    /**
     * The primary key is preferred. Otherwise the first declared unique key is used, and null is
     * returned when the table has neither.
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

    public List<RdmInputMainColumn> getInputMainColumns(RdmSecurityFilter securityFilter, RdmRowSelectionInfo si, RdmManager dataManager) {
        List<RdmInputMainColumn> inputMainColumns = new ArrayList<>();
        // Only columns the security filter contains are listed. Each is paired with the input
        // columns mapped to it.
        for (IRdmColumn column : columns) {
            if (securityFilter.contains(column.getName())) {
                inputMainColumns.add(new RdmInputMainColumn(column, getInputColumns(column)));
            }
        }

        for (RdmTableInput it : inputTables) {
            RdmSystem itSystem = dataManager.getSystemForInputTable(it);
            // Input columns with no mapped main column are added only for inputs selected directly
            // or through their system.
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

    private List<RdmInputColumn> getInputColumns(IRdmColumn column) {
        List<RdmInputColumn> inputColumns = new ArrayList<>();
        // The import input's mapping is always added first and is not checked for null, unlike the
        // other inputs.
        inputColumns.add(importTableInput.getMappedColumn(column.asNaturalColumn()));
        for (RdmTableInput it : inputTables) {
            RdmInputColumn mappedColumn = it.getMappedColumn(column.asNaturalColumn());
            if (mappedColumn != null) {
                inputColumns.add(mappedColumn);
            }
        }
        return inputColumns;
    }

    private IRdmAuxiliaryGpksTableHandle getIdsForMerge(IRdmTransaction tran, RdmSecurityFilter securityFilter,
                                                        RdmSession session, IRdmTableSpi tableSpi,
                                                        IRdmProgressMonitor monitoring, IRdmAuxiliaryGpksTableHandle idsTable,
                                                        RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable) {
        try {
            // Declares two steps, and monitoring is marked done in finally whatever path is taken.
            monitoring.start(2);
            IRdmAuxiliaryGpksTableHandle idsInputTable = getIdsAuxTablesPool().getTable(tran);

            // The final flag is the inverse of the confirm strategy's omitMoveToPublish.
            IRdmSelect select = tableSpi.createIdsForMergeSelect(tran, idsTable, representantsTable, session, !confirmStrategy.omitMoveToPublish());

            RdmFilterDefinition persFilter = select.createFilter();
            RdmFilterDefinition.IRdmMultiOperator andOp = persFilter.createMultiOperator("and");
            // Restrictive security conditions are added only when a filter exists and produces
            // them.
            if (securityFilter != null) {
                RdmFilterDefinition.IRdmFilterExpression restrictiveConditionsFilter = securityFilter.createRestrictiveConditions(persFilter);
                if (restrictiveConditionsFilter != null) {
                    andOp.addExpression(restrictiveConditionsFilter);
                }
            }
            persFilter.setRootExpression(andOp);
            monitoring.inc();

            // Copies each row's gpk and ggid into the auxiliary table. The source and target
            // column arrays are matched by position, so their order must agree.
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

    private RdmMessageTO checkPrimaryKeyUniqueness(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle idsTable) {
        // Generates a fresh column name based on "c" for the count result. The template then has
        // an alias to read the value back by.
        IRdmTableNaturalColumn countColumn = getPersistenceLayer().generateNonExistingColumns(IRdmTableNaturalColumn.EMPTY_ARRAY, "c", RdmColumnType.LONG_INTEGER)[0];
        IRdmSqlBuilder b = tran.createSqlBuilder(new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider("",
                physicalTable.getTable(), "idsTable", idsTable,
                "idsColumn", idsTable.getGpkColumn(),
                "countColumn", countColumn));

        // The inner query groups the joined rows by id and keeps only ids that match more than one
        // row of $table$. The outer query counts those ids. For example, if id 7 matches two rows
        // and id 9 matches three, the count is 2, not 5.
        IRdmSelect select = tran.createSelect(b.at("select count(*) as $countColumn$ from "
                + "(select 1 as a from $idsTable$ ids inner join $table$ i on i.$pk$ = ids.$idsColumn$ group by ids.$idsColumn$ having count(*) > 1) a"),
                new IRdmTableNaturalColumn[]{countColumn}, null);

        Long duplicitiesCount = select.select().get(0).getLong(countColumn);
        // Zero duplicates yields null, so a null return means the check passed.
        if (duplicitiesCount > 0) {
            return serverMessages.tableDuplicatesGroupedWithInputTable(duplicitiesCount, getName());
        }
        return null;
    }

}
