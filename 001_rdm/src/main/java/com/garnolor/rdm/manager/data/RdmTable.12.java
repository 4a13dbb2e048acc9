package com.garnolor.rdm.manager.data;
import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.mdm.be.shared.sql.IRdmProgressMonitor;
import com.garnolor.mdm.be.shared.sql.RdmNullMonitoring;
import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.mdm.be.shared.sql.date.RdmInfiniteDate;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.communication.RdmStepCommunicationReader;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.commons.exceptions.RdmRuntimeException;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmInsertStmt;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition;
import com.garnolor.rdm.manager.IRdmAuxiliaryGpksTableHandle;
import com.garnolor.rdm.manager.RdmManager;
import com.garnolor.rdm.manager.RdmMultipleTablesOperation;
import com.garnolor.rdm.manager.RdmOperationChangingTablesResult;
import com.garnolor.rdm.manager.RdmOperationsScheduler;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.UsernameValuesProvider;
import com.garnolor.rdm.manager.config.RdmDisplayMode;
import com.garnolor.rdm.manager.config.RdmWorkflowEditActionTypeConfig;
import com.garnolor.rdm.manager.config.inputs.IRdmGrouperConfig;
import com.garnolor.rdm.manager.data.relationships.Rdm1NRelationship;
import com.garnolor.rdm.manager.data.relationships.Rdm1NRelationships;
import com.garnolor.rdm.manager.data.results.RdmTablesImportResult;
import com.garnolor.rdm.manager.data.validations.RdmValidationResultContainer;
import com.garnolor.rdm.manager.persistence.IRdmTableSpi;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;
import com.garnolor.rdm.manager.tasks.RdmSystem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RdmTable extends RdmEntity {

    private final RdmLockManager.RdmLocalLockManager<RdmTable> lockManager;

    private final IRdmServerMessages<RdmMessageTO> serverMessages;

    private final UsernameValuesProvider usernameValuesProvider;
    private IRdmTableSpi tableSpi;

    private RdmColumn[] columns;

    private Rdm1NRelationships parent1NRelationships;

    private final RdmPhysicalDescriptionsForEntity physicalTable;

    private RdmTableValidator tableValidator;
    private IRdmGrouperConfig.IRdmGrouperCreator grouperCreator = null;

    private RdmBusinessDates businessDates;
    private List<RdmTableInput> inputTables;
    private RdmTableInput importTableInput;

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

    public RdmMultipleTablesOperation.RdmMultipleTablesOperationIds create(IRdmTransaction tran) {
        return null;
    }

    @Override
    public IRdmSelect createUsersEditedIdsSelect(IRdmTransaction tran, String username) {
        // Selects only the GPK column from the edit table, filtered so the username column equals
        // the given username. The literal is typed with the username column's own type.
        IRdmSelect select = tran.createSelect(tran.createSqlBuilder(physicalTable.getEditTable())
                .append("select * from $editTable$"), new IRdmTableNaturalColumn[]{physicalTable.getGpkColumn()}, null);
        RdmFilterDefinition filter = select.createDirectSqlFilter();
        filter.setRootExpression(filter.createBinaryOperator("=",
                filter.createColumnExpression(physicalTable.getUsernameColumn()),
                filter.createLiteralExpression(username, physicalTable.getUsernameColumn().getType())));
        return select;
    }

    /**
     * A null collection gives false. Matching is done by RdmTableInput.nameEquals, not by
     * String.equals.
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
     * The system is looked up by each input's name. An input with no system is skipped, never
     * matched.
     */
    public boolean containsInputBySytem(Collection<String> systemsNames, RdmManager manager) {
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

    public List<RdmRow> getRowLabeled(RdmSecurityFilter securityFilter, RdmSession session, String query, int limit,
                                      long[] outCount, RdmTableFilter filter) {
        // A null query returns an empty list, with no database access and outCount left untouched.
        if (query == null)
            return new ArrayList<>();
        List<IRdmTableNaturalColumn> labeledColumns = new ArrayList<>();

        for (RdmColumn c : columns) {
            if (RdmDisplayMode.LABEL.equals(c.getDisplayMode())&&securityFilter.contains(c.getName())) {
                labeledColumns.add(c.asNaturalColumn());
            }
        }

        // If no column is both LABEL-displayed and allowed by the security filter, there is
        // nothing to search on, so the result is empty.
        if (labeledColumns.size() == 0)
            return new ArrayList<>();
            // Asks for one extra string column, based on "label", that does not collide with the
            // labelled columns. Only one spec is passed, so element 0 is the generated column, and
            // the label text is read from it.
            IRdmTableNaturalColumn labelColumn = getPersistenceLayer()
                    .generateNonExistingColumns(labeledColumns.toArray(new IRdmTableNaturalColumn[0]), new Object[]{"label", RdmColumnType.STRING})[0];

        IRdmSelect select = tableSpi.createFindLabeledRows(labeledColumns, query, limit, labelColumn);

        if (select == null)
            return new ArrayList<>();

        select.getFilter();

        // Security, session and view restrictions are added to the select's filter here. This must
        // happen before select.select runs.
        filter.findRowsFilter(select.getFilter(), securityFilter, session,
                true, RdmRowSelectionInfo.readOnlyEditSI(), false, createColumnProvider(select), usernameValuesProvider);
        List<RdmRow> rows = new ArrayList<>();

        // outCount is handed to the select to receive a count. Progress reporting is switched off.
        for (IRdmRow pr : select.select(outCount, new RdmNullMonitoring())) {
            RdmRowEditState status = getChangeType(pr, physicalTable.getEditTable().getEditStateColumn());
            RdmRowLabeled r = new RdmRowLabeled(pr.getString(labelColumn), getGpk(pr), getGgid(pr), status, getUsernameFromRow(pr));
            // Each row gets its own validation container, keyed by that row's GPK.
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

    public RdmTablesImportResult importIntoImportInput(RdmSecurityFilter securityFilter, RdmStepCommunicationReader.RdmStepCommunicationIterator it,
                                                       RdmSession session, Runnable finishHook, boolean synchronously) {

        // Registers a scheduled operation that runs under the table lock, inside one transaction.
        RdmOperationsScheduler.RdmOperationHandler<RdmTablesImportResult> operation = scheduler.registerOperation((handler) -> {
            return lockManager.run(() -> {
                IRdmTransaction tran = null;
                boolean commit = false;
                try {
                    tran = getPersistenceLayer().createTransaction();
                    RdmTablesImportResult result = new RdmTablesImportResult();
                    IRdmInsertStmt registerInsert = managerSpi.getImportsTable().createMerge(tran);
                    // A null merge statement means the import is not registered in the imports
                    // table. The import itself still runs.
                    if (registerInsert != null) {
                        Map<IRdmTableNaturalColumn, Object> col2values = new HashMap<>();
                        col2values.put(managerSpi.getImportsTable().getTableNameColumn(), getName());
                        col2values.put(managerSpi.getImportsTable().getUsernameColumn(), session.getUsername());
                        registerInsert.insert(col2values);
                    }

                    result.addTableImportResult(importIntoInputTable(it, securityFilter, session, tran, handler.getMonitoring()));

                    // Progress moves one step only after the input table import has finished.
                    handler.getMonitoring().inc(1L);
                    handler.registerResult(result);
                    // The finish hook runs before commit is set. An exception thrown from it
                    // therefore ends the transaction without commit.
                    if (finishHook != null)
                        finishHook.run();
                    commit = true;
                    return result;
                } catch (IOException e) {
                    throw new RdmSqlException(e);
                } finally {
                    // commit is true only when every step above succeeded. Any exception reaches
                    // here with false.
                    tran.finish(commit);
                }
            });
        }, session, "Import into input table of '" + getLabel() + "'.", new RdmTablesImportResult());

        // In either mode the outcome is read afterwards. Failures from the operation come back
        // through getResultOrThrowException.
        if (synchronously)
            operation.runSynchronously();
        else
            operation.runAndWait();
        return operation.getResultOrThrowException();
    }

    public void addInputGrouper(String name, IRdmGrouperConfig.IRdmGrouperCreator grouper) {
        grouperCreator = grouper;
    }

    @Override
    public Rdm1NRelationshipColumnMessenger getRelationship(IRdmColumn column) {
        return parent1NRelationships.runForAllWithReturn(new Rdm1NRelationships.IRdm1NRelationshipsRunnerWithReturn<Rdm1NRelationshipColumnMessenger>() {
            @Override
            public Rdm1NRelationshipColumnMessenger run(Rdm1NRelationship rel) throws RuntimeException {
                // Returning null means this relationship does not own the child column.
                if (rel.containsChildColumn(column))
                    return new Rdm1NRelationshipColumnMessenger(rel, rel.getParentColumn(column.getName()));
                return null;
            }
        });
    }

    public RdmTableFilter createParentFilter(RdmTableFilter filter, Map<String, RdmSaveField> childFields,
                                             RdmTableFilter defaultOrderFilter,
                                             String filterNativeSql, RdmTable childTable) {
        RdmTableFilter lFilter = createFilter(filter);
        // Orders from defaultOrderFilter are merged into the copy made by createFilter.
        lFilter = lFilter.mergeOrders(defaultOrderFilter);
        if (filterNativeSql != null) {
            // The native SQL condition is resolved against the child's fields and the child
            // table's column provider, not against this table.
            lFilter.addNativeSqlAndCondition(filterNativeSql, childFields, childTable.getDataColumnProvider());
        }
        return lFilter;
    }

    public Set<Long> getIdsByGid(Long gid, RdmInfiniteDate businessDate, IRdmTransaction tran) {
        // A null gid returns an empty set without building a select.
        if (gid == null)
            return Collections.emptySet();
        IRdmSelect select = tableSpi.createFindIdGid(businessDate, tran);
        RdmFilterDefinition filter = select.createFilter();
        filter.setRootExpression(filter.createBinaryOperator("=",
                filter.createColumnExpression(physicalTable.getGgidColumn()),
                filter.createLiteralExpression(gid, physicalTable.getGgidColumn().getType())));
        Set<Long> ids = new HashSet<>();

        // selectBig reads rows one by one. The result set is closed in finally, so it is released
        // even when reading fails.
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

    private Set<Long> getIdsByGidAndDates(IRdmTransaction tran, Long parentGid, Long childPk, RdmTable childTable, RdmInfiniteDate businessDate) {
        if (childPk == null) {
            return Collections.emptySet();
        }

        IRdmSelect select = tableSpi.createFindParentLabelsSql(tran, parentGid, childPk, childTable.tableSpi, businessDate);
        // LinkedHashSet keeps the select's row order and drops duplicate GPKs. Rows with a null
        // GPK are skipped.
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

    public Set<Long> getIdsByGidForChild(IRdmTransaction tran, Long gid, Long childPk, RdmTable childTable, RdmInfiniteDate businessDate) {
        // The date-aware parent lookup is used only when both this table and the child table have
        // business dates. Otherwise only the gid is matched.
        if (childTable.getBusinessDates() != null && getBusinessDates() != null) {
            return getIdsByGidAndDates(tran, gid, childPk, childTable, businessDate);
        }
        return getIdsByGid(gid, businessDate, tran);
    }


    public Long getGidById(Long id) {
        // A null id returns null without opening a transaction.
        if (id == null)
            return null;
        // Each call runs in its own new transaction. With no matching row the result is null. With
        // several rows, only the first row's gid is used.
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

    /**
     * Sequences are created for the table, for every input table, and for the import input.
     */
    public void createSequences() {
        tableSpi.createSequences();
        IRdmPersistenceLayer persistenceLayer = getPersistenceLayer();
        for (RdmTableInput inputTable : inputTables) {
            inputTable.createSequence(persistenceLayer);
        }
        importTableInput.createSequence(persistenceLayer);
    }

    private void turnEditedToVersioned(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle idsTable, RdmSession session, RdmInfiniteDate currentDate, RdmInfiniteDate newDate) {
        // A null newDate is never passed on. It is replaced by an RdmInfiniteDate built with true.
        tableSpi.createTurnEditedToVersioned(tran, idsTable, session, currentDate, newDate == null ? new RdmInfiniteDate(true) : newDate).execute();
    }

    public Collection<IRdmPersistenceLayer.IRdmPhysicalTable> createSqlTables(ISimpleServerMessageReporter messages) {
        // The system column conflict check runs before any physical table is collected.
        checkSystemColumnsConflict(messages);
        Stream<IRdmPersistenceLayer.IRdmPhysicalTable> physicalInputTables = inputTables.stream().flatMap(RdmTableInput::getPhysicalTables);
        // Result order is: table's own physical tables, then each input's, then the import
        // input's.
        return Stream.of(tableSpi.getPhysicalTables(), physicalInputTables, importTableInput.getPhysicalTables())
                .flatMap(Function.identity())
                .collect(Collectors.toList());
    }

    public boolean businessDatesChanged(IRdmNaturalColumnsValuesProvider prevParameters, IRdmNaturalColumnsValuesProvider newParameters) {
        // A table without business dates never reports a change. When business dates exist, a
        // missing previous or new parameter set counts as changed.
        if (businessDates == null)
            return false;
        if (prevParameters == null || newParameters == null)
            return true;
        return businessDates.changedValues(prevParameters, newParameters);
    }

    void turnEditedToVersioned(RdmBulkOperationSelector selector, RdmSession session, RdmInfiniteDate currentDate,
                               RdmInfiniteDate newDate, RdmOperationChangingTablesResult result, IRdmProgressMonitor monitoring) throws RdmException {
        // The lock is taken before the transaction is opened. The entity is added to the result
        // only after the transaction runner returns without an exception.
        lockManager.run(() -> {
            getPersistenceLayer().createTransaction().run(new IRdmTransaction.IRdmTransactionRunner<Void>() {
                @Override
                public Void run(IRdmTransaction tran) {
                    IRdmAuxiliaryGpksTableHandle idsTable = fillGpksIntoAuxTable(selector, tran, session, false, true);
                    // Throwing here stops the runner before any row is turned into a version.
                    if (!checkRowsSetInEditStateOnly(tran, idsTable, RdmRowEditState.CHANGED)){
                        throw new RdmRuntimeException((RdmMessageTO)serverMessages.tableNoRowChanged());
                    }
                    turnEditedToVersioned(tran, idsTable, session, currentDate, newDate);
                    // The M:N edit tables are refreshed before validation, so validation sees the
                    // new state.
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
                    b.at("select count(1) as $c$ from $idsTable$ ids left join $editTable$ e on ids.$gpkColumn$ = e.$pk$ where ids.$gpkColumn$ is null");
                    IRdmSelect select = tran.createSelect(b);
                    // True only when the count query returns 0.
                    return select.select().get(0).getLong(countColumn)==0L;
                }
            });
            result.addEntity(this);
            return null;
        });
    }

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
            // Values are wrapped in a new RdmNaturalColumnsValuesContainer rather than stored as
            // given.
            this.column2ValueDataValues = new RdmNaturalColumnsValuesContainer(column2ValueDataValues);
        }

        public Long getGgid() {
            return ggid;
        }
    }

    void splitRowsInternal(RdmBulkOperationSelector selector, RdmSession session,
                           RdmInfiniteDate splitDate, boolean recursively, RdmOperationChangingTablesResult result, IRdmProgressMonitor monitoring) throws RdmException{
        lockManager.run(()->{
            getPersistenceLayer().createTransaction().run((IRdmTransaction.IRdmTransactionRunner<Void>) tran->{
                IRdmAuxiliaryGpksTableHandle idsTable =  null;
                // Only editable ids from the selector go into the auxiliary table that the split
                // works on.
                idsTable = fillEditableIdsIntoAuxTable(selector, tran, session);

                // The split date is floored to the business date unit. This needs businessDates to
                // be set on this table.
                IRdmExecute execute = tableSpi.createSplitRowsExecute(tran,  session.getUsername(), idsTable, businessDates.floorToUnit(splitDate));
                execute.execute();

                // Only the from and to business date columns change in a split, so unique keys are
                // checked only against those two columns.
                List<RdmColumn> editedColumns = new ArrayList<>();
                editedColumns.add(businessDates.getFromColumn());
                editedColumns.add(businessDates.getToColumn());
                tableValidator.validateUniqueKeysAfterChangeAndStore(tran, editedColumns.toArray(new RdmColumn[0]), idsTable);
                // Validation order is: unique keys, child-row validations, all-row validations,
                // then relationship validations in EDIT mode.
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
        // Each row becomes its GPK, its gid and a container wrapping its natural column values.
        return findRows(tran, ids, securityFilter, r-> new RdmRowValues(physicalTable.getGpk(r), physicalTable.getGId(r), new RdmNaturalColumnsValuesContainer(r.getValues())), si);

    }

    /**
     * Thin wrapper over a generic result set plus the column names it was built for. Callers must
     * call close to release the result set.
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
     * Only columns that have an M:N relationship get their auxiliary table refreshed, within the
     * given transaction.
     */
    public void computeAuxiliaryMnTables(IRdmTransaction tran) {
        for (RdmColumn c : columns) {
            if (c.getMnRelationship() != null) {
                c.getMnRelationship().refreshAuxTable(tran, null);
            }
        }
    }

}
