package com.garnolor.rdm.manager.data;
import com.garnolor.mdm.be.shared.sql.RdmNullMonitoring;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.commons.exceptions.RdmExecException;
import com.garnolor.rdm.dblayer.persistence.IRdmBatchInsertStmt;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmIdsAuxiliaryTablesPool;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition;
import com.garnolor.rdm.manager.RdmOperationChangingTablesResult;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.config.RdmUsersGroupConfig;
import com.garnolor.rdm.manager.config.RdmWorkflowEditActionTypeConfig;
import com.garnolor.rdm.manager.data.validations.RdmValidationResultContainer;
import com.garnolor.rdm.manager.data.workflow.IRdmTableRowChangesProvider;
import com.garnolor.rdm.manager.data.workflow.IRdmWorkflowAllTablesEngine;
import com.garnolor.rdm.manager.data.workflow.IRdmWorkflowAllTablesSession;
import com.garnolor.rdm.manager.data.workflow.IRdmWorkflowSession;
import com.garnolor.rdm.manager.data.workflow.RdmWorkflowState;
import com.garnolor.rdm.manager.data.workflow.RdmWorkflowStateMessenger;
import com.garnolor.rdm.manager.persistence.IRdmTableSpi;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;
import com.garnolor.rdm.manager.tasks.RdmSystem;
import com.garnolor.rdm.utils.RdmUtil;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents one physical table - one entity.
 *
 */
public class RdmTable extends RdmEntity {

    /** Owners of this entity. */
    private final RdmUsersGroupConfig businessOwners;

    /** List of external systems belonging to this entity. */
    private final RdmSystem[] systems;

    /** Link to documentation. */
    private final String docLink;

    private final RdmTableRowIdsAuxiliaryTablesPool rowIdsAuxiliaryTablesPool;

    private final IRdmServerMessages<RdmMessageTO> serverMessages;

    private final RdmLockManager.RdmLocalLockManager<RdmTable> lockManager;

    private IRdmWorkflowAllTablesEngine workflowEngine;

    private IRdmTableSpi tableSpi;

    private RdmColumn[] columns;

    private final RdmPhysicalDescriptionsForEntity physicalTable;

    private RdmTableValidator tableValidator;

    /**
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
    /**
     * Workflow states of a row together with the users it waits for.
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
        return getState(r, physicalTable.getEditStateColumn());
    }

    /**
     * RdmRow state for given row.
     * @param r Row from database.
     * @param editStateColumn Edit state column.
     * @return RdmRow state.
     */
    private StateMessenger getState(IRdmRow r, IRdmTableNaturalColumn editStateColumn) {
        RdmRowEditState status = getEditState(true, r, editStateColumn);

        String statementsString = r.getString(physicalTable.getStatementsColumn());

        // The username is null when the row holds none.
        return new StateMessenger(status, statementsString, r.getDatetime(physicalTable.getExpiryDateColumn()), getCol2Values(r), getUsernameFromRow(r) != null ? getUsernameFromRow(r).toString() : null);
    }

