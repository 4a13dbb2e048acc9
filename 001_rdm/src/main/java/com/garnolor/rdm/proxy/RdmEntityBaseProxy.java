package com.garnolor.rdm.proxy;

import com.garnolor.auditing.bus.IEventBus;
import com.garnolor.mdm.shared.sql.SerializerFormat;
import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.communication.RdmStepCommunicationWriter;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.dblayer.persistence.IRdmExpressionCompiler;
import com.garnolor.rdm.manager.RdmColumnPermissionsEnum;
import com.garnolor.rdm.manager.RdmManager;
import com.garnolor.rdm.manager.RdmSecurityUserInstance;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.cart.IRdmCart;
import com.garnolor.rdm.manager.data.IRdmEntityBase;
import com.garnolor.rdm.manager.data.IRdmSecurityFilterProvider;
import com.garnolor.rdm.manager.data.RdmEntityType;
import com.garnolor.rdm.manager.data.RdmExportHeadersType;
import com.garnolor.rdm.manager.data.RdmExportType;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;
import com.garnolor.rdm.manager.data.RdmSecurityException;
import com.garnolor.rdm.manager.data.RdmSecurityFilter;
import com.garnolor.rdm.manager.data.RdmTableFilter;
import com.garnolor.rdm.manager.data.export.RdmExportIdColumn;
import com.garnolor.rdm.manager.events.RdmDataExportedEvent;
import com.garnolor.rdm.manager.events.RdmDataReadEvent;
import com.garnolor.rdm.manager.tasks.RdmSystem;
import com.garnolor.rdm.utils.RdmUtil;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Abstract proxy to an entity base.
 */
public abstract class RdmEntityBaseProxy <C> {
    
    protected final RdmSecurityUserInstance userSecurity;
    
    protected final RdmOperationContext context;
    
    protected final RdmManager dataManager;
    
    private final IRdmEntityBase<?> entityBase;

    private final IRdmColumnProxyAccessor<C> columnAccessor;
    protected final IEventBus eventBus;
    protected final IRdmServerMessages<RdmMessageTO> serverMessages;
    
    /**
     * The references are stored as given. Subclasses and the methods here use them for every
     * permission check and event.
     */
    protected RdmEntityBaseProxy(RdmSecurityUserInstance userSecurity, RdmOperationContext context, RdmManager dataManager,
        IRdmColumnProxyAccessor<C> accessor, IRdmEntityBase<?> entityBase, IRdmServerMessages<RdmMessageTO> serverMessages, IEventBus eventBus) {
        this.userSecurity = userSecurity;
        this.context = context;
        this.dataManager = dataManager;
        this.columnAccessor = accessor;
        this.entityBase = entityBase;
        this.eventBus = eventBus;
        this.serverMessages = serverMessages;
    }
    
    public abstract RdmEntityType getEntityType();
    
    public abstract String getEntityLabel();
    
    public abstract String getEntityName();
    
    public RdmSecurityUserInstance getUserSecurity() {
        return userSecurity;
    }
    
    public RdmColumnPermissionsEnum getColumnPermissions(String columnName) {
        return getUserSecurity().getColumnPermissions(getEntityName(), columnName);
    }
    
    protected void checkViewEntityPermission() throws RdmSecurityException{
        if (!canViewEntity()) {
            throw new RdmSecurityException(serverMessages.<RdmMessageTO>entityCannotView(getEntityLabel(), getEntityName()));
        }
    }
    
    protected boolean canViewEntity() {
        return userSecurity.canViewEntity(getEntityName());
    }
    
    /**
     * Decorates the given filter with the locked user filter of the current user.
     *
     * @param filter filter created by user
     * @return given filter decorated with current security filter
     */
    protected RdmTableFilter createSecurityFilter(RdmTableFilter filter) {
        // This overload decorates a caller's table filter. The boolean overloads below build an
        // RdmSecurityFilter from column and row permissions instead.
        return userSecurity.createLockedUserFilter(filter);
    }
    
