/*
 * Wraps one RdmEntity so that each operation runs as the current user. Public operations usually
 * check a permission through userSecurity first (canImport, canEditEntity, view checks), then
 * build column security filters, then delegate to the wrapped entity, its root table or an
 * abstract subclass hook. Bulk operations pack the ids, filter and row selection info into an
 * RdmBulkOperationSelector. Returned rows are wrapped in RdmResultSetProxy bound to a user. Find,
 * modify and export events go to the context's event bus, carrying the username, the operation
 * name, the session description, the given attributes and the entity name.
 */
package com.garnolor.rdm.proxy;

import com.garnolor.mdm.be.shared.sql.date.RdmInfiniteDate;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.communication.RdmStepCommunicationReader;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.dblayer.persistence.IRdmExpressionCompiler;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.manager.IRdmAuxiliaryGpksTableHandle;
import com.garnolor.rdm.manager.RdmManager;
import com.garnolor.rdm.manager.RdmMultipleTablesOperation;
import com.garnolor.rdm.manager.RdmOperationsScheduler;
import com.garnolor.rdm.manager.RdmSecurityUserInstance;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.cart.IRdmCart;
import com.garnolor.rdm.manager.cart.IRdmEntityCartProxy;
import com.garnolor.rdm.manager.cart.RdmEntityCartProxy;
import com.garnolor.rdm.manager.config.RdmUsersGroupConfig;
import com.garnolor.rdm.manager.data.IRdmColumn;
import com.garnolor.rdm.manager.data.IRdmEntity;
import com.garnolor.rdm.manager.data.IRdmNaturalColumnsValuesProvider;
import com.garnolor.rdm.manager.data.IRdmSecurityFilterProvider;
import com.garnolor.rdm.manager.data.RdmBulkOperationSelector;
import com.garnolor.rdm.manager.data.RdmBusinessDates;
import com.garnolor.rdm.manager.data.RdmEntity;
import com.garnolor.rdm.manager.data.RdmEntityType;
import com.garnolor.rdm.manager.data.RdmRow;
import com.garnolor.rdm.manager.data.RdmRowResultSet;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;
import com.garnolor.rdm.manager.data.RdmRowToSaveData;
import com.garnolor.rdm.manager.data.RdmSecurityException;
import com.garnolor.rdm.manager.data.RdmSecurityFilter;
import com.garnolor.rdm.manager.data.RdmSetOfTablesIds;
import com.garnolor.rdm.manager.data.RdmTable;
import com.garnolor.rdm.manager.data.RdmTableFilter;
import com.garnolor.rdm.manager.data.RdmTableValidator;
import com.garnolor.rdm.manager.data.relationships.Rdm1NRelationship;
import com.garnolor.rdm.manager.data.relationships.RdmMNRelationship;
import com.garnolor.rdm.manager.data.results.RdmImportResult;
import com.garnolor.rdm.manager.data.validations.RdmValidationResultContainer;
import com.garnolor.rdm.manager.events.RdmDataActionEvent;
import com.garnolor.rdm.manager.events.RdmDataExportedEvent;
import com.garnolor.rdm.manager.events.RdmDataModifiedEvent;
import com.garnolor.rdm.manager.tasks.RdmSystem;
import com.garnolor.rdm.utils.RdmUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

//TODO: spravnou dokumentaci rozhrani
public abstract class RdmEntityProxy extends RdmEntityBaseProxy<IRdmColumn> {
    /**
     * Wrapped entity; metadata getters, several bulk operations and the expression compiler all
     * delegate to it.
     */
    private final RdmEntity entity;
    /**
     * Used to resolve tables by name, to reach the cart and the show-children check, and to build
     * root table proxies.
     */
    protected final RdmManager dataManager;

    /**
     * Pure delegation with no permission check, unlike the find methods below.
     */
    public RdmSetOfTablesIds affectedParentTablesIds(IRdmNaturalColumnsValuesProvider valuesProvider) {
        return entity.affectedParentTablesIds(valuesProvider);
    }

