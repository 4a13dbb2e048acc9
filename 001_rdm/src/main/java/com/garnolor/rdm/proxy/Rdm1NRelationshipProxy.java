/*
 * Combines a 1:N relationship with the parent and child table proxies the current user may see; a
 * null table proxy is treated as "cannot view". Methods that need a table throw
 * RdmSecurityException with a table-cannot-view message when it is null, while the name and flag
 * queries return null or false instead. Parent-side row searches run through parentTable.wrapFind
 * with an anonymous IRdmGetRowsRunner, so the relationship query gets the security filter and user
 * session supplied by the table proxy. Child rows are found by adding a ggid condition to the
 * caller's filter and querying the child table.
 */
package com.garnolor.rdm.proxy;

import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.commons.exceptions.RdmExecException;
import com.garnolor.rdm.commons.exceptions.RdmRuntimeException;
import com.garnolor.rdm.manager.RdmSecurityUserInstance;
import com.garnolor.rdm.manager.data.RdmRow;
import com.garnolor.rdm.manager.data.RdmRowResultSet;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;
import com.garnolor.rdm.manager.data.RdmSecurityException;
import com.garnolor.rdm.manager.data.RdmSecurityFilter;
import com.garnolor.rdm.manager.data.RdmTableFilter;
import com.garnolor.rdm.manager.data.relationships.Rdm1NRelationship;

import java.beans.ConstructorProperties;
import java.util.Arrays;
import java.util.List;

public class Rdm1NRelationshipProxy {

    /**
     * Null when the parent table is not visible; every parent-side method checks this before using
     * it.
     */
    private final RdmTableProxy parentTable;

    /**
     * Null when the child table is not visible, checked the same way as the parent table.
     */
    private final RdmTableProxy childTable;

    private final Rdm1NRelationship relationship;

    private final IRdmServerMessages<RdmMessageTO> serverMessages;

    /**
     * Delegates to the relationship, which adds the condition to the given filter in place.
     */
    public void addAndGgidEqualsFilterCondition(RdmTableFilter tableFilter, Long ggid) {
        relationship.addAndGgidEqualsFilterCondition(tableFilter, ggid);
    }

    /**
     * The security check comes first so that wrapFind is never called on a null table. The runner
     * captures all arguments and reads parentFields only when select runs, so parentFields must be
     * non-null by then; outCount is passed straight through to the relationship query.
     */
    public RdmResultSetProxy findParentRows(final int offset, final int count, final RdmTableFilter filter, final RdmRowSelectionInfo rsi, final long[] outCount, final RdmRowToSaveDataProxy parentFields) throws RdmException {
        checkParentTableSecurity();
        return parentTable.wrapFind(new IRdmGetRowsRunner() {
            @Override
            public RdmRowResultSet select(RdmSecurityFilter securityFilter, RdmSecurityUserInstance user) {
                return relationship.findParentRows(offset, count, filter, rsi, outCount, securityFilter, user.getSession(), parentFields.getStringFields());
            }
        });
    }

    public String getName() {
        return relationship.getName();
    }

    /**
     * Returns false rather than throwing when the parent table is not visible; the entity name is
     * compared with a case-sensitive equals.
     */
    public boolean hasParentTableName(String tableName) {
        if (parentTable == null) {
            return false;
        }
        return parentTable.getEntityName().equals(tableName);
    }

    /**
     * Returns null when the parent table is not visible, so callers cannot tell a hidden table
     * from a missing name.
     */
    public String getParentTableName() {
        if (canViewParentTable()) {
            return parentTable.getEntityName();
        }
        return null;
    }

    public boolean canViewParentTable() {
        return parentTable != null;
    }

    public RdmTableProxy getParentTable() throws RdmSecurityException {
        checkParentTableSecurity();
        return parentTable;
    }

    /**
     * The message uses the relationship's own parent table name because the proxy that would
     * supply it is absent.
     */
    private void checkParentTableSecurity() throws RdmSecurityException {
        if (parentTable == null) {
            throw new RdmSecurityException(serverMessages.tableCannotView(relationship.getParentTableName()));
        }
    }

    public RdmTableFilter createParentFilter() throws RdmSecurityException {
        return getParentTable().createFilter();
    }