    /**
     * Creates security filter for current {@link #userSecurity} and entity.
     * <ul>
     * <li>Security is based on <code>editOnly</code> and entity from
     * {@link #getEntityName() }</li>
     *
     * </ul>
     *
     * @param editOnly true if security is created only by editing permissions
     * @return security filter for entity and user
     * @throws RdmException
     */
    public RdmSecurityFilter createSecurityFilter(boolean editOnly) throws RdmException {
        return createSecurityFilter(editOnly, getUserSecurity());
    }
    
    public Set<String> getAllowableColumns(RdmSecurityUserInstance securityUser, boolean editOnly) throws RdmException {
        Set<String> allowedColumnNames = new HashSet<>();
        // A null user falls back to this proxy's own user. The other user-taking methods here
        // apply the same fallback.
        RdmSecurityUserInstance lUserInstance = securityUser != null ? securityUser : userSecurity;
        for (IRdmColumnProxy c : getProxyColumns(lUserInstance)) {
            // Columns with NONE permission are already absent from getProxyColumns. With editOnly
            // the read-only ones are dropped too, leaving only editable column names.
            if (editOnly && c.isReadOnly()) {
                continue;
            }
            allowedColumnNames.add(c.getName());
        }
        return allowedColumnNames;
    }
    
    protected RdmSecurityFilter createSecurityFilter(boolean editOnly,
        RdmSecurityUserInstance pUserInstance) throws RdmException {
        RdmSecurityUserInstance lUser = pUserInstance != null ? pUserInstance : getUserSecurity();
        Collection<String> rowRestrictions = lUser.getRowRestrictions(
            getEntityName(), editOnly);
        // Row restrictions and allowed columns are both resolved for the same user, so the filter
        // never mixes two users' rights.
        Set<String> allowed = getAllowableColumns(lUser, editOnly);
        // Edit or view row restrictions go in the second argument and the third is empty. The
        // publish filter below swaps these two.
        return new RdmSecurityFilter(allowed, rowRestrictions, Collections.<String>emptyList(), getExpressionCompiler());
    }
    
    protected abstract IRdmExpressionCompiler getExpressionCompiler();

    /**
     * Creates security filter for publishings for current
     * {@link #userSecurity} and entity.
     *
     * @return security filter for publishing in entity and user
     * @throws RdmException
     */
    protected RdmSecurityFilter createSecurityPublishRowRestrictionsFilter() throws RdmException {
        Collection<String> publishRowRestrictions = getUserSecurity().getPublishRowRestrictions(getEntityName());
        Set<String> allowed = getAllowableColumns(getUserSecurity(), false);
        // Publish restrictions go in the third argument and the second is empty. Columns use view
        // rights, because editOnly is false.
        return new RdmSecurityFilter(allowed, Collections.<String>emptyList(),
            publishRowRestrictions, getExpressionCompiler());
    }
    
    /**
     * Gets names of all columns of the entity.
     *
     * @return column names
     */
    protected List<String> getAllColumnNames() {
        // The list holds every column of the entity regardless of the user's permissions, unlike
        // getProxyColumns.
        List<String> columnNames = new ArrayList<>();
        for (C c : getColumns()) {
            columnNames.add(columnAccessor.getName(c));
        }
        return columnNames;
    }

    /**
     * The capability defaults in this class are closed: false or empty arrays. Subclasses enable a
     * feature by overriding the method.
     */
    public boolean canCreateNew() {
        return false;
    }
    
    protected boolean canEditEntity() {
        return false;
    }
    
    /**
     * Permissions for deletion of row in table
     *
     * @return true if deletion is allowed, otherwise false
     */
    protected boolean canDeleteEntity() {
        return false;
    }
    
    protected RdmSession getSession() {
        return userSecurity.getSession();
    }

    /**
     * Check if entity manually importable operation is allowed.
     *
     * @return true if allowed manual importing, otherwise false
     */
    public boolean canImport() {
        return false;
    }

    /**
     * Gets operation context
     */
    public RdmOperationContext getContext() {
        return context;
    }
    
    /**
     * Returns proxies columns for {@link #userSecurity}.
     *
     * @return proxy columns
     * @throws RdmException
     */
    public List<IRdmColumnProxy> getProxyColumns() throws RdmException {
        return getProxyColumns(userSecurity);
    }
    