    /**
     * The anonymous accessor lets the generic base class read a column's name and entity name from
     * IRdmColumn; server messages and the event bus are taken from ctx here, so ctx must already
     * provide them.
     */
    protected RdmEntityProxy(RdmEntity entity, RdmSecurityUserInstance securityManager, RdmOperationContext ctx, RdmManager dataManager) {
        super(securityManager, ctx, dataManager, new RdmEntityBaseProxy.IRdmColumnProxyAccessor<IRdmColumn>() {
            @Override
            public String getName(IRdmColumn c) {
                return c.getName();
            }

            @Override
            public String getEntityName(IRdmColumn c) {
                return c.getEntityName();
            }
        }, entity, ctx.getServerMessages(), ctx.getEventBus());
        this.entity = entity;
        this.dataManager = dataManager;
    }

    /**
     * Delegates to the operation context, which throws RdmSecurityException when the context does
     * not allow writing.
     */
    protected void checkWritable() throws RdmSecurityException {
        context.checkWritable();
    }

    @Override
    public RdmEntityType getEntityType() {
        return entity.getEntityType();
    }

    @Override
    public String getEntityLabel() {
        return entity.getLabel();
    }

    @Override
    public String getEntityName() {
        return entity.getName();
    }

    /**
     * Order matters: the view check runs first, then the subclass query runs with a read filter
     * (flag false) and fills outCount, and only then is FIND_ROWS fired, so a query that throws
     * leaves no find event.
     */
    @Override
    public RdmResultSetProxy findRows(int offset, int count, RdmTableFilter filter, RdmRowSelectionInfo rsi, long[] outCount, IRdmCart.IRdmCartIdsProvider cartIdsProvider) throws RdmException {
        checkViewEntityPermission();

        RdmSecurityFilter allowableColumns = createSecurityFilter(false);

        final RdmRowResultSet rows = findRows(offset, count, filter, rsi, outCount, allowableColumns, cartIdsProvider);

        fireFindEvent("FIND_ROWS", RdmUtil.asMap("Offset", (Object) offset, "Count", count, "Filter", RdmTableFilter.asFilterInfo(filter)));

        return new RdmResultSetProxy(rows, getEntityName(), userSecurity);
    }


    /**
     * Uses the caller's own security instance; the protected overload accepts another instance.
     */
    public IRdmRowProxy getRowByGeneratedPk(long id, RdmRowSelectionInfo si) throws RdmException {
        return getRowByGeneratedPk(id, si, getUserSecurity());
    }

    /**
     * Returns null when the subclass finds no row, and then fires no event; otherwise the single
     * row is wrapped in a result set proxy for userInstance and FIND_ROW_DETAIL records its id.
     */
    protected IRdmRowProxy getRowByGeneratedPk(long id, RdmRowSelectionInfo si, RdmSecurityUserInstance userInstance) throws RdmException {
        checkViewEntityPermission();

        RdmSecurityFilter allowedColumnNames = createSecurityFilter(false, userInstance);

        RdmRow row = findRowByGeneratedPk(id, si, allowedColumnNames, userInstance.getSession());

        if (row == null) {
            return null;
        }

        RdmResultSetProxy rs = new RdmResultSetProxy(row, this.getEntityName(), userInstance);
        // The result set was built from one row, so index 0 is that row.
        IRdmRowProxy out = rs.getRows().get(0);
        fireFindEvent("FIND_ROW_DETAIL", RdmUtil.asMap("RowId", (Object) out.getId()));

        return out;
    }


    @Override
    public abstract RdmTableFilter createFilter();

    /**
     * This and the following permission methods each ask userSecurity about this entity's name, so
     * rights are granted per entity name.
     */
    @Override
    public boolean canCreateNew() {
        return userSecurity.canCreateRowTable(getEntityName());
    }

    @Override
    protected boolean canEditEntity() {
        return userSecurity.canEditTable(getEntityName());
    }

    @Override
    protected boolean canDeleteEntity() {
        return userSecurity.canDeleteRowTable(getEntityName());
    }

    @Override
    protected RdmSession getSession() {
        return userSecurity.getSession();
    }

    @Override
    public boolean canImport() {
        return userSecurity.canImportTable(getEntityName());
    }



    /**
     * Builds the column proxy recursively: the LOV column is proxied through the two-argument
     * overload for the same user, and the column's 1:N and M:N relationships are wrapped; a column
     * without a relationship gets a null proxy.
     */
    @Override
    protected IRdmColumnProxy createProxyColumn(IRdmColumn c, boolean readOnly, RdmSecurityUserInstance userInstance) throws RdmException {
        return new RdmColumnProxy(c, readOnly, createProxyColumn(c.getLovColumn(), userInstance), createRelationshipProxy(c.getRelationship(), getContext()), createMNRelationshipProxy(c.getMnRelationship(), getContext()), getContext(), this);
    }


