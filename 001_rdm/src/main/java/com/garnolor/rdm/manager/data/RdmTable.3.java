package com.garnolor.rdm.manager.data;
import com.garnolor.mdm.be.shared.sql.IRdmProgressMonitor;
import com.garnolor.mdm.be.shared.sql.RdmNullMonitoring;
import com.garnolor.mdm.be.shared.sql.date.RdmInfiniteDate;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition;
import com.garnolor.rdm.manager.IRdmAuxiliaryGpksTableHandle;
import com.garnolor.rdm.manager.RdmManager;
import com.garnolor.rdm.manager.RdmSecurityUserInstance;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.UsernameValuesProvider;
import com.garnolor.rdm.manager.cart.IRdmCart;
import com.garnolor.rdm.manager.config.IRdmExecutionPlanConfig;
import com.garnolor.rdm.manager.config.IRdmRecordEnricherConfig;
import com.garnolor.rdm.manager.data.relationships.Rdm1NRelationships;
import com.garnolor.rdm.manager.data.relationships.RdmMNRelationship;
import com.garnolor.rdm.manager.data.validations.RdmValidationResultBean;
import com.garnolor.rdm.manager.data.validations.RdmValidationResultContainer;
import com.garnolor.rdm.manager.data.workflow.RdmWorkflowState;
import com.garnolor.rdm.manager.model.view.RdmView;
import com.garnolor.rdm.manager.persistence.IRdmTableSpi;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;
import com.garnolor.rdm.manager.validations.IRdmEnrichedResult;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * the classical RDM table with a set of columns that represents the data
 *
 */
public class RdmTable extends RdmEntity {
    /**
     * Stays null when no enricher is configured; enrich() then passes the attributes through
     * unchanged.
     */
    private IRdmRecordEnricherConfig.IRdmEnricher enricher = null;
    private final RdmLockManager.RdmLocalLockManager<RdmTable> lockManager;
    private final UsernameValuesProvider usernameValuesProvider;
    private IRdmTableSpi tableSpi;
    private RdmColumn[] columns;
    private Rdm1NRelationships child1NRelationships;
    private Rdm1NRelationships parent1NRelationships;
    private Collection<RdmMNRelationship> parentMNRelationships;
    private final RdmPhysicalDescriptionsForEntity physicalTable;
    private RdmTableFilter.IRdmDataColumnProvider columnProviderInstance;
    private final IRdmExecutionPlanConfig.IRdmExecutionPlan executionPlan;
    private final IRdmTableConfirmStrategy confirmStrategy;

    /**
     * Identity convertor: a plain table is its own root, so the row values and the security filter
     * are returned as given.
     */
    public static class TableDataConvertor implements RdmView.IRootDataConvertor {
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

    private IRdmSelect prepareEditOrConfirmedRowsSelect(IRdmTransaction tran, int offset, int count,
                                                        RdmTableFilter filter,
                                                        boolean confirmedOnly, RdmSecurityFilter securityFilter, RdmSession session, RdmRowSelectionInfo si,
                                                        IRdmAuxiliaryGpksTableHandle idsTableFilterEditOrConfirmedRows) {
        IRdmSelect select = tableSpi.createFindRowsSelect(confirmedOnly, true, tran, si.getBusinessDate(), idsTableFilterEditOrConfirmedRows);
        // An insufficient filter under the execution plan yields a null select, so callers must
        // handle null instead of running an unrestricted query.
        if (filter.isInsufficientFilter(this.executionPlan, createColumnProvider(select))) {
            return null;
        }
        // The filter is created with the paging window before the table filter fills in its
        // conditions.
        RdmFilterDefinition persFilter = select.createFilter(offset, count);
        filter.findRowsFilter(persFilter, securityFilter, session, false, si, false, this.createColumnProvider(select),
                this.usernameValuesProvider);
        return select;
    }