    /**
     * Returns column proxy for given security user instance
     *
     * @return proxy columns
     * @throws RdmException
     */
    protected List<IRdmColumnProxy> getProxyColumns(RdmSecurityUserInstance pUserInstance) throws RdmException {
        return createProxyColumns(getColumns(), pUserInstance != null ? pUserInstance : userSecurity);
    }
    
    /**
     * Prepares list of proxy columns visible to the given user.
     *
     * @param columns columns to create proxies for
     * @return list of column proxies
     * @throws RdmException
     */
    public List<IRdmColumnProxy> createProxyColumns(Collection<C> columns, RdmSecurityUserInstance userInstance) throws RdmException {
        List<IRdmColumnProxy> proxyColumns = new ArrayList<>();
        for (C c : columns) {
            IRdmColumnProxy proxyColumn = createProxyColumn(c, userInstance);
            if (proxyColumn != null) {
                proxyColumns.add(proxyColumn);
            }
        }
        return proxyColumns;
    }
    
    /**
     * Creates single proxy related to given tuple <code>(entity, column)</code>
     * with given <code>userSecurity</code>
     *
     * @param userInstance owner for given column
     * @return column proxy, or null if the column is null or not visible
     */
    public IRdmColumnProxy createProxyColumn(C c, RdmSecurityUserInstance userInstance) throws RdmException {
        // Null columns give null, and createProxyColumns drops nulls, so proxy column lists never
        // contain null entries.
        if (c == null) {
            return null;
        }
        
        // Permissions are looked up under the entity name the accessor reports for this column,
        // not under getEntityName(), which getColumnPermissions(String) uses.
        String entityName = columnAccessor.getEntityName(c);
        RdmColumnPermissionsEnum columnPermissions = userInstance.getColumnPermissions(entityName, columnAccessor.getName(c));
        // NONE hides the column, so the caller gets null, the same result as for a null column.
        if (columnPermissions == RdmColumnPermissionsEnum.NONE) {
            return null;
        }
        // Only READONLY gives a read-only proxy; any other permission except NONE gives an
        // editable one.
        boolean readOnly = RdmColumnPermissionsEnum.READONLY.equals(columnPermissions);
        return createProxyColumn(c, readOnly, userInstance);
    }
    
    protected abstract IRdmColumnProxy createProxyColumn(C c, boolean readOnly, RdmSecurityUserInstance userInstance) throws RdmException;
    
    /**
     * Creates new security filter provider from the operation context.
     *
     * @param editOnly true if filter is only for edit options
     * @return new security filter provider
     */
    protected IRdmSecurityFilterProvider createSecurityFilterProvider(boolean editOnly) {
        return context.createSecurityFilterProvider(editOnly);
    }
    
    /**
     * Checks if table has any validation or transformation attached.
     *
     * @return true if has some enrichment, otherwise false
     */
    public boolean hasEnrichment() {
        return false;
    }
    
    /**
     * Checks if entity contains some problems
     *
     * @return true if contains some problems, otherwise false
     * @throws RdmException
     */
    public boolean hasValidationProblems() throws RdmException {
        return false;
    }
    
    /**
     * Returns systems for which synchronize export action can be invoked
     *
     * @return array of RDM systems for entity main source
     */
    public RdmSystem[] getSystems() {
        // A new empty array is returned on each call, so callers can never affect one another
        // through it.
        return new RdmSystem[0];
    }
    
    protected abstract Collection<C> getColumns();
    
    public abstract RdmTableFilter createFilter();
    
    /**
     * Counts rows for given <code>selectionInfo</code>, <code>tableFilter</code>
     * and optional cart ids provider.
     *
     * @param selectionInfo
     * @param tableFilter
     * @param cartIdsProvider
     * @return number of rows
     * @throws RdmException
     */
    public abstract Long countRows(
        RdmRowSelectionInfo selectionInfo,
        RdmTableFilter tableFilter, IRdmCart.IRdmCartIdsProvider cartIdsProvider) throws RdmException;
    
    public boolean isShownInAllTables() {
        return true;
    }
    