    /**
     * Returns null when the column has no M:N relationship; the parent table is resolved by name
     * through the context with flag false.
     */
    private RdmMNRelationshipProxy createMNRelationshipProxy(RdmMNRelationship mnRelationship, RdmOperationContext ctx) throws RdmException {
        if (mnRelationship == null)
            return null;
        return new RdmMNRelationshipProxy(ctx.getTable(mnRelationship.getParentTableName(), false), mnRelationship);
    }

    /**
     * Static because it needs only the context; it resolves both the parent and the child table by
     * name.
     */
    private static Rdm1NRelationshipProxy createRelationshipProxy(Rdm1NRelationship relationship, RdmOperationContext ctx) throws RdmException {
        if (relationship == null)
            return null;
        return new Rdm1NRelationshipProxy(ctx.getTable(relationship.getParentTableName(), false), ctx.getTable(relationship.getChildTableName(), false), relationship, ctx.getServerMessages());
    }

    protected abstract RdmTable getRootTable();



    /**
     * Refuses before any data is read if import is not allowed; all entity column names and a root
     * table filter built with flag true go to the root table, finishHook is passed through
     * unchanged, and IMPORT_DATA records the columns and imported count.
     */
    public RdmImportResult importData(RdmStepCommunicationReader.RdmStepCommunicationIterator data, Runnable finishHook) throws RdmException {
        if (!canImport()) {
            throw new RdmSecurityException((RdmMessageTO) serverMessages.importCannotImport());
        }

        RdmTable rootTable = getRootTable();

        List<String> columns = getAllColumnNames();
        RdmImportResult result = rootTable.importData(data, getSession(), columns, getRootTableProxy().createSecurityFilter(true), finishHook);

        fireModifyEvent("IMPORT_DATA", RdmUtil.asMap("Columns", (Object) columns, "Count", result.getCountImported()));

        return result;
    }


    /**
     * Requires delete permission; the selector combines a filter-derived security filter with one
     * built with flag true, and MODIFY_DELETE_ROWS is fired only after the subclass returns the
     * scheduled result.
     */
    public RdmOperationsScheduler.RdmOperationResult deleteRows(Collection<Long> ids, RdmTableFilter filter, boolean recursively, RdmRowSelectionInfo rsi) throws RdmException {
        if (!canDeleteEntity()) {
            throw new RdmSecurityException((RdmMessageTO) serverMessages.entityCannotDeleteRowsFrom(getEntityName()));
        }

        final RdmOperationsScheduler.RdmOperationResult result = deleteRows(new RdmBulkOperationSelector(ids, createSecurityFilter(filter), createSecurityFilter(true), rsi, entity), getSession(), createSecurityFilterProvider(true), recursively);

        fireModifyEvent("MODIFY_DELETE_ROWS", RdmUtil.asMap("Filter", RdmTableFilter.asFilterInfo(filter), "Recursive", (Object) recursively));

        return result;

    }

    @Override
    public boolean hasEnrichment() {
        return getRootTable().hasEnrichment();
    }

    /**
     * Subclasses turn ids, a filter and selection info into id providers for operations spanning
     * several tables; the second one serves return-to-edit.
     */
    public abstract RdmMultipleTablesOperation.IRdmMultipleTablesOperationIdsProvider createIdsProvider(Collection<Long> ids, RdmTableFilter filter, RdmRowSelectionInfo rsi) throws RdmException;
    public abstract RdmMultipleTablesOperation.IRdmMultipleTablesOperationIdsProvider createReturnToEditIdsProvider(Collection<Long> ids, RdmTableFilter filter, RdmRowSelectionInfo rsi) throws RdmException;

    @Override
    public abstract Long countRows(RdmRowSelectionInfo rsi, RdmTableFilter filter, IRdmCart.IRdmCartIdsProvider cartIdsProvider) throws RdmException;

    @Override
    public RdmSystem[] getSystems() {
        return getRootTable().getSystems();
    }

    /**
     * A new proxy is created on each call, carrying the current user, context and manager.
     */
    public RdmTableProxy getRootTableProxy() {
        return new RdmTableProxy(getRootTable(), getUserSecurity(), getContext(), dataManager);
    }