    @Override
    protected IRdmSelect prepareEditOrConfirmedRowsSelect(IRdmTransaction tran, int offset, int count,
                                                          RdmTableFilter filter, boolean confirmedOnly, RdmSecurityFilter securityFilter, RdmSession session, RdmRowSelectionInfo si, IRdmCart.IRdmCartIdsProvider cartIdsProvider) {
        // Cart ids are first placed in an auxiliary table, and that table limits the select.
        return prepareEditOrConfirmedRowsSelect(tran, offset, count, filter, confirmedOnly, securityFilter, session, si,
                getIdsAuxTable(tran, cartIdsProvider));
    }

    public boolean getValid(IRdmRow pr, IRdmSelect select) {
        IRdmTableNaturalColumn validationColumn = select.getGeneratedColumn(IRdmSelect.RdmGeneratedColumnNames.VALID);
        return getValid(pr, validationColumn);
    }

    private boolean getValid(IRdmRow pr, IRdmTableNaturalColumn validationColumn) {
        int validInt = pr.getInteger(validationColumn);
        // Only the integer 1 counts as valid; 0 or any other value reads as invalid.
        return validInt == 1;
    }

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
        // Every validation-result row stored for this id is collected and deserialized together.
        // If no rows match, an empty array is passed.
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
        Long gId = this.physicalTable.getGId(r);
        return gId;
    }

    private void initFields(RdmRow r, IRdmRow pr, boolean getHiddenValue, RdmValidationResultContainer validationResult,
                            RdmSecurityFilter allowableColumnNames, RdmTableRowSerializator primaryKeySerializer) {
        for (RdmColumn c : this.columns) {
            // A null security filter allows every column. Disallowed columns are still added to
            // the row, only flagged as not allowed.
            boolean allowed = allowableColumnNames == null || allowableColumnNames.contains(c.getName());
            RdmField field =
                    c.createField(pr, getHiddenValue, validationResult != null ? validationResult.getColumnMessages(c.getName()) : null);
            r.addField(field, allowed);
        }
        // Runs after all fields are added because the key is serialized from them. History and
        // waiting-for-confirm rows pass a null serializer.
        r.computeSerializePrimaryKeyValue(primaryKeySerializer);
    }

    private long countHistoryRows(IRdmTransaction tran, RdmTableFilter filter, Date d, RdmSecurityFilter securityFilter,
                                  RdmSession session, RdmRowSelectionInfo si) {
        // Offset 0 and count -1 are the same window the bulk auxiliary-table fills use when every
        // matching row is wanted.
        IRdmSelect select = prepareHistorySelect(tran, 0, -1, filter, d, securityFilter, session, si);
        return select.count();
    }

    private RdmRowResultSet findHistoryRows(long[] outCount, RdmSecurityFilter securityFilter,
                                            IRdmProgressMonitor monitoring, IRdmSelect select) {
        List<RdmRow> rows = new ArrayList<>();
        // outCount is handed to the select together with the monitor, so the caller reads the
        // count from it.
        for (IRdmRow r : select.select(outCount, monitoring)) {
            RdmRow row = new RdmRow(this.getGpk(r), this.getGgid(r), RdmRowEditState.UNCHANGED, this.getUsernameFromRow(r));
            // History rows carry their validity interval from the history table's from/to columns.
            row.setFrom(r.getDatetime(this.physicalTable.getHistoryTable().getFromHistoryColumn()));
            row.setTo(r.getDatetime(this.physicalTable.getHistoryTable().getToHistoryColumn()));
            initFields(row, r, true, null, securityFilter, null);
            rows.add(row);
        }
        return new RdmRowResultSet(rows);
    }