    public boolean showsValidationProblems() {
        return false;
    }
    
    protected void fireFindEvent(String operation, Map<String, Object> attributes) {
        RdmDataReadEvent event = new RdmDataReadEvent(userSecurity.getUsername(),
            operation, context.getSessionDescription(operation));
        // The caller's attributes go in first and EntityName is always added after them.
        event.getData().addAll(attributes);
        event.getData().add("EntityName", getEntityName());
        eventBus.fireEvent(event);
    }
    
    protected void fireExportEvent(String operation, Map<String, Object> attributes) {
        RdmDataExportedEvent event = new RdmDataExportedEvent(userSecurity.getUsername(),
            operation, context.getSessionDescription(operation));
        // The same order as in fireFindEvent: caller attributes first, then EntityName.
        event.getData().addAll(attributes);
        event.getData().add("EntityName", getEntityName());
        eventBus.fireEvent(event);
    }

    /**
     * Checks if row of current entity can be send back for improvement
     *
     * @return true if can be send back
     */
    public boolean canReturnToEdit() {
        return false;
    }
    
    public abstract String getDescription();
    
    /**
     * Finds column for given <code>name</code> with UserSecurity
     *
     * @param name column name to be found
     * @param security user security to be included in column creation
     * @return found column or null if not found
     */
    IRdmColumnProxy getColumn(String name, RdmSecurityUserInstance security) throws RdmException {
        RdmSecurityUserInstance aSecurity = security != null ? security : userSecurity;
        for (C c : getColumns()) {
            // Names are compared exactly, with String.equals, and the first match wins. A matching
            // column the user cannot see still yields null, so "hidden" and "not found" look the
            // same to the caller.
            if (columnAccessor.getName(c).equals(name)) {
                return createProxyColumn(c, aSecurity);
            }
        }
        return null;
    }
    
    /**
     * Finds column for given <code>name</code>
     *
     * @param name column name to be found
     * @return found column or null if not found
     * @see #getColumn(java.lang.String, com.garnolor.rdm.manager.RdmSecurityUserInstance)
     */
    public IRdmColumnProxy getColumn(String name) throws RdmException {
        return getColumn(name, null);
    }
    
    /**
     * Finds rows for given <code>filter</code> and other specific parameters.
     *
     * @param offset records offset skip
     * @param limit how many records to retrieve
     * @param filter table filter
     * @param selectionInfo parameters for data view
     * @param ids optional ids to load detail for
     * @param cartIdsProvider optional cart ids provider
     * @return found rows
     * @throws RdmException
     */
    public abstract RdmResultSetProxy findRows(int offset,
        int limit,
        RdmTableFilter filter, RdmRowSelectionInfo selectionInfo,
        long[] ids,
        IRdmCart.IRdmCartIdsProvider cartIdsProvider) throws RdmException;
    
    protected abstract RdmDataSetDescription createEntityDescription();
    
    protected RdmDataSetDescription getEntityDescription() throws RdmException {
        RdmDataSetDescription tableSummary = createEntityDescription();

        List<RdmDataSetDescription.RdmRowRestriction> restrictionsArr = new ArrayList<>();
        // Restrictions and table flags come from the context's security user, while the columns
        // added below are filtered through the userSecurity field.
        RdmSecurityUserInstance securityUser = context.getSecurityUser();
        for (String restriction : securityUser.getViewUserRestrictions(getEntityName())) {
            // View restrictions are flagged false and listed before edit restrictions, which are
            // flagged true.
            restrictionsArr.add(new RdmDataSetDescription.RdmRowRestriction(restriction, false));
        }
        for (String restriction : securityUser.getEditUserRestrictions(getEntityName())) {
            restrictionsArr.add(new RdmDataSetDescription.RdmRowRestriction(restriction, true));
        }

        // An empty restriction list gives an empty array, not null.
        tableSummary.setRestrictions(restrictionsArr.toArray(new RdmDataSetDescription.RdmRowRestriction[0]));

        tableSummary.setConfirm(securityUser.canConfirmTable(getEntityName()));
        tableSummary.setEdit(securityUser.canEditTable(getEntityName()));

        tableSummary.setCreate(securityUser.canCreateRowTable(getEntityName()));
        tableSummary.setDelete(securityUser.canDeleteRowTable(getEntityName()));

        // Only columns visible to userSecurity are added, each marked read-only or editable.
        for (IRdmColumnProxy c : getProxyColumns()) {
            tableSummary.addColumn(c);
        }
        
        return tableSummary;
    }
    