    /**
     * Checks view permission, then lets the subclass page the row history under a read filter
     * (flag false), filling outCount.
     */
    public RdmResultSetProxy findDetailHistory(long id, int start, int count, long[] outCount) throws RdmException {
        checkViewEntityPermission();
        return findDetailHistory(id, createSecurityFilter(false), start, count, outCount);

    }

    /**
     * The hooks below carry the entity-specific work; the public methods above call them after
     * their own permission checks.
     */
    protected abstract RdmRowResultSet findRows(int offset, int count, RdmTableFilter filter, RdmRowSelectionInfo rsi, long[] outCount,
                                                RdmSecurityFilter allowableColumns, IRdmCart.IRdmCartIdsProvider cartIdsProvider);

    public abstract RdmRow findRowByGeneratedPk(long id, RdmRowSelectionInfo si, RdmSecurityFilter allowedColumnNames, RdmSession session) throws RdmException;

    public abstract RdmValidationResultContainer validateEditRow(Long id, RdmRowToSaveDataProxy fields) throws RdmSecurityException, RdmException;

    public abstract RdmValidationResultContainer validateNewRow(RdmRowToSaveDataProxy fields) throws RdmSecurityException, RdmException;

    public abstract RdmEditRowMessengerProxy editRow(Long id, RdmRowToSaveDataProxy fields, boolean keepEditing) throws RdmSecurityException, RdmException;

    public abstract RdmNewEditRowMessengerProxy newRow(RdmRowToSaveDataProxy fields) throws RdmException, RdmSecurityException;

    public abstract RdmResultSetProxy findDetailHistory(long id, RdmSecurityFilter securityFilter, int start, int count, long[] outCount) throws RdmException;

    public abstract RdmOperationsScheduler.RdmOperationResult deleteRows(RdmBulkOperationSelector selector, RdmSession session, IRdmSecurityFilterProvider filterProvider, boolean recursively) throws RdmException, RdmSecurityException;

    /**
     * Returns true unless a subclass overrides it.
     */
    @Override
    public boolean isShownInAllTables() {
        return true;
    }

    /**
     * Does nothing here; a subclass can override it to check input data.
     */
    protected void checkInsertInputData(String inputName) {
        ;
    }

    @Override
    public boolean showsValidationProblems() {
        return false;
    }

    @Override
    public abstract String[] getWorkflowStateNames();

    public abstract String[] getInputNames();

    public abstract String[] getTags();

    public abstract void addTags(String tag, Set<IRdmEntity.RdmHistoryId> historyIds) throws RdmSecurityException;

    public abstract void removeTags(String tag, Set<IRdmEntity.RdmHistoryId> historyIds) throws RdmSecurityException;

    public abstract void joinInputRows(Long id, Set<IRdmEntity.RdmInputId> inputIds);


    /**
     * Copies the caller's attributes into the event data and then adds EntityName, so each export
     * event names the entity.
     */
    @Override
    protected void fireExportEvent(String operation, Map<String, Object> attributes) {
        RdmDataExportedEvent event = new RdmDataExportedEvent(userSecurity.getUsername(), operation, context.getSessionDescription(operation));
        ((RdmDataActionEvent.EventAttributes) event.getData()).addAll(attributes);
        ((RdmDataActionEvent.EventAttributes) event.getData()).add("EntityName", getEntityName());
        eventBus.fireEvent(event);
    }

    /**
     * Package-private counterpart of fireExportEvent used by import, delete, assign and split; it
     * builds the same attribute set but an RdmDataModifiedEvent.
     */
    void fireModifyEvent(String operation, Map<String, Object> attributes) {
        RdmDataModifiedEvent event = new RdmDataModifiedEvent(userSecurity.getUsername(), operation, context.getSessionDescription(operation));
        ((RdmDataActionEvent.EventAttributes) event.getData()).addAll(attributes);
        ((RdmDataActionEvent.EventAttributes) event.getData()).add("EntityName", getEntityName());
        eventBus.fireEvent(event);
    }