    /**
     * Returns values of all columns of row <code>r</code>.
     * @param r row to read the values from.
     * @return row data as natural column values.
     */
    private RdmNaturalColumnsValuesContainer getCol2Values(IRdmRow r) {
        // Holds every column of the table regardless of any security filter. It feeds workflow
        // evaluation.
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
     * Returns all workflow row states and the users the workflow is waiting for, evaluated at the
     * current time. The transaction only reads and is finished without a commit flag.
     */
    public RdmStateMessenger getState(Long id, RdmSession session) throws RdmException {

        IRdmTransaction tran = null;
        try {
            tran = getPersistenceLayer().createTransaction();

            StateMessenger state = getState(id, tran);
            IRdmWorkflowSession wfSession = createGenericWorkflowSession(state.statementsString, state.rowStatus, id,
                    session.getUsername(), new Date(), state.getExpiryDate(), session);
            return new RdmStateMessenger(wfSession.allRowStates(), wfSession.waitingForUsers(new RdmRowRowStateProvider(state.getCol2Values(), state.getUsername()), session));
        }
        finally {
            if (tran != null) {
                tran.finish();
            }
        }
    }

    private List<RdmRow> getRequiredStatementsInternal(CaseCapableString username, Long id, int offset, int count, /* out */long[] outCount,
                                                       RdmTableFilter filter, RdmSession userSession, Boolean validationNeeded) throws RdmException {
        IRdmTransaction t = getPersistenceLayer().createTransaction();
        try {
            IRdmSelect select = tableSpi.createFindRowsWaitingForConfirm(t, null, null, validationNeeded);
            // All matching rows are fetched and paging is done in the loop below, because whether
            // a row needs a statement is decided per row by the workflow session.
            RdmFilterDefinition persFilter = select.createFilter(0, Integer.MAX_VALUE);
            RdmFilterDefinition.IRdmMultiOperator andOp = persFilter.createMultiOperator("and");
            if (filter != null) {
                RdmTableFilter.IRdmColumnProvider cp = createColumnProvider(select);
                filter.addOrders(persFilter, cp);
                andOp.addExpression(filter.createAndFilter(persFilter, true, cp));
            }

            // Rows in the "Edited" or "Waiting for confirm" workflow state are never returned.
            andOp.addExpression(persFilter.createBinaryOperator("<>", persFilter.createColumnExpression(
                    physicalTable.getEditTable().getWorkflowStateColumn()), persFilter.createLiteralExpression("Edited", physicalTable.getEditTable().getWorkflowStateColumn().getType())));

            andOp.addExpression(persFilter.createBinaryOperator("<>", persFilter.createColumnExpression(
                    physicalTable.getEditTable().getWorkflowStateColumn()), persFilter.createLiteralExpression("Waiting for confirm", physicalTable.getEditTable().getWorkflowStateColumn().getType())));
            
            // With an id the result is limited to that primary key. The public
            // getRequiredStatements always passes null.
            if (id != null) {
                andOp.addExpression(persFilter.createBinaryOperator("=", persFilter.createColumnExpression(physicalTable.getTable().getPrimaryKeyColumn()), persFilter.createLiteralExpression(id, physicalTable.getTable().getPrimaryKeyColumn().getType())));
            }
            
            persFilter.setRootExpression(andOp);

            List<RdmRow> rows = new ArrayList<>();
            List<IRdmRow> result = select.select(outCount, new RdmNullMonitoring());
            Date now = new Date();
            // index starts at minus the offset and grows with every fetched row. The first offset
            // rows are left out of the page but are still counted into total when they require a
            // statement.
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
                boolean applicable = createGenericWorkflowSession(statementsString, status, getGpk(r), username, now, expiryDate, userSession).requiresStatement(new RdmRowRowStateProvider(getCol2Values(r), getUsernameFromRow(r) != null ? getUsernameFromRow(r).toString() : null), userSession);
                if (applicable) {
                    total++;
                }

                if (index++ < 0) {
                    continue;
                }

                // A negative count means no limit. Once the page is full the loop goes on instead
                // of breaking, so total still covers the rows after the page.
                if (count >= 0 && read >= count) {
                    continue;
                }

                if (applicable) {
                    RdmRow row = null;
                    // validationNeeded is unboxed here, so it must not be null.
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

            // This replaces the count filled in by select, which counts every row matching the SQL
            // filter. Only rows for which the workflow requires a statement from this user are
            // counted here.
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
        // Single-id form. It runs as a batch of one in its own transaction.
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
        return scheduler.runSynchronously((monitoring) ->
            lockManager.run(() -> {
                Date now = new Date();

                // This is workflow session object used only for evaluation of workflow. The actual workflow session is created for every single row.
                IRdmWorkflowAllTablesSession wfSession = workflowEngine.createSession(IRdmWorkflowAllTablesEngine.RdmWorkflowActionType.MOVE);

                // All ids share one transaction, which is committed only when every row succeeded.
                // A row that cannot be moved throws and rolls back the statements and values of
                // all rows.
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
                    // The evaluation session is finished after the transaction, whether or not the
                    // rows succeeded.
                    wfSession.finish(true);
                }

                RdmOperationChangingTablesResult result = new RdmOperationChangingTablesResult();
                result.addEntity(this);
                return result;
            })
            , userSession, "Workflow statement."
        );
    }

    private void addStatementInternal(Long id, String statementText, Map<IRdmColumn, RdmSaveField> attrs, boolean agree,
                                      RdmSession userSession, IRdmUserSecurityInfoProvider userSecurityInfoProvider, RdmSecurityFilter securityFilter,
                                      Date now, IRdmTransaction tran, IRdmWorkflowAllTablesSession wfSession) throws RdmException {
        // Only values whose column name is in the security filter are kept. With a null filter
        // nothing is stored and only the statement is added.
        Map<IRdmColumn, RdmSaveField> allowedSystemColumnValues = new HashMap<>();

        for (Map.Entry<IRdmColumn, RdmSaveField> f : attrs.entrySet()) {
            if (securityFilter != null && securityFilter.contains(f.getKey().getName())) {
                allowedSystemColumnValues.put(f.getKey(), f.getValue());
            }
        }

        // Values are stored before the state is read, so the workflow evaluates the row with the
        // new values.
        addStatementStoreValues(tran, id, statementText, allowedSystemColumnValues, userSession, securityFilter);
        StateMessenger state = getState(id, tran);
        IRdmWorkflowSession session = wfSession.createSession(getName(), state.statementsString, state.rowStatus, id, userSession, now, state.getExpiryDate());
        RdmWorkflowStateMessenger workflowState = session.addStatement(id, statementText, agree, userSession.getUsername(), new RdmRowRowStateProvider(state.getCol2Values(), state.getUsername()), createChangesProvider(userSecurityInfoProvider, tran), userSession);
        // A refused move throws, which rolls back the whole batch started in addStatement.
        if (!workflowState.isOk()) {
            throw new RdmExecException(serverMessages.tableRowWithIdCouldNotBeMoved(id));
        }

        // The new workflow state is written before the row is reread, so the stored validations
        // match the row as it is after the statement.
        updateRowWorkflowState(tran, id, workflowState);

        // The row is read without security, so validations are stored over all fields and not only
        // over those the user may see.
        RdmRow row = getRowByGpkNoSecurity(id, RdmRowSelectionInfo.readOnlyEditSI(), true, tran, userSession);
        RdmNaturalColumnsValuesContainer col2values = new RdmNaturalColumnsValuesContainer();
        for (RdmField f : row.getAllFields()) {
            f.fillValues(col2values);
        }
        getTableValidator().validateRowValidationsStore(col2values, tran, id, true);
    }

    /**
     * The provider reads through tran, so it must only be used while that transaction is open. For
     * each user asked about, the row is read with that user's security filter and session, and
     * only the fields that filter contains are reported. When no row is found the changes are
     * empty and carry no username.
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
     * Positions 1 to 4 are bound in the order the update statement expects: state name, expiry
     * date, serialized state, then the gpk that selects the row.
     */
    private void updateRowWorkflowState(IRdmTransaction tran, Long id, RdmWorkflowStateMessenger workflowState) {
        IRdmExecute execStmt = tran.createExecute(createStatementUpdate(tran));
        execStmt.setValue(1, workflowState.getStateName(), physicalTable.getWorkflowStateColumn().getType());
        execStmt.setValue(2, workflowState.getExpiryDate(), physicalTable.getExpiryDateColumn().getType());
        execStmt.setValue(3, workflowState.getSerializedState(), physicalTable.getStatementsColumn().getType());
        execStmt.setValue(4, id, physicalTable.getGpkColumn().getType());
        execStmt.execute();
    }

    public RdmValidationResultContainer validateAddStatementRow(Long id, Map<IRdmColumn, RdmSaveField> systemColumnValues, String statementText,
                                                                boolean agree, RdmSession userSession, RdmSecurityFilter securityFilter, IRdmUserSecurityInfoProvider userSecurityInfoProvider) throws RdmException {
        // This is a dry run. Values are written so that validation sees them, and the transaction
        // is always finished with false, so nothing is kept.
        IRdmTransaction tran = null;
        try {
            tran = getPersistenceLayer().createTransaction();

            // securityFilter is used only when systemColumnValues is non-empty, and columns it
            // excludes are not written.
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

    private void addStatementStoreValues(IRdmTransaction tran, Long id, String statementText,
                                         Map<IRdmColumn, RdmSaveField> attrs, RdmSession userSession, RdmSecurityFilter securityFilter) {
        // Add values connected to statement.
        if (attrs == null || attrs.size() == 0) {
            // Null or empty attrs leave the row untouched and skip the unique key check.
            return;
        }

        Map<IRdmTableNaturalColumn, Object> newNaturalColumns = new HashMap<>();
        List<IRdmTableNaturalColumn> naturalColumns = new ArrayList<>();

        for (Map.Entry<IRdmColumn, RdmSaveField> e : attrs.entrySet()) {
            String columnName = e.getKey().getName();
            // Columns outside the security filter, and names without a matching column, are
            // dropped without an error.
            if (!securityFilter.contains(columnName)) {
                continue;
            }

            RdmColumn column = getColumn(columnName);
            if (column == null) {
                continue;
            }
            // naturalColumns keeps the order in which values are bound below, and
            // newNaturalColumns holds the value of each.
            column.createValues(naturalColumns, newNaturalColumns, e.getValue());
        }
        // When no writable column remains, no update is run and unique keys are not checked.
        if (naturalColumns.size() == 0) {
            return;
        }

        IRdmExecute execStmt = tran.createExecute(createStatementUpdate(naturalColumns, tran));
        // Values take positions 1 to n and the gpk goes last at n+1. For two natural columns,
        // positions 1 and 2 hold the values and 3 holds the id.
        int i = 1;
        for (IRdmTableNaturalColumn c : naturalColumns) {
            execStmt.setValue(i, newNaturalColumns.get(c), c.getType());
            i++;
        }
        execStmt.setValue(i, id, physicalTable.getGpkColumn().getType());
        execStmt.execute();
        // Unique keys are checked in the same transaction, after the update.
        tableValidator.validateUniqueKeysAfterEditAndStore(tran, id, null, null);
    }

    /**
     * List of changed rows of this table for the given rowids.
     * @param rowids list of rowids.
     * @return List of changes.
     */
    public List<RdmChangeRow> findChanges(List<String> rowids, RdmSecurityFilter securityFilter) {
        IRdmTransaction tran = getPersistenceLayer().createTransaction();
        IRdmBatchInsertStmt insert = null;
        IRdmRowIdAuxiliaryGpksTableHandle handle = null;
        try {
            // The rowids are written to an auxiliary table taken from the pool, and the change
            // select below is created from this handle.
            handle = rowIdsAuxiliaryTablesPool.getTable(tran);
            insert = tran.createInsert(handle.getPhysicalTable(), new IRdmTableNaturalColumn[]{handle.getRowidColumn()}, 2000);
            Map<IRdmTableNaturalColumn, Object> col2Values = new HashMap<>();
            // One map is reused for every rowid. Each put replaces the single rowid entry before
            // the insert.
            for (String rowid : rowids) {
                col2Values.put(handle.getRowidColumn(), rowid);
                insert.insert(col2Values);
            }
        } finally {
            insert.close();
            tran.finish();
        }

        // The select runs after the staging transaction is finished, outside it.
        IRdmSelect select = tableSpi.createFindChangesSelect(handle);

        IRdmTableNaturalColumn editStateColumn = select.getGeneratedColumn(IRdmSelect.RdmGeneratedColumnNames.EDIT_STATE);
        List<RdmChangeRow> rows = new ArrayList<>();
        for (IRdmRow r : select.select()) {
            List<RdmChangedField> fields = new ArrayList<>();
            // Only columns allowed by the security filter become fields of the change row.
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

    public void appendChangedRowidsSql(Long greateHcn, RdmRowEditState editState,
                                       IRdmTableNaturalColumn tableNameColumn, IRdmTableNaturalColumn rowidColumn,
                                       IRdmTableNaturalColumn fromDateColumn, IRdmTableNaturalColumn usernameColumn,
                                       IRdmTableNaturalColumn toDateColumn, IRdmStatements.IRdmSqlSelectBuilder b,
                                       RdmSecurityFilter securityFilter) {
        Collection<String> restrictiveSqlConditions = securityFilter.getCompiledRestrictiveSqlConditions(null);
        tableSpi.appendChangedRowidsSql(greateHcn, editState, b, tableNameColumn, rowidColumn, fromDateColumn, usernameColumn, toDateColumn, getName(), restrictiveSqlConditions);
    }

    public interface IRdmRowIdAuxiliaryGpksTableHandle extends RdmIdsAuxiliaryTablesPool.IRdmTableHandle {
        IRdmTableNaturalColumn getRowidColumn();
    }
}