    public String[] getWorkflowStateNames() {
        return new String[0];
    }
    
    public void export(OutputStream os, RdmRowSelectionInfo si, RdmTableFilter filter,
        String relationName, Long parentId, RdmExportType exportType,
        RdmExportHeadersType exportHeadersType,
        Collection<RdmExportIdColumn> exportedColumns,
        boolean includeSystemColumns,
        SerializerFormat format,
        String lineSeparator) throws RdmException {
        // The view check runs before the entity base is asked to export, so a user who may not
        // view the entity gets an RdmSecurityException before anything is written to the stream
        // and before any export event fires.
        checkViewEntityPermission();
        // The filter is built with editOnly false, so the export covers every column the user may
        // see, read-only ones included, and the rows allowed by the user's view restrictions.
        entityBase.export(os, createSecurityFilter(false), filter, getUserSecurity().getSession(),
            si, relationName, parentId, exportType, exportHeadersType, exportedColumns, includeSystemColumns,
            format, lineSeparator
        );
        // The audit event fires only after export returns normally. A failed export throws past
        // this line and leaves no EXPORT_ENTITY event.
        fireExportEvent("EXPORT_ENTITY", RdmUtil.asMap(
            "Filter", RdmTableFilter.asFilterInfo(filter),
            "ExportType", exportType
        ));
    }

    /**
     * Returns true, if the "Send to publish" button will not be visible on the table.
     *
     * @return true if moving to publish is omitted
     */
    public boolean omitMoveToPublish() {
        return false;
    }

    /**
     * Returns true, if button for showing children entities should be displayed on the proxy.
     *
     * @return true if children can be shown
     */
    public boolean hasShowChildren() {
        return false;
    }

    public void synchronizeExport(
        RdmStepCommunicationWriter writer,
        String system,
        Date atDate,
        Date incDate,
        boolean ignoreBusinessDates,
        boolean deduplicateIncrement,
        Consumer<RdmTableFilter> filterConsumer,
        SerializerFormat format
    ) throws RdmException {
        checkViewEntityPermission();
        // A fresh filter is created here and the caller's consumer fills it in before the export
        // uses it. The consumer is always called, so it must not be null.
        RdmTableFilter filter = entityBase.createFilter(null);
        filterConsumer.accept(filter);

        entityBase.synchronizeExport(
            writer, createSecurityFilter(false), getUserSecurity().getSession(), system, atDate, incDate,
            ignoreBusinessDates,
            deduplicateIncrement,
            filter,
            format
        );
        // As with export, the event fires only once the synchronize export has returned without an
        // exception.
        fireExportEvent("RDM_SYNCHRONIZE_EXPORT", RdmUtil.asMap(
            "System", system, "Date", atDate, "IncrementDate", incDate
        ));
    }

    /**
     * Returns allowed view modes for proxy.
     * @return allowed view modes
     */
    public abstract RdmRowSelectionInfo.RdmViewMode[] getAllowedModes();

    /**
     * Checks, whether entity has return to edit option.
     * @return true if the option is available
     */
    public boolean hasReturnToEdit() {
        // Both this method and hasAssignToUser follow omitMoveToPublish. Overriding that one
        // method changes all three answers together.
        return !omitMoveToPublish();
    }

    /**
     * Checks, whether entity has assign to user option.
     * @return true if the option is available
     */
    public boolean hasAssignToUser() {
        return !omitMoveToPublish();
    }

    /**
     * Lets this class read the name and owning entity of a column of any type C. The name is used
     * for lookup and, together with the entity name, for the permission check.
     */
    public interface IRdmColumnProxyAccessor<C> {
        String getName(C column);

        String getEntityName(C column);
    }
}