    /**
     * Needs only view permission, since it validates without saving; the error message names the
     * root table, and fields pass through checkFields before the selector is built.
     */
    public RdmTableValidator.RdmSummaryValidationsResultContainer validateBulkEditRows(Collection<Long> ids,
                                                                                       RdmTableFilter filter, RdmRowToSaveDataProxy fields, RdmRowSelectionInfo rsi)
            throws RdmException {
        if (!canViewEntity()) {
            throw new RdmSecurityException((RdmMessageTO) serverMessages.tableCannotView(getRootTable().getName()));
        }
        RdmRowToSaveData checkedFields = checkFields(fields);
        RdmBulkOperationSelector selector = new RdmBulkOperationSelector(ids, createSecurityFilter(filter),
                getRootTableProxy().createSecurityFilter(true), rsi, entity);

        return getRootTable().validateBulkEditRows(checkedFields.getFields(), selector, getSession());
    }


    /**
     * Needs edit permission, and builds the same kind of selector as validateBulkEditRows, so a
     * validated set of rows and an edited one are chosen in the same way.
     */
    public void bulkEditRows(Collection<Long> ids, RdmTableFilter filter, RdmRowToSaveDataProxy fields, RdmRowSelectionInfo rsi) throws RdmSecurityException, RdmException {
        if (!canEditEntity()) {
            throw new RdmSecurityException((RdmMessageTO) serverMessages.tableCannotEdit(getRootTable().getName()));
        }
        RdmRowToSaveData checkedFields = checkFields(fields);

        RdmBulkOperationSelector selector = new RdmBulkOperationSelector(ids, createSecurityFilter(filter),
                getRootTableProxy().createSecurityFilter(true), rsi, entity);
        getRootTable().bulkEditRows(selector, checkedFields.getFields(), getSession());
    }

    /**
     * Returns the fields unchanged; a subclass can override it to restrict which fields are saved.
     */
    protected RdmRowToSaveData checkFields(RdmRowToSaveDataProxy fields) {
        return fields.getFields();
    }

    @Override
    public boolean canReturnToEdit() {
        return userSecurity.canReturnToEditTable(getEntityName());
    }

    @Override
    public String getDescription() {
        return entity.getDescription();
    }

    public RdmUsersGroupConfig getBusinessOwners() {
        return entity.getBusinessOwners();
    }

    public RdmUsersGroupConfig getAdditionalOwners() {
        return entity.getAdditionalOwners();
    }

    /**
     * Pairs a 1:N relationship proxy with the parent column proxy it points to, for return from
     * getRelationship.
     */
    public static class Rdm1NRelationshipProxyColumnMessenger {
        private final Rdm1NRelationshipProxy rel;
        private final IRdmColumnProxy parentColumn;

        public Rdm1NRelationshipProxy getRel() {
            return rel;
        }

        public IRdmColumnProxy getParentColumn() {
            return parentColumn;
        }

        public Rdm1NRelationshipProxyColumnMessenger(Rdm1NRelationshipProxy rel, IRdmColumnProxy parentColumn) {
            this.rel = rel;
            this.parentColumn = parentColumn;
        }
    }

    /**
     * A column that the user cannot see yields a null proxy and is reported as unknown; the parent
     * column is then fetched with the unsecured instance, so the user's column rights do not
     * restrict it.
     */
    public Rdm1NRelationshipProxyColumnMessenger getRelationship(String columnName) throws RdmException {
        checkViewEntityPermission();
        IRdmColumn column = entity.getColumn(columnName);

        IRdmColumnProxy columnProxy = createProxyColumn(column, getUserSecurity());
        if (columnProxy == null) {

            throw new RdmSecurityException((RdmMessageTO) serverMessages.columnUnknown(columnName));
        }

        RdmEntity.Rdm1NRelationshipColumnMessenger relMessenger = entity.getRelationship(column);
        Rdm1NRelationshipProxy rel = createRelationshipProxy(relMessenger.getRel(), context);

        return new Rdm1NRelationshipProxyColumnMessenger(rel, rel.getParentTable().getColumn(relMessenger.getParentColumn().getName(), getUserSecurity().getUnsecuredInstance()));

    }


    /**
     * Both id lookups check view permission and apply a read security filter (flag false).
     */
    public Set<Long> getIdsByGid(Long gid) throws RdmException {
        checkViewEntityPermission();
        return entity.getIdsByGid(gid, createSecurityFilter(false));
    }

    public Long getGidById(Long id) throws RdmException {
        checkViewEntityPermission();
        return entity.getGgidByGpk(id, createSecurityFilter(false));
    }

    @Override
    protected IRdmExpressionCompiler getExpressionCompiler() {
        return entity;
    }


