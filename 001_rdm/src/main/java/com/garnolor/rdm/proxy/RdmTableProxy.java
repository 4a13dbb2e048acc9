/*
 * Mediates between one user's session and an RdmTable: most operations first check an entity-level
 * permission (view, create, edit, delete, import or input work), then build security filters and
 * call the table with the user's session. Submitted row data goes through checkFields before it
 * reaches the table. Results come back wrapped in proxy objects (result sets, row messengers)
 * bound to the user's security. Inner provider classes work out a row's changes later for an
 * arbitrary named user. Input and representant operations are gated by canImport(boolean), which
 * yields the table or null.
 */
package com.garnolor.rdm.proxy;

import com.garnolor.mdm.be.shared.sql.date.RdmInfiniteDate;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.mdm.shared.sql.SerializerFormat;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.communication.RdmStepCommunicationReader;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.commons.exceptions.RdmExecException;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.manager.IRdmAuxiliaryGpksTableHandle;
import com.garnolor.rdm.manager.RdmColumnPermissionsEnum;
import com.garnolor.rdm.manager.RdmManager;
import com.garnolor.rdm.manager.RdmMultipleTablesOperation;
import com.garnolor.rdm.manager.RdmOperationChangingTablesResult;
import com.garnolor.rdm.manager.RdmOperationsScheduler;
import com.garnolor.rdm.manager.RdmSecurityUserInstance;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.cart.IRdmCart;
import com.garnolor.rdm.manager.data.IRdmColumn;
import com.garnolor.rdm.manager.data.IRdmEntity;
import com.garnolor.rdm.manager.data.IRdmEntityBase;
import com.garnolor.rdm.manager.data.IRdmSecurityFilterProvider;
import com.garnolor.rdm.manager.data.RdmBulkOperationSelector;
import com.garnolor.rdm.manager.data.RdmChanges;
import com.garnolor.rdm.manager.data.RdmDetailRow;
import com.garnolor.rdm.manager.data.RdmField;
import com.garnolor.rdm.manager.data.RdmInputMainColumn;
import com.garnolor.rdm.manager.data.RdmInputMainRow;
import com.garnolor.rdm.manager.data.RdmRow;
import com.garnolor.rdm.manager.data.RdmRowResultSet;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;
import com.garnolor.rdm.manager.data.RdmRowToSaveData;
import com.garnolor.rdm.manager.data.RdmSecurityException;
import com.garnolor.rdm.manager.data.RdmSecurityFilter;
import com.garnolor.rdm.manager.data.RdmServerRangeType;
import com.garnolor.rdm.manager.data.RdmTable;
import com.garnolor.rdm.manager.data.RdmTableFilter;
import com.garnolor.rdm.manager.data.RdmTableInput;
import com.garnolor.rdm.manager.data.relationships.Rdm1NRelationship;
import com.garnolor.rdm.manager.data.results.RdmMergeIntoImportResult;
import com.garnolor.rdm.manager.data.results.RdmTablesImportResult;
import com.garnolor.rdm.manager.data.validations.RdmValidationResultContainer;
import com.garnolor.rdm.manager.data.workflow.IRdmTableRowChangesProvider;
import com.garnolor.rdm.manager.data.workflow.IRdmTableRowHistoryChangesProvider;
import com.garnolor.rdm.manager.validations.IRdmEnrichedResult;
import com.garnolor.rdm.utils.RdmUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RdmTableProxy extends RdmEntityProxy {

    /**
     * The same object handed to the superclass, kept with its concrete RdmTable type so table-only
     * operations such as inputs, statements and merging are reachable.
     */
    private final RdmTable table;

    /**
     * Yields null rather than throwing when the selection is not a user import and the user may
     * not work with inputs; callers must treat null as "not allowed".
     */
    public RdmOperationsScheduler.RdmOperationResult createRepresentantsFromInputs(RdmRowSelectionInfo si) throws RdmException {
        if (canImport(si.isInputImport()) != null) {
            return table.createRepresentantsFromInputs(createSecurityFilter(false), si, getUserSecurity().getSession());
        }
        return null;
    }

    /**
     * Gated like createRepresentantsFromInputs, but the import flag is passed in directly and is
     * also forwarded to the table; null means the gate refused.
     */
    public RdmOperationsScheduler.RdmOperationResult deleteRepresentants(Collection<Long> ids, boolean userImport) {
        if (canImport(userImport) != null) {
            return table.deleteRepresentants(ids, getUserSecurity().getSession(), userImport);
        }
        return null;

    }

    /**
     * Null when refused by canImport; otherwise the table groups the selected input rows and, if
     * createRepresentants is true, also builds representants in the same call.
     */
    public RdmOperationsScheduler.RdmOperationResult groupInputs(RdmRowSelectionInfo si, boolean createRepresentants) throws RdmException {
        if (canImport(si.isInputImport()) != null) {
            return table.groupInputs(getUserSecurity().getSession(), createSecurityFilter(false), si, createRepresentants);
        }
        return null;
    }

    /**
     * Returns the table itself as a non-null permission token: a user import is always allowed,
     * otherwise the user needs input rights. For example canImport(false) for a user without input
     * rights gives null. The no-arg canImport() used by merge and the import methods is a separate
     * check.
     */
    public RdmTable canImport(boolean userImport) {
        if (userImport || getUserSecurity().canWorkWithInputs()) {
            return table;
        }

        return null;
    }


    public RdmTableProxy(RdmTable table, RdmSecurityUserInstance securityManager, RdmOperationContext ctx, RdmManager dataManager) {
        super(table, securityManager, ctx, dataManager);
        this.table = table;
    }

    /**
     * Throws when the user may not view the entity. For the CART range the rows are limited to the
     * ids in this user's cart for this entity; any other range passes a null provider, so no cart
     * restriction applies. Unlike findRows, row access here uses the publish-row restrictions
     * filter.
     */
    public RdmResultSetProxy findRowsWaitingForConfirm(int offset, int count, RdmServerRangeType range, long[] outCount, RdmTableFilter filter) throws RdmException {
        checkViewEntityPermission();
        IRdmCart.IRdmCartIdsProvider cartIdsProvider;
        if (RdmServerRangeType.CART.equals(range)) {
            cartIdsProvider = dataManager.getCart().createIdsProvider(context.getSecurityUser().getSession(), getEntityName());
        } else {
            cartIdsProvider = null;
        }
        return new RdmResultSetProxy(table.findRowsWaitingForConfirm(filter, offset, count, outCount, getUserSecurity().getSession(), cartIdsProvider, createSecurityPublishRowRestrictionsFilter()), getEntityName(), getUserSecurity());
    }

    @Override
    public RdmNewEditRowMessengerProxy newRow(RdmRowToSaveDataProxy fields) throws RdmException, RdmSecurityException {
        if (!canCreateNew()) {
            throw new RdmSecurityException((RdmMessageTO) context.getServerMessages().tableCannotInsert(table.getName()));
        }
        final RdmRowToSaveData checkedFields = checkFields(fields);
        final RdmTable.RdmNewEditRowMessenger newRow = table.newRow(checkedFields, getSession(), createSecurityFilter(true), RdmTable.TableDataConvertor.INSTANCE);
        if (newRow.getError() != null) {
            throw new RdmSecurityException((RdmMessageTO) context.getServerMessages().raw(newRow.getError()));
        }
        return new RdmNewEditRowMessengerProxy(newRow, this);
    }

    @Override
    public RdmResultSetProxy findDetailHistory(long id, RdmSecurityFilter filter, int start, int count, long[] outCount) throws RdmException {
        RdmRowResultSet rows = table.findDetailHistory(id, createSecurityFilter(false), start, count, outCount, getUserSecurity().getSession());
        return new RdmResultSetProxy(rows, table.getName(), getUserSecurity());
    }

    @Override
    public Collection<IRdmColumn> getColumns() {
        List<IRdmColumn> out = new ArrayList<>();
        out.addAll(Arrays.asList(table.getColumns()));
        return out;
    }

    @Override
    public String getEntityName() {
        return table.getName();
    }

    @Override
    public RdmTableFilter createFilter() {
        return table.createFilter(null);
    }

    public boolean hasValidation() {
        return table.hasValidation();
    }

    /**
     * Passes the user's session and true straight through; no entity permission check is made at
     * this level.
     */
    public RdmResultSetProxy getRequiredStatements(int offset, int count, long[] outCount, RdmTableFilter tableFilter) throws RdmSecurityException, RdmException {
        return new RdmResultSetProxy(table.getRequiredStatements(offset, count, outCount, tableFilter, getUserSecurity().getSession(), true), table.getName(), getUserSecurity());
    }

    /**
     * Statement for a single row: the attribute data is checked first and only its field map goes
     * to the table, together with the statement text, the agree flag and the edit-mode security
     * filter.
     */
    public RdmOperationChangingTablesResult addStatement(Long id, String statementText, RdmRowToSaveDataProxy attrs, boolean agree) throws RdmException {
        final RdmRowToSaveData checkedFields = checkFields(attrs);
        return table.addStatement(id, statementText, checkedFields.getFields(), agree, getUserSecurity().getSession(), createUserSecurityInfoProvider(), createSecurityFilter(true));
    }

    /**
     * Provider scoped to this entity's name, used by the statement operations to query the user's
     * rights.
     */
    private RdmTable.IRdmUserSecurityInfoProvider createUserSecurityInfoProvider() {
        return getContext().createUserSecurityInfoProvider(getEntityName());
    }

    /**
     * Bulk statement: an empty map is passed as field values, so no attributes are changed
     * alongside the statement on the given rows.
     */
    public RdmOperationChangingTablesResult addStatement(Collection<Long> ids, String statementText, boolean agree) throws RdmException {
        return table.addStatement(ids, statementText, new HashMap(), agree, getUserSecurity().getSession(), createUserSecurityInfoProvider(), createSecurityFilter(true));
    }

    /**
     * Same inputs as the single-row addStatement, but only validates; note the table method takes
     * the security filter before the user security info provider.
     */
    public RdmValidationResultContainer validateAddStatementRow(Long id, RdmRowToSaveDataProxy attrs, String statementText, boolean agree) throws RdmSecurityException, RdmException {
        final RdmRowToSaveData checkedFields = checkFields(attrs);
        return table.validateAddStatementRow(id, checkedFields.getFields(), statementText, agree, getUserSecurity().getSession(), createSecurityFilter(true), createUserSecurityInfoProvider());
    }


    /**
     * Evaluates allowable columns for the supplied user rather than for this proxy's own user.
     */
    public Set<String> getRootAllowableColumns(RdmSecurityUserInstance securityUser, boolean editOnly) throws RdmException {
        return getAllowableColumns(securityUser, editOnly);
    }

    public RdmTable.RdmStateMessenger getStates(Long id) throws RdmException {
        checkViewEntityPermission();
        return table.getState(id, getSession());
    }

    /**
     * Every permission level other than NONE counts as viewable, so read-only columns are
     * included.
     */
    private boolean canViewColumn(String name) {
        final RdmColumnPermissionsEnum columnPermissions = getUserSecurity().getColumnPermissions(table.getName(), name);
        return columnPermissions != RdmColumnPermissionsEnum.NONE;
    }

    /**
     * Keeps only columns the user may see, preserving table order; a null column array yields an
     * empty list.
     */
    public List<IRdmColumn> getDefinition() {
        List<IRdmColumn> columns = new ArrayList<>();
        IRdmColumn[] definition = table.getColumns();
        if (definition != null) {
            for (IRdmColumn c : definition) {
                if (canViewColumn(c.getName())) {
                    columns.add(c);
                }
            }
        }

        return columns;
    }


    /**
     * Reports changes of a row at a fixed history change number (hcn), judged for a named user
     * rather than the proxy's own user.
     */
    private class HistoryChangesProvider implements IRdmTableRowHistoryChangesProvider {

        private final Long hcn;

        HistoryChangesProvider(Long hcn) {
            this.hcn = hcn;
        }

        @Override
        public RdmChanges getChanges(Long gpk, CaseCapableString username) throws RdmException {
            // The view check uses this proxy's user; if it fails an empty RdmChanges is returned
            // instead of an exception.
            if (!canViewEntity()) {
                return new RdmChanges();
            }
            // A fresh user instance is built for the given username so the column filter reflects
            // that user's permissions, not the caller's.
            RdmSecurityFilter allowedColumnNames = createSecurityFilter(false, RdmSecurityUserInstance.createUserInstance(username, context.getSecurityUser().getSecurityManager(), serverMessages, context.getUsernameValuesProvider(), context.getProfileManager()));
            return table.getChangesInRowAtHcn(gpk, hcn, allowedColumnNames);
        }
    }

    /**
     * Each call gives a new provider bound to the given transaction; the provider reads rows
     * through that transaction.
     */
    public IRdmTableRowChangesProvider getChangesProvider(final IRdmTransaction tran) {
        return new ChangesProvider(tran);
    }

    /**
     * Reads the current edit-state row by generated key inside the bound transaction and reports
     * all of its visible fields as changes for the named user.
     */
    private class ChangesProvider implements IRdmTableRowChangesProvider {

        private final IRdmTransaction tran;

        ChangesProvider(IRdmTransaction tran) {
            this.tran = tran;
        }

        @Override
        public RdmChanges getChanges(Long gpk, CaseCapableString username) throws RdmException {
            RdmChanges changes = new RdmChanges();
            RdmRowSelectionInfo si = new RdmRowSelectionInfo();
            // EDIT state selects the row as it stands in edit mode, which is what the change list
            // is built from.
            si.setState(RdmRowSelectionInfo.EDIT);
            final RdmSecurityUserInstance userInstance = RdmSecurityUserInstance.createUserInstance(username, context.getSecurityUser().getSecurityManager(), serverMessages, context.getUsernameValuesProvider(), context.getProfileManager());
            RdmDetailRow row = table.getRowByGpk(tran, gpk, si, createSecurityFilter(false, userInstance), userInstance.getSession());
            if (row == null) {
                // Null, not an empty RdmChanges, when the table finds no row for this user;
                // callers must distinguish the two.
                return null;
            }
            // Wrapping the single row in a result set proxy built for userInstance reuses the
            // proxy's field conversion, so the fields reported are those produced for that user.
            final RdmResultSetProxy rs = new RdmResultSetProxy(row, getEntityName(), userInstance);
            IRdmRowProxy rp = rs.getRows().get(0);
            if (rp != null) {
                changes.setUsername(rp.getUsername());
                final List<RdmField> attrs = rp.getFields();
                for (RdmField attr : attrs) {
                    changes.addChange(attr);
                }
            }
            return changes;
        }
    }

    /**
     * Each call returns a new provider bound to the given hcn.
     */
    public IRdmTableRowHistoryChangesProvider getHistoryChangesProvider(Long hcn) {
        return new HistoryChangesProvider(hcn);
    }


    @Override
    public RdmEditRowMessengerProxy editRow(Long id, RdmRowToSaveDataProxy fields, boolean recursive) throws RdmSecurityException, RdmException {
        if (!canEditEntity()) {
            throw new RdmSecurityException((RdmMessageTO) serverMessages.tableCannotEdit(table.getName()));
        }
        final RdmRowToSaveData checkedFields = checkFields(fields);
        return new RdmEditRowMessengerProxy(table.editRow(id, checkedFields, getSession(), createSecurityFilter(true), createSecurityFilterProvider(true), recursive, RdmTable.TableDataConvertor.INSTANCE), this);
    }

    @Override
    public RdmValidationResultContainer validateEditRow(Long id, RdmRowToSaveDataProxy fields) throws RdmSecurityException, RdmException {
        checkViewEntityPermission();
        final RdmRowToSaveData checkedFields = checkFields(fields);
        return table.validateEditRow(id, checkedFields, getSession(), createSecurityFilter(true));
    }

    public List<Rdm1NRelationship> getSelfRelationships() {
        return table.getSelfRelationships();
    }

    @Override
    public RdmValidationResultContainer validateNewRow(RdmRowToSaveDataProxy fields) throws RdmException {
        checkViewEntityPermission();
        final RdmRowToSaveData checkedFields = checkFields(fields);
        return table.validateNewRow(checkedFields, getSession(), createSecurityFilter(true));
    }

    public IRdmEnrichedResult enrich(Map<String, Object> attrs) throws RdmException {
        // Requires edit permission; the attribute map goes to the table as given, without the
        // checkFields step the save paths use.
        if (!canEditEntity()) {
            throw new RdmSecurityException((RdmMessageTO) serverMessages.tableCannotEdit(table.getName()));
        }
        return table.enrich(attrs, userSecurity.getSession());
    }

    public List<RdmValidationResultContainer> getValidationProblems(int offset, int count, long[] total) throws RdmException {
        // View check first; the offset, count and total array are passed through to the table
        // unchanged.
        checkViewEntityPermission();
        final RdmSecurityFilter securityFilter = createSecurityFilter(false);
        return table.getValidationProblems(offset, count, total, securityFilter, getSession());
    }

    /**
     * Обёртка метода find. Найденные строки упаковываются в RdmResultSetProxy.
     */
    public RdmResultSetProxy wrapFind(IRdmGetRowsRunner runner) throws RdmException {
        // The runner decides what is selected; this method only adds the view check, the security
        // filter and the wrapping in a result set proxy.
        checkViewEntityPermission();
        final RdmSecurityFilter securityFilter = createSecurityFilter(false);
        return new RdmResultSetProxy(runner.select(securityFilter, getUserSecurity()), table.getName(), getUserSecurity());
    }

    @Override
    public RdmRow findRowByGeneratedPk(long id, RdmRowSelectionInfo si, RdmSecurityFilter filter, RdmSession session) throws RdmException {
        return table.getRowByGpk(id, si, filter, session);
    }

    @Override
    protected RdmRowResultSet findRows(int offset, int count, RdmTableFilter filter, RdmRowSelectionInfo rsi, long[] outCount, RdmSecurityFilter allowableRows, IRdmCart.IRdmCartIdsProvider cartIdsProvider) {
        return table.findRows(offset, count, filter, rsi, outCount, allowableRows, getSession(), cartIdsProvider);
    }

    @Override
    protected RdmTable getRootTable() {
        return table;
    }

    public RdmInputProxy getInput(String inputName) {
        // An unknown input name returns null before any permission check; checkInsertInputData
        // runs only for existing inputs.
        final RdmTableInput input = table.getInputTable(inputName);
        if (input == null) {
            return null;
        }
        checkInsertInputData(inputName);
        return new RdmInputProxy(input, this);
    }

    @Override
    public boolean showsValidationProblems() {
        return true;
    }

    public List<RdmInputMainRow> findInputsMainRows(int offset, int count, RdmTableFilter filter, RdmRowSelectionInfo si, long[] outCount) throws RdmException {
        checkViewEntityPermission();
        // Throws unless the selection is in the INPUTS state and either marks a user import or the
        // user has input rights; for example INPUTS with isInputImport false and no input rights
        // is refused.
        if (!RdmRowSelectionInfo.INPUTS.equals(si.getState()) || !(si.isInputImport() || getUserSecurity().canWorkWithInputs())) {
            throw new RdmSecurityException((RdmMessageTO) serverMessages.tableCannotViewInputsRows());
        }
        final RdmSecurityFilter securityFilter = createSecurityFilter(false);
        return table.findInputsMainRows(offset, count, getUserSecurity().getSession(), securityFilter, filter, si, outCount);
    }

    public List<RdmInputMainColumn> getInputMainColumns(RdmRowSelectionInfo si) throws RdmException {
        // No entity permission check here; columns are limited by the read-mode security filter
        // and resolved with the data manager.
        final RdmSecurityFilter securityFilter = createSecurityFilter(false);
        return table.getInputMainColumns(securityFilter, si, dataManager);
    }

    public RdmMergeIntoImportResult merge(String[] uncomparedColumnNames, Date businessDate, boolean userImport) throws RdmException {
        // The edit-mode filter is built before the check. Merging needs both the no-arg
        // canImport() and either a user import or input rights; failing either throws.
        final RdmSecurityFilter securityFilter = createSecurityFilter(true);
        if (!canImport() || !(userImport || getUserSecurity().canWorkWithInputs())) {
            throw new RdmSecurityException((RdmMessageTO) serverMessages.viewCannotMerge());
        }
        return table.mergeFromRepresentants(getUserSecurity().getSession(), securityFilter, uncomparedColumnNames, businessDate, userImport);
    }

    @Override
    public String[] getWorkflowStateNames() {
        return table.getWorkflowStateNames();
    }

    @Override
    public String[] getInputNames() {
        return table.getInputNames();
    }

    @Override
    public String[] getTags() {
        return table.getTags();
    }

    @Override
    public void addTags(String tag, Set<IRdmEntity.RdmHistoryId> ids) throws RdmSecurityException {
        checkViewEntityPermission();
        table.addTags(tag, ids);
    }

    @Override
    public void removeTags(String tag, Set<IRdmEntity.RdmHistoryId> ids) throws RdmSecurityException {
        checkViewEntityPermission();
        table.removeTags(tag, ids);
    }

    @Override
    public void joinInputRows(Long joinedRowId, Set<IRdmEntity.RdmInputId> inputRowsIds) {
        // canImport(false) means only users with input rights may join; for others the call
        // returns silently without an error.
        if (canImport(false) == null) {
            return;
        }
        table.joinInputRows(joinedRowId, inputRowsIds, getUserSecurity().getSession());
    }

    @Override
    public Long countRows(RdmRowSelectionInfo si, RdmTableFilter filter, IRdmCart.IRdmCartIdsProvider cartIdsProvider) throws RdmException {
        checkViewEntityPermission();
        return table.countRows(filter, si, createSecurityFilter(false), getUserSecurity().getSession(), cartIdsProvider);
    }

    @Override
    public RdmOperationsScheduler.RdmOperationResult deleteRows(RdmBulkOperationSelector selector, RdmSession session, IRdmSecurityFilterProvider securityProvider, boolean recursive) throws RdmException, RdmSecurityException {
        if (!canDeleteEntity()) {
            throw new RdmSecurityException((RdmMessageTO) serverMessages.entityCannotDeleteRowsFrom(getEntityName()));
        }
        return table.deleteRows(selector, session, securityProvider, recursive);
    }

    @Override
    public RdmMultipleTablesOperation.IRdmMultipleTablesOperationIdsProvider createIdsProvider(Collection<Long> ids, RdmTableFilter filter, RdmRowSelectionInfo rsi) throws RdmException {
        return table.createEditableRowsIdsProvider(new RdmBulkOperationSelector(ids, createSecurityFilter(filter), createSecurityFilter(true), rsi, table));
    }

    @Override
    public RdmMultipleTablesOperation.IRdmMultipleTablesOperationIdsProvider createReturnToEditIdsProvider(Collection<Long> ids, RdmTableFilter filter, RdmRowSelectionInfo rsi) {
        return table.createReturnToEditIdsProvider(new RdmBulkOperationSelector(ids, filter, null, rsi, table), context.getUsernameValuesProvider());
    }

    /**
     * Synchronous variant: no finish hook and the final flag is true; otherwise identical to
     * importIntoImportInput.
     */
    public RdmTablesImportResult importIntoImportInputSync(RdmStepCommunicationReader.RdmStepCommunicationIterator it) throws RdmExecException, RdmException {
        if (!canImport()) {
            throw new RdmSecurityException((RdmMessageTO) serverMessages.importCannotImport());
        }
        return table.importIntoImportInput(createSecurityFilter(true), it, getUserSecurity().getSession(), null, true);
    }

    /**
     * Asynchronous variant: the finish hook is handed to the table and the final flag is false.
     */
    public RdmTablesImportResult importIntoImportInput(RdmStepCommunicationReader.RdmStepCommunicationIterator it, Runnable finishHook) throws RdmExecException, RdmException {
        if (!canImport()) {
            throw new RdmSecurityException((RdmMessageTO) serverMessages.importCannotImport());
        }
        return table.importIntoImportInput(createSecurityFilter(true), it, getUserSecurity().getSession(), finishHook, false);
    }

    public RdmOperationsScheduler.RdmOperationResult turnEditedToVersioned(Collection<Long> ids, RdmTableFilter filter, RdmInfiniteDate currentDate, RdmRowSelectionInfo rsi) throws RdmException {
        // Either create or edit permission is enough; only a user with neither is refused.
        if (!canCreateNew() && !canEditEntity()) {
            throw new RdmSecurityException((RdmMessageTO) serverMessages.entityCannotTurnEditedToVersioned(getEntityName()));
        }
        final RdmBulkOperationSelector selector = new RdmBulkOperationSelector(ids, createSecurityFilter(filter), createSecurityFilter(true), rsi, table);
        // The null final argument is passed through to the table unchanged.
        final RdmOperationsScheduler.RdmOperationResult result = table.turnEditedToVersioned(selector, getSession(), currentDate, null);
        // The modify event fires only after the table call returns normally, carrying the filter
        // info; an exception from the table skips it.
        fireModifyEvent("MODIFY_EDIT_ROW", RdmUtil.asMap("Filter", RdmTableFilter.asFilterInfo(filter)));
        return result;
    }

    @Override
    public IRdmAuxiliaryGpksTableHandle fillIdsIntoAuxTable(RdmBulkOperationSelector selector, IRdmTransaction trans, RdmSession session, boolean onlyEditedRows, boolean editedOnlyByCurrentUser) {
        // Delegates straight to the table; the selector, transaction and session come from the
        // caller with no permission check here.
        return table.fillGpksIntoAuxTable(selector, trans, session, onlyEditedRows, editedOnlyByCurrentUser);
    }

    /**
     * Импортирует историю полей в таблице
     */
    public RdmTablesImportResult importHistoryData(String fromColumn, String toColumn, String[] groupingColumns, RdmStepCommunicationReader reader, SerializerFormat format) throws RdmException {
        // Checks the user-wide history import right, not an entity-level permission, before
        // handing the reader and format to the table.
        if (!userSecurity.canImportHistory()) {
            throw new RdmSecurityException((RdmMessageTO) serverMessages.permissionsCannotImportHistoryData());
        }
        return table.importHistoryData(fromColumn, toColumn, groupingColumns, reader, userSecurity.getSession(), format);
    }

    public RdmEntityBaseProxy<?>[] getRelatedEntities() throws RdmException {
        // Each related entity is looked up by name in the context; names for which the context
        // returns no proxy are dropped, so the array can be shorter than the table's list, in the
        // same order.
        final IRdmEntityBase<?>[] relatedEntities = table.getRelatedEntities();
        Collection<RdmEntityBaseProxy<?>> relatedEntitiesProxies = new ArrayList<>();
        for (IRdmEntityBase<?> relatedEntity : relatedEntities) {
            final RdmEntityBaseProxy<?> entityBaseProxy = context.getEntityBase(relatedEntity.getName(), false);
            if (entityBaseProxy != null) {
                relatedEntitiesProxies.add(entityBaseProxy);
            }
        }
        return relatedEntitiesProxies.toArray(new RdmEntityBaseProxy[0]);
    }

    @Override
    public boolean hasValidationProblems() throws RdmException {
        // Uses the read-mode security filter, so only problems on rows the user may see count.
        return table.hasValidationProblems(createSecurityFilter(false), getSession());
    }

    @Override
    public RdmRowSelectionInfo.RdmViewMode[] getAllowedModes() {
        // Tables allow every view mode.
        return RdmRowSelectionInfo.RdmViewMode.values();
    }

    public void updateChildRowsWithoutGeneratedPkRef() throws RdmExecException, RdmException {
        // Selects all rows allowed by the table's default filter combined with the user's security
        // filter, uses the root proxy's edit filter and a read-only edit selection, then lets the
        // table update child rows lacking a generated key reference.
        RdmBulkOperationSelector selector = new RdmBulkOperationSelector(createSecurityFilter(table.createFilter()),getRootTableProxy().createSecurityFilter(true) ,RdmRowSelectionInfo.readOnlyEditSI(),table);
        table.updateChildRowsWithoutGeneratedPkRef(getSession(), selector);
    }
}