    /**
     * Returns null when the child table is hidden. Otherwise it keeps only the names whose column
     * the child table proxy resolves to non-null; for example, names [A, B] where B is not
     * resolved give [A]. The checked RdmException is rethrown as RdmRuntimeException because a
     * stream filter lambda cannot throw checked exceptions.
     */
    public String[] getChildColumnNames() {
        if (childTable == null) {
            return null;
        }
        return Arrays.stream(relationship.getChildColumnNames())
                .filter(c -> {
                    try {
                        return childTable.getColumn(c) != null; }
                    catch (RdmException e) {
                        throw new RdmRuntimeException(e.getI18nMessage());
                    }
                })
                .toArray(String[]::new);
    }

    /**
     * Mirrors getChildColumnNames for the parent side: null when the parent is hidden, otherwise
     * only names the parent proxy resolves.
     */
    public String[] getParentColumnNames() {
        if (parentTable == null) {
            return null;
        }
        return Arrays.stream(relationship.getParentColumnNames())
                .filter(c -> {
                    try {
                        return parentTable.getColumn(c) != null; }
                    catch (RdmException e) {
                        throw new RdmRuntimeException(e.getI18nMessage());
                    }
                })
                .toArray(String[]::new);
    }

    public RdmTableProxy getChildTable() throws RdmSecurityException {
        if (childTable == null) {
            throw new RdmSecurityException(serverMessages.tableCannotView(relationship.getChildTableName()));
        }
        return childTable;
    }

    public String getLabel() {
        return relationship.getLabel();
    }

    /**
     * Requires both visibility and the child table's own create permission.
     */
    public boolean canCreateChild() {
        return childTable != null && childTable.canCreateNew();
    }

    public boolean canViewChildTable() {
        return childTable != null;
    }

    /**
     * getChildTable throws before the filter is touched if the child table is hidden. Otherwise
     * the passed filter is modified in place with the parentId condition and then used for the
     * child table query.
     */
    public List<IRdmRowProxy> findChildRows(RdmRowSelectionInfo mode, RdmTableFilter filter, final Long parentId, int start, int count, long[] outCount) throws RdmException {
        RdmTableProxy table = getChildTable();
        relationship.addAndGgidEqualsFilterCondition(filter, parentId);
        return table.findRows(start, count, filter, mode, outCount, null).getRows();
    }

    public RdmTableFilter createChildFilter() throws RdmSecurityException {
        return getChildTable().createFilter();
    }

    /**
     * Searches parent rows by label through the same wrapFind path as findParentRows. The
     * relationship returns a plain list, so it is wrapped in an RdmRowResultSet to satisfy the
     * runner's return type.
     */
    public RdmResultSetProxy getRowLabeled(final String query, final int limit, final long[] outCount, final RdmTableFilter filter, final RdmRowToSaveDataProxy childFields) throws RdmException {
        checkParentTableSecurity();
        return parentTable.wrapFind(new IRdmGetRowsRunner() {
            @Override
            public RdmRowResultSet select(RdmSecurityFilter securityFilter, RdmSecurityUserInstance user) {
                List<RdmRow> rowsLabeled = relationship.getRowLabeled(securityFilter, user.getSession(), query, limit, outCount, filter, childFields.getStringFields());
                return new RdmRowResultSet(rowsLabeled);
            }
        });
    }

    public IRdmColumnProxy getChildColumn(String childColumnName) throws RdmSecurityException, RdmException {
         return getChildTable().getColumn(childColumnName);
    }

    /**
     * The argument is a child column name that the relationship maps to its parent column name. An
     * unmapped name raises RdmExecException with an internal-error message, and a hidden parent
     * table then raises RdmSecurityException through getParentTable.
     */
    public IRdmColumnProxy getParentColumn(String childColumnName) throws RdmSecurityException, RdmException {
        String parentColumnName = relationship.getParentColumnName(childColumnName);
        if (parentColumnName == null) {
            throw new RdmExecException(serverMessages.applicationInternalError());
        }
        return getParentTable().getColumn(parentColumnName);
    }

    /**
     * Returns the name of the relationship's FkGgid column directly, without any visibility check.
     */
    public String getChildGeneratedFkColumnName() {
        return relationship.getFkGgidColumn().getName();
    }

    /**
     * ConstructorProperties lets bean tooling match constructor arguments by name. parentTable and
     * childTable may be null to mark tables the user cannot view.
     */
    @ConstructorProperties({"parentTable", "childTable", "relationship", "serverMessages"})
    public Rdm1NRelationshipProxy(RdmTableProxy parentTable, RdmTableProxy childTable, Rdm1NRelationship relationship, IRdmServerMessages<RdmMessageTO> serverMessages) {
        this.parentTable = parentTable;
        this.childTable = childTable;
        this.relationship = relationship;
        this.serverMessages = serverMessages;
    }

}