    public RdmBusinessDates getBusinessDates() {
        return entity.getBusinessDates();
    }

    /**
     * Runs no permission check itself; each row list that the entity returns for the parents
     * becomes its own result set proxy, in the same order.
     */
    public List<RdmResultSetProxy> findLabelRows(Collection<Long> parentId, RdmSecurityFilter parentFilter, String childEntityName, Long  childPk, RdmSecurityFilter childFilter, RdmRowSelectionInfo rsi) {
        //TODO optimalizace
        RdmTable child = dataManager.getTable(childEntityName);
        List<RdmResultSetProxy> out = new ArrayList<>();
        for (List<RdmRow> rows : entity.findParentLabelRows(parentId, parentFilter, child, childPk, child, rsi, getSession())) {
            out.add(new RdmResultSetProxy(rows, this.getEntityName(), userSecurity));
        }
        return out;
    }

    public abstract IRdmAuxiliaryGpksTableHandle fillIdsIntoAuxTable(RdmBulkOperationSelector selector, IRdmTransaction transaction, RdmSession session, boolean onlyEditedRows, boolean editedOnlyByCurrentUser);

    /**
     * Requires edit permission; the modify event is fired before the entity runs the assignment,
     * so it is recorded even if assignToUser throws.
     */
    public RdmOperationsScheduler.RdmOperationResult assignToUser(Collection<Long> ids,
            RdmTableFilter filter, RdmRowSelectionInfo rsi) throws RdmException {
        if (!canEditEntity()) {
            throw new RdmSecurityException((RdmMessageTO) serverMessages.tableCannotEdit(getEntityName()));
        }
        RdmBulkOperationSelector selector = new RdmBulkOperationSelector(ids, filter, createSecurityFilter(true), rsi, entity); //Filtrovat sloupce nebo ne?
        fireModifyEvent("ASSIGN_TO_ME", RdmUtil.asMap("Filter", RdmTableFilter.asFilterInfo(filter)));
        return entity.assignToUser(selector, getSession());

    }

    /**
     * Builds the summary from the entity and the user's security manager, then adds the name of
     * each system of the root table.
     */
    @Override
    protected RdmDataSetDescription createEntityDescription() {
        RdmTableDescription tableSummary = new RdmTableDescription(entity, context.getSecurityUser().getSecurityManager());

        for (RdmSystem s : getSystems()) {
            tableSummary.addSystem(s.getName());
        }
        return tableSummary;
    }

    public RdmRowToSaveDataProxy createToSaveData() {
        return new RdmRowToSaveDataProxy(this);
    }

    @Override
    public boolean omitMoveToPublish() {
        return entity.omitMoveToPublish();
    }

    @Override
    public boolean hasShowChildren() {
        return dataManager.hasShowChildren(entity);
    }

    /**
     * Needs both create and edit permission; the selector and session go to the entity with
     * splitDate, and the event is fired after the entity returns its result.
     */
    public RdmOperationsScheduler.RdmOperationResult splitRows(Collection<Long> ids, RdmTableFilter filter, RdmInfiniteDate splitDate, RdmRowSelectionInfo rsi) throws RdmException{
        if (!this.canCreateNew() || !this.canEditEntity()) {
            throw new RdmSecurityException((RdmMessageTO) serverMessages.entityCannotSplitRowsIn(getEntityName()));
        }
        RdmBulkOperationSelector selector = new RdmBulkOperationSelector(ids, createSecurityFilter(filter), createSecurityFilter(true), rsi, entity);
        RdmOperationsScheduler.RdmOperationResult result = entity.splitRows(selector, splitDate, getSession(), false);
        fireModifyEvent("MODIFY_EDIT_ROW", RdmUtil.asMap("Filter", RdmTableFilter.asFilterInfo(filter)));
        return result;
    }

    /**
     * Binds the manager's shared cart to this proxy and its context.
     */
    public IRdmEntityCartProxy createCartProxy() {
        return new RdmEntityCartProxy(this.getContext(), dataManager.getCart(), this);
    }

    /**
     * Builds the selector with the filter as given and no column security filter.
     */
    public RdmBulkOperationSelector createSelector(Collection<Long> ids, RdmTableFilter filter, Object object, RdmRowSelectionInfo rsi) {
        return new RdmBulkOperationSelector(ids, filter, null, rsi, entity);
    }
}