    private IRdmSelect prepareHistorySelect(IRdmTransaction tran, int offset, int count, RdmTableFilter filter, Date d,
                                            RdmSecurityFilter securityFilter, RdmSession session, RdmRowSelectionInfo si) {
        IRdmSelect select = tableSpi.createHistorySelect(tran, d, offset, count, si.getBusinessDate());
        filter.findRowsFilter(select.getFilter(), securityFilter, session, false, si, false, this.createColumnProvider(select),
                this.usernameValuesProvider);

        return select;
    }

    public IRdmStatements.IRdmSqlSelectBuilder createHistorySelect(Date d, Collection<IRdmSelect.RdmSelectParameter> parameters, RdmInfiniteDate businessDate) {
        return tableSpi.createHistorySelect(d, null, false, null, businessDate);
    }

    public void appendHistorySelect(IRdmSqlBuilder b, Date d, boolean useD, Long atHcn, Collection<IRdmSelect.RdmSelectParameter> parameters, Collection<IRdmTableNaturalColumn> outColumns, RdmInfiniteDate businessDate) {
        tableSpi.appendSimpleHistorySelect(b, d, atHcn, parameters, useD, outColumns, businessDate);
    }

    public RdmRowResultSet findRowsWaitingForConfirm(RdmTableFilter filter, int offset, int count, long[] outCount,
                                                     RdmSession session, IRdmCart.IRdmCartIdsProvider cartIdsProvider, RdmSecurityFilter securityFilter) {
        // Runs through the scheduler with its monitor. The transaction is finished in the finally
        // block even when the select or row building throws.
        return this.scheduler.runSynchronously(monitoring -> {
            IRdmTransaction t = getPersistenceLayer().createTransaction();
            try {
                IRdmAuxiliaryGpksTableHandle handle = null;
                // Without a cart provider the handle stays null and is passed to the select as
                // null.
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
                    // Edit state and validity come from generated columns of this select, not from
                    // table columns.
                    RdmRow row = new RdmRow(this.getGpk(r), this.getGgid(r),
                            getEditState(true, r, select.getGeneratedColumn(IRdmSelect.RdmGeneratedColumnNames.EDIT_STATE)),
                            getUsernameFromRow(r), state, stateString, this.getValid(r, select.getGeneratedColumn(IRdmSelect.RdmGeneratedColumnNames.VALID)));
                    // Passing null as the security filter marks every column as allowed here.
                    initFields(row, r, true, null, null, null);
                    rows.add(row);
                }

                return rows;
            } finally {
                t.finish();
            }
        }, session, "Find to be published rows in '" + getLabel() + "'.");
    }

    public RdmValidationResultContainer validateNewRow(RdmRowToSaveData fields, RdmSession session, RdmSecurityFilter securityFilter) {
        // Validation runs inside the local lock manager, so it is serialized with other locked
        // work on this table.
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
        return this.scheduler.runSynchronously(monitoring -> this.lockManager.run(
                () -> validateEditRowInternal(id, convertAttrs(col2Values), TableDataConvertor.INSTANCE, session,
                        securityFilter, getPersistenceLayer(), monitoring)),
                session, "Validation edited row of '" + getLabel() + "'.");
    }

    /**
     * The table itself comes first, followed by the tables related through 1:N and M:N
     * relationships in both directions.
     */
    public Collection<Object> getLockedObjectsForEdit() {
        List<Object> lockedObjects = new ArrayList<>();
        lockedObjects.add(this);
        // runForAll takes a function, so the callback returns null only to satisfy its return
        // type.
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

    IRdmTableNaturalColumn[] getNaturalColumnsNewEditTable() {
        // The list is copied from the edit table's columns so the delete, username and
        // workflow-state columns can be appended after them.
        List<IRdmTableNaturalColumn> cols = new ArrayList<>(Arrays.asList(this.physicalTable.getEditTable().getColumns()));
        cols.add(this.physicalTable.getEditTable().getDeleteColumn());
        cols.add(this.physicalTable.getEditTable().getUsernameColumn());
        cols.add(this.physicalTable.getEditTable().getWorkflowStateColumn());
        return cols.toArray(new IRdmTableNaturalColumn[0]);
    }

    public IRdmEnrichedResult enrich(Map<String, Object> attrs, RdmSession session) {
        return this.scheduler.runSynchronously(monitoring -> {
            // enrichResult is read only in the else branch, where the enricher is non-null.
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
            // getEnrichedData computes the generated columns on every call, each time in a new
            // transaction.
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

    private Map<IRdmColumn, RdmSaveField> addGeneratedColumnsToNativeData(Map<String, Object> values, RdmSession session) {
        return getPersistenceLayer().createTransaction().run(tran -> {
            Map<IRdmColumn, RdmSaveField> valuesWithGeneratedData = new HashMap<>();

            for (Map.Entry<String, Object> cn2o : values.entrySet()) {
                // Keys that are not column names of this table are skipped.
                RdmColumn column = getColumn(cn2o.getKey());
                if (column != null) {
                    // The whole value map is passed so a generated value can depend on other
                    // attributes of the same record.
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

    @Override
    public IRdmTableNaturalColumn[] getInsertNaturalColumns() {
        // Order is the data columns first, then gpk, ggid, delete flag, username and workflow
        // state.
        List<IRdmTableNaturalColumn> cols = new ArrayList<>();
        RdmColumn.toNaturalColumns(cols, this.columns);
        cols.add(this.physicalTable.getGpkColumn());
        cols.add(this.physicalTable.getGgidColumn());
        cols.add(this.physicalTable.getDeleteColumn());
        cols.add(this.physicalTable.getUsernameColumn());
        cols.add(this.physicalTable.getWorkflowStateColumn());
        return cols.toArray(new IRdmTableNaturalColumn[0]);
    }

    @Override
    public IRdmAuxiliaryGpksTableHandle fillReturnToEditGpksIntoAuxTable(RdmBulkOperationSelector selector, IRdmTransaction tran, RdmSession session, UsernameValuesProvider usernameValuesProvider) {
        // The auxiliary table is taken from the pool for this transaction and returned to the
        // caller, who uses it within that transaction.
        IRdmAuxiliaryGpksTableHandle auxTable = this.idsAuxiliaryTablesPool.getTable(tran);

        // Selection uses read-only edit selection info. The count goes into a throwaway array and
        // progress is not monitored.
        IRdmSelect select = prepareSelect(tran, 0, -1, selector.getTableFilter(), RdmRowSelectionInfo.readOnlyEditSI(), new long[1], selector.getSecurityFilter(), session, new RdmNullMonitoring(), null);

        RdmFilterDefinition filter = select.createFilter();

        RdmTableFilter.IRdmColumnProvider cp = createColumnProvider(select);
        // The table filter, the row-selection filter and the workflow-state condition are combined
        // under one AND.
        RdmFilterDefinition.IRdmMultiOperator andOp = selector.getTableFilter().createAndFilter(filter, true, cp);
        andOp.addExpression(selector.getRSI().findRowsFilter(filter, cp, usernameValuesProvider));
        // Rows whose workflow state is "Edited" are excluded, so only rows already past editing
        // are returned to edit.
        andOp.addExpression(filter.createBinaryOperator("<>",
                filter.createColumnExpression(this.physicalTable.getWorkflowStateColumn()),
                filter.createLiteralExpression("Edited", this.physicalTable.getWorkflowStateColumn().getType())));
        filter.setRootExpression(andOp);

        // Source and target columns pair by position: gpk goes to gpk and ggid to ggid.
        select.insertIntoTable(auxTable.getPhysicalTable(),
               new IRdmTableNaturalColumn[] {this.physicalTable.getGpkColumn(), this.physicalTable.getGgidColumn()},
               new IRdmTableNaturalColumn[] {auxTable.getGpkColumn(), auxTable.getGgidColumn()},
               false, Optional.empty());

        return auxTable;
    }

    @Override
    public IRdmAuxiliaryGpksTableHandle fillGpksIntoAuxTable(RdmBulkOperationSelector selector, IRdmTransaction tran, RdmSession session, boolean onlyEditesRows, boolean editedOnlyByCurrentUser) {
        // Never the confirmed or history variant: confirmedOnly is false and no history date is
        // passed.
        IRdmAuxiliaryGpksTableHandle handle = fillIdsIntoAuxTable(selector, tran, session, false, null, onlyEditesRows, editedOnlyByCurrentUser);
        return handle;
    }

    @Override
    public IRdmAuxiliaryGpksTableHandle fillEditableIdsIntoAuxTable(RdmBulkOperationSelector selector, IRdmTransaction tran, RdmSession session) {
        IRdmAuxiliaryGpksTableHandle auxTable = this.idsAuxiliaryTablesPool.getTable(tran);

        // Selects non-confirmed rows at the selector's business date, with no auxiliary id
        // restriction.
        IRdmSelect select = this.tableSpi.createFindRowsSelect(false, true, tran, selector.getRSI().getBusinessDate(), null);
        RdmFilterDefinition filter = select.createFilter();
        
        // The editable-rows filter decides which rows qualify, including the security filter.
        selector.getTableFilter().findEditableRowsFilter(filter, selector.getSecurityFilter(), session, selector.getRSI(), createColumnProvider(select), this.usernameValuesProvider);
        
        select.insertIntoTable(auxTable.getPhysicalTable(),
                               new IRdmTableNaturalColumn[] {this.physicalTable.getGpkColumn(), this.physicalTable.getGgidColumn()},
                               new IRdmTableNaturalColumn[] {auxTable.getGpkColumn(), auxTable.getGgidColumn()},
                               false, Optional.empty());
        
        return auxTable;
    }
    
    IRdmAuxiliaryGpksTableHandle fillIdsIntoAuxTable(RdmBulkOperationSelector selector, IRdmTransaction tran, RdmSession session, boolean confirmedOnly, 
            Date historyDate, boolean onlyEditesRows, boolean editedOnlyByCurrentUser) {
        IRdmAuxiliaryGpksTableHandle auxTable = this.idsAuxiliaryTablesPool.getTable(tran);

        IRdmSelect select;

        // There are three sources: edited rows only, history at a date, or current rows.
        // onlyEditesRows takes precedence over the other flags.
        if (onlyEditesRows) {
            select = this.tableSpi.createEditedRowsSelect(tran, 0, -1);
            RdmFilterDefinition filter = select.createFilter();
            RdmFilterDefinition.IRdmMultiOperator andOp = selector.getTableFilter().createAndFilter(filter, true, createColumnProvider(select));
            // Limits the result to rows whose username equals the session user.
            if (editedOnlyByCurrentUser) {
                andOp.addExpression(
                        filter.createBinaryOperator("=",
                                filter.createColumnExpression(this.physicalTable.getUsernameColumn()),
                                filter.createLiteralExpression(session.getUsername(), this.physicalTable.getUsernameColumn().getType())));
            }
            // The security filter is added into the same AND operator before it becomes the root
            // expression.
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
            // The fourth argument is the negation of confirmedOnly, unlike the history branch,
            // which always passes false.
            selector.getTableFilter().findRowsFilter(filter, selector.getSecurityFilter(), session, !confirmedOnly, selector.getRSI(), 
                    editedOnlyByCurrentUser, this.createColumnProvider(select), this.usernameValuesProvider);
        }

        select.insertIntoTable(auxTable.getPhysicalTable(),
               new IRdmTableNaturalColumn[] {this.physicalTable.getGpkColumn(), this.physicalTable.getGgidColumn()},
               new IRdmTableNaturalColumn[] {auxTable.getGpkColumn(), auxTable.getGgidColumn()},
               false, Optional.empty());
        
        return auxTable;
    }
}
