package com.garnolor.rdm.manager;

import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.commons.exceptions.RdmExecException;
import com.garnolor.rdm.commons.identity.IRdmIdentity;
import com.garnolor.rdm.manager.data.RdmRow;
import com.garnolor.rdm.manager.data.RdmSecurityException;
import com.garnolor.rdm.manager.data.RdmTableFilter;
import com.garnolor.rdm.manager.data.dataSets.IRdmDataSetColumn;
import com.garnolor.rdm.manager.data.workflow.RdmWorkflowState;
import com.garnolor.rdm.manager.persistence.RdmRoleType;
import com.garnolor.rdm.manager.profile.IRdmProfileManager;
import com.garnolor.rdm.manager.tasks.RdmTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Stores information about current principal and checks its permissions.
 */
public class RdmSecurityUserInstance {


    /**
     * Checks go through this identity, never null: either the given one or the fallback built in
     * the constructor.
     */
    private final IRdmIdentity identity;
    private final CaseCapableString username;
    private final RdmSession session;
    /**
     * When true, the write checks skip the security manager's answer, but readOnly still blocks
     * writes.
     */
    private final boolean allRights;
    private final IRdmServerMessages<RdmMessageTO> serverMessages;
    private final UsernameValuesProvider usernameValuesProvider;
    private final IRdmProfileManager profileManager;

    /**
     * Gets whether the user instance is readonly
     */
    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Sets whether the user instance is readonly
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    private boolean readOnly;
    private final RdmSecurityManager securityManager;
    private RdmSecurityUserInstance unsecuredInstance;

    /**
     * Creates instance of user
     *
     * @param identity identity of user
     * @param user     username
     */
    public RdmSecurityUserInstance(IRdmIdentity identity, CaseCapableString user, boolean readOnly, RdmSecurityManager securityManager,
                                   IRdmServerMessages<RdmMessageTO> serverMessages,
                                   UsernameValuesProvider usernameValuesProvider,
                                   IRdmProfileManager profileManager) {
        // Ordinary instances never get all rights; only getUnsecuredInstance passes true.
        this(identity, user, false, readOnly, securityManager, serverMessages, usernameValuesProvider, profileManager);
    }

    public RdmSecurityUserInstance(IRdmIdentity identity, CaseCapableString username, boolean allRights, boolean readOnly, RdmSecurityManager securityManager,
                                   IRdmServerMessages<RdmMessageTO> serverMessages,
                                   UsernameValuesProvider usernameValuesProvider,
                                   IRdmProfileManager profileManager) {
        this.allRights = allRights;
        this.serverMessages = serverMessages;
        this.usernameValuesProvider = usernameValuesProvider;
        this.profileManager = profileManager;
        this.username = username;
        // getProfile reads profileManager and username, so both fields must be set before this
        // line. RdmSession swaps a null profile for one without limits.
        session = new RdmSession(username, getProfile(), securityManager);
        this.readOnly = readOnly;
        this.securityManager = securityManager;
        // The fallback identity grants every role exactly when allRights is set. Its name is the
        // username or, when that is null, one built from an empty string, so getName never returns
        // null.
        this.identity = (identity != null) ? identity : new IRdmIdentity() {

            @Override
            public boolean hasRole(String role) {
                return allRights;
            }

            @Override
            public CaseCapableString getName() {
                if (RdmSecurityUserInstance.this.username == null) {
                    return usernameValuesProvider.createUsername("");
                }
                return RdmSecurityUserInstance.this.username;
            }
        };
    }

    public RdmSecurityManager getSecurityManager() {
        return securityManager;
    }

    /**
     * Thrown before any permission check in the mutators, so a read-only instance reports being
     * read-only even when the user also lacks rights.
     */
    private void checkWritable() throws RdmSecurityException {
        if (readOnly) {
            throw new RdmSecurityException(serverMessages.permissionsInstanceReadOnly());
        }
    }

    /**
     * Creates instance of user
     *
     * @param username Username
     */
    public static RdmSecurityUserInstance createUserInstance(final CaseCapableString username,
                                                             RdmSecurityManager securityManager,
                                                             IRdmServerMessages<RdmMessageTO> serverMessages,
                                                             UsernameValuesProvider usernameValuesProvider,
                                                             IRdmProfileManager profileManager) {
        // Instances built here are never all-rights and take their identity from the security
        // manager.
        return new RdmSecurityUserInstance(securityManager.createIdentity(username), username, false,
                securityManager, serverMessages, usernameValuesProvider, profileManager);
    }

    /**
     * Gets whether current user can work with table inputs
     *
     * @return True if user can work with inputs, false otherwise.
     */
    public boolean canWorkWithInputs() {
        return securityManager.canWorkWithInputs();
    }

    /**
     * Gets whether current user can view given entity.
     *
     * @param entityName Entity
     * @return True if user can view entity, false otherwise.
     */
    public boolean canViewEntity(String entityName){
        // Viewing ignores readOnly: all-rights instances, system users and users the manager
        // allows may all view.
        return allRights || getSecurityManager().isSystemUser(identity) || getSecurityManager().canViewEntity(identity, entityName);
    }

    public boolean canReturnToEditTable(String tName) {
        return isWritable() && canConfirmTable(tName);
    }

    private boolean isWritable() {
        return !readOnly;
    }

    /**
     * Returns whether user can confirm given table
     *
     * @param tableName table name
     * @return True if user can confirm given table, false otherwise.
     */
    public boolean canConfirmTable(String tableName) {
        return canDoWriteAction(getSecurityManager().canConfirmTable(identity, tableName));
    }

    /**
     * readOnly always wins, and allRights replaces only the permission answer. With readOnly=true
     * and allRights=true the result is false; with readOnly=false, allRights=true and can=false it
     * is true.
     */
    private boolean canDoWriteAction(boolean can) {
        return isWritable() && (allRights || can);
    }

    /**
     * Gets whether user can execute given task
     *
     * @param t Task
     * @return True if user can execute task, false otherwise.
     */
    public boolean canExecuteTask(RdmTask t) {
        return canDoWriteAction(getSecurityManager().canExecuteTask(identity, t.getName()));
    }

    /**
     * @param name Table name
     * @return whether current user can edit table {@code name}
     */
    public boolean canEditTable(String name) {
        return canDoWriteAction(getSecurityManager().canEditTable(identity, name));
    }

    /**
     * @param tName Table name
     * @return whether current user can create rows in table {@code tName}
     */
    public boolean canCreateRowTable(String tName) {
        return canDoWriteAction(getSecurityManager().canCreateRowTable(identity,tName));
    }

    /**
     * @param tName Table name
     * @param row Deleted row
     * @return whether current user can delete row in table {@code tName} (considers locks from other users)
     */
    public boolean canDeleteRowTable(String tName, RdmRow row) {
        // The lock check sits inside the value passed to canDoWriteAction, so an all-rights
        // instance may delete even rows another user has locked.
        return canDoWriteAction(getSecurityManager().canDeleteRowTable(identity,tName) && canBeEditedByUser(row));
    }

    /**
     * @param tName Table name
     * @return whether current user can delete rows in table {@code tName}
     */
    public boolean canDeleteRowTable(String tName) {
        return canDoWriteAction(getSecurityManager().canDeleteRowTable(identity,tName));

    }

    /**
     * Returns whether can edit row in given table
     *
     * @param tableName table name
     * @param r         row
     * @return True if has permission, false otherwise.
     */
    public boolean canEditRow(String tableName, final RdmRow r) {
        // As in canDeleteRowTable, allRights makes the whole expression true, lock state included.
        return canDoWriteAction(canEditTable(tableName) && canBeEditedByUser(r));

    }

    /**
     * Returns whether can edit row in a table (row must be unlocked, or locked by current user in EDITED state)
     *
     * @param r Row to modify
     * @return True if can modify row, false otherwise.
     */
    private boolean canBeEditedByUser(RdmRow r) {
        // A row is editable when it has no lock owner, or when this user owns the lock and the row
        // is EDITED. A row this user locked in WAITING_FOR_CONFIRM is not editable.
        return canDoWriteAction(r.getUsername() == null || (r.getUsername().equals(username) && RdmWorkflowState.EDITED.equals(r.getWorkflowState())));
    }

    /**
     * Returns whether can undo row in given table
     *
     * @param tableName Table name
     * @param r         Row to undo
     * @return True if can undo row, false otherwise.
     */
    public boolean canUndoRow(String tableName, final RdmRow r) {
        // Undo needs the lock owned by this user in any workflow state, unlike editing, which also
        // needs EDITED.
        return canDoWriteAction(canEditTable(tableName) && lockedByMe(r));
    }

    private boolean lockedByMe(RdmRow r) {
        // Lock owner is matched with CaseCapableString.equals against this instance's username.
        return r.getUsername() != null && r.getUsername().equals(username);
    }

    /**
     * @return whether current user has permission to confirm entity
     */
    public boolean canConfirm() {
        return canDoWriteAction(getSecurityManager().canConfirm(identity));
    }

    /**
     * @return whether current user has permission to synchronize entity
     */
    public boolean canSynchronize() {
        return canDoWriteAction(getSecurityManager().canSynchronize(identity));
    }

    /**
     * @return whether current user has permission to edit entity
     */
    public boolean canEdit() {
        return canDoWriteAction(getSecurityManager().canEdit(identity));
    }

    public CaseCapableString getUsername() {
        return username;
    }

    /**
     * Gets permissions of current user for column
     *
     * @param tName Table name
     * @param cName Column name
     * @return Column permissions of current user.
     */
    public RdmColumnPermissionsEnum getColumnPermissions(String tName, String cName) {
        // All-rights instances see every column as editable, even when read-only.
        if (allRights) {
            return RdmColumnPermissionsEnum.EDITABLE;
        }
        return getSecurityManager().getColumnPermission(identity, tName, cName);
    }

    /**
     * Returns whether can move row from EDITED to WAITING_FOR_CONFIRM
     *
     * @param name Table name
     * @param row Row to update
     * @return True if write permission, false otherwise.
     */
    public boolean canMoveToConfirm(String name, RdmRow row) {
        // The row must be EDITED and locked by this user; table rights are not checked here.
        return canDoWriteAction(
                RdmWorkflowState.EDITED.equals(row.getWorkflowState()) &&
                        lockedByMe(row));
    }

    /**
     * Returns whether can move row from WAITING_FOR_CONFIRM or STATEMENTS to EDITED
     *
     * @param name Table name
     * @param row Row to update
     * @return True if write permission, false otherwise.
     */
    public boolean canReturnToEdit(String name, RdmRow row) {
        // Moving back needs the row in WAITING_FOR_CONFIRM or STATEMENTS plus confirm rights on
        // the table.
        return canDoWriteAction(
                (RdmWorkflowState.WAITING_FOR_CONFIRM.equals(row.getWorkflowState()) || RdmWorkflowState.STATEMENTS.equals(row.getWorkflowState()))
                        && canReturnToEditTable(name));
    }

    /**
     * Gets all users.
     */
    public Collection<CaseCapableString> getAllUsers() {
        return getSecurityManager().getAllUsers(username);
    }

    /**
     * Gets whether user can edit permissions.
     */
    public boolean canEditPermissions() {
        // Checked by username, not identity, so the fallback identity's roles play no part.
        return isWritable() && getSecurityManager().canEditPermissions(username);
    }


    /**
     * Gets all columns paired with this role.
     *
     * @param roleName Role
     */
    public List<IRdmDataSetColumn> getRoleColumns(String entityName,
                                                  String roleName, RdmRoleType roleType) {
        try {
            return getSecurityManager().getRoleColumns(entityName, roleName, roleType);
        } catch (RdmExecException e) {
            // The checked exception is rethrown unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Assigns given roles to entity.
     *
     * @param roleNames Roles
     */
    public void assignToEntityRoles(String entityName,
                                    Set<String> roleNames,
                                    RdmRoleType roleType) throws RdmSecurityException, RdmExecException {
        // Every permission-changing method runs checkWritable, then checkEditPermission, before
        // calling the manager. Keep that order for the read-only message to take precedence.
        checkWritable();
        checkEditPermission();
        getSecurityManager().assignToEntityRoles(entityName, roleNames, roleType);
    }

    /**
     * Gets all roles.
     */
    public Collection<String> getRoles() {
        return getSecurityManager().getRoles();
    }

    /**
     * Deletes given roles
     *
     * @param names Roles to delete
     */
    public void deleteRoles(Set<String> names) throws RdmException {
        checkWritable();
        checkEditPermission();
        getSecurityManager().deleteRoles(names);
    }

    /**
     * Creates role with given name.
     */
    public void createRole(String name) throws RdmException {
        checkWritable();
        checkEditPermission();
        getSecurityManager().createRole(name);
    }

    /**
     * Gets all assigned roles of given user.
     */
    public Collection<String> getAssignedRoles(CaseCapableString username) {
        try {
            return getSecurityManager().getAssignedRoles(username);
        } catch (RdmSqlException sqlException) {
            // The SQL exception is wrapped unchecked, keeping the signature free of checked
            // exceptions.
            throw new WrappingRuntimeException("Cannot read assigned roles", sqlException);
        }
    }

    /**
     * Gets all unassigned roles of given user.
     */
    public Collection<String> getUnassignedRoles(CaseCapableString un) {
        try {
            return getSecurityManager().getUnassignedRoles(un);
        } catch (RdmSqlException sqlException) {
            throw new WrappingRuntimeException("Cannot read unassigned roles", sqlException);
        }
    }

    /**
     * Gets all assigned users to this role
     */
    public Collection<CaseCapableString> getAssignedUsers(String roleName) {
        return getSecurityManager().getUsers(roleName);
    }

    /**
     * Gets all unassigned users to this role
     */
    public List<CaseCapableString> getUnassignedUsers(String roleName) {
        // All users minus those assigned to the role, as a new mutable list. A null from either
        // call counts as empty. Removal uses CaseCapableString.equals.
        List<CaseCapableString> unassignedUsers = new ArrayList<>();
        Collection<CaseCapableString> allUsers = getSecurityManager().getAllUsers(username);
        if (allUsers != null) {
            unassignedUsers.addAll(allUsers);
        }
        Collection<CaseCapableString> assignedUser = getAssignedUsers(roleName);
        if (assignedUser != null) {
            unassignedUsers.removeAll(assignedUser);
        }
        return unassignedUsers;
    }

    /**
     * Assigns user to given roles
     *
     * @param username Username
     * @param roles    Roles
     */
    public void assignToUserRoles(CaseCapableString username, Set<String> roles) throws RdmException {
        checkWritable();
        checkEditPermission();
        getSecurityManager().assignToUserRoles(username, roles);
    }

    /**
     * Unassigns user from given roles
     *
     * @param username Username
     * @param roles    Roles
     */
    public void unassignFromUserRoles(CaseCapableString username, Set<String> roles) throws RdmException {
        checkWritable();
        checkEditPermission();
        getSecurityManager().unassignFromUserRoles(username, roles);
    }

    /**
     * Assigns users to role.
     */
    public void assignUsersToRole(String roleName, Set<CaseCapableString> usernames) throws RdmException {
        Set<String> roles = Collections.singleton(roleName);
        checkWritable();
        checkEditPermission();
        // One manager call per user. An exception ends the loop, and calls already made for
        // earlier users are not undone here.
        for (CaseCapableString username : usernames) {
            getSecurityManager().assignToUserRoles(username, roles);
        }
    }

    /**
     * Unassigns users from role.
     *
     * @param roleName Role to unassign
     * @param usernames Users to unassign
     */
    public void unassignUsersFromRole(String roleName, Set<CaseCapableString> usernames) throws RdmException {
        checkWritable();
        checkEditPermission();
        Set<String> roles = Collections.singleton(roleName);
        // Same per-user loop as assignUsersToRole; earlier unassignments are not rolled back if a
        // later one throws.
        for (CaseCapableString username : usernames) {
            getSecurityManager().unassignFromUserRoles(username, roles);
        }
    }

    /**
     * Unassigns the roles from given entity.
     *
     * @param entityName entity
     * @param roleNames  roles
     */
    public void unassignFromEntityRoles(String entityName, Set<String> roleNames,
                                        RdmRoleType roleType) throws RdmException {
        checkWritable();
        checkEditPermission();
        getSecurityManager().unassignFromEntityRoles(entityName, roleNames, roleType);
    }

    /**
     * Assigns columns of given entity to the role.
     *
     * @param entityName    entity
     * @param roleName      role
     * @param tableColumns  columns
     * @param rolePermission role type
     */
    public void assignToEntityToRoleColumns(String entityName,
                                            String roleName, Set<String> tableColumns, RdmRoleType rolePermission) throws RdmException {
        checkWritable();
        checkEditPermission();
        getSecurityManager().assignToEntityToRoleColumns(entityName, roleName, tableColumns, rolePermission);
    }

    /**
     * Removes columns {@code columns} from entity permission for role {@code roleName}
     *
     * @param entityName Entity name
     * @param roleName   Role name
     * @param columns    Columns to remove
     */
    public void removeColumnsFromRole(String entityName, String roleName, Set<String> columns, RdmRoleType roleType) throws RdmException {
        checkWritable();
        checkEditPermission();
        getSecurityManager().removeColumnsFromRole(entityName, roleName, columns, roleType);
    }

    /**
     * Sets create rows permissions for the table/role pair
     *
     * @param tableName Table name
     * @param roleName  Role name
     * @param addition  If set true then create rows permissions are granted otherwise disallowed
     */
    public void setCreatePermission(String tableName, String roleName, boolean addition) throws RdmSecurityException, RdmExecException {
        checkWritable();
        checkEditPermission();
        getSecurityManager().setCreatePermission(tableName, roleName, addition);
    }

    /**
     * Sets delete rows permissions for the table/role pair
     *
     * @param tableName Table name
     * @param roleName  Role name
     * @param delete    if set true then delete rows permission granted otherwise disallowed
     */
    public void setDeletePermission(String tableName, String roleName, boolean delete) throws RdmException {
        checkWritable();
        checkEditPermission();
        getSecurityManager().setDeletePermission(tableName, roleName, delete);
    }

    /**
     * Returns permissions of roles for given entity.
     *
     * @param entityName Entity name
     */
    public List<RdmEntityRolesPermissions> getEntityRolesPermissions(String entityName) throws RdmExecException {
        return getSecurityManager().getEntityRolesPermissions(entityName);
    }

    private void checkEditPermission() throws RdmSecurityException {
        if (!getSecurityManager().canEditPermissions(username))
            throw new RdmSecurityException(serverMessages.permissionsCannotEdit());
    }

    /**
     * Import needs edit, create and delete rights on the table together; a read-only instance
     * never imports.
     */
    public boolean canImportTable(String tName) {
        if (readOnly) return false;
        return getSecurityManager().canEditTable(identity, tName) &&
                getSecurityManager().canCreateRowTable(identity, tName) &&
                getSecurityManager().canDeleteRowTable(identity, tName);
    }

    public RdmSession getSession() {
        return session;
    }

    /**
     * Changes and returns the given filter itself, not a copy.
     */
    public RdmTableFilter createLockedUserFilter(RdmTableFilter filter) {
        filter.setLockedUsername(username);
        return filter;
    }

    public Collection<String> getRowRestrictions(String role, boolean allowConditionContainsJoin) {
        return getSecurityManager().getRowRestrictions(username, role, allowConditionContainsJoin);
    }

    public Collection<String> getPublishRowRestrictions(String role) {
        return getSecurityManager().getPublishRowRestrictions(username, role);
    }

    public void setViewRowRestrictions(String role, String viewRole, String condition) throws RdmExecException, RdmSecurityException {
        checkWritable();
        checkEditPermission();
        // Row restrictions also need the manager to allow row permission editing, checked last
        // after the general checks.
        checkRowPermissionEditable();
        getSecurityManager().setViewRowRestrictions(role, viewRole, condition);
    }

    public void setEditRowRestrictions(String role, String editRole, String condition) throws RdmExecException, RdmSecurityException {
        checkWritable();
        checkEditPermission();
        checkRowPermissionEditable();
        getSecurityManager().setEditRowRestrictions(role, editRole, condition);
    }

    public void setPublishRowRestrictions(String role, String publishRole, String condition) throws RdmExecException, RdmSecurityException {
        checkWritable();
        checkEditPermission();
        checkRowPermissionEditable();
        getSecurityManager().setPublishRowRestrictions(role, publishRole, condition);
    }

    private void checkRowPermissionEditable() throws RdmSecurityException {
        if (!securityManager.isRowPermissionEditable()) {
            throw new RdmSecurityException(serverMessages.permissionsCannotEditRowRestrictions());
        }
    }

    public String getViewRoleRestriction(String roleName, String sqlCondition) {
        return getSecurityManager().getViewRoleRestriction(roleName, sqlCondition);
    }

    public String getEditRoleRestriction(String roleName, String sqlCondition) {
        return getSecurityManager().getEditRoleRestriction(roleName, sqlCondition);
    }

    public String getPublishRoleRestriction(String roleName, String sqlCondition) {
        return getSecurityManager().getPublishRoleRestriction(roleName, sqlCondition);
    }

    public Collection<String> getEditUserRestrictions(String entityName) {
        return getSecurityManager().getEditRowRestrictions(username, entityName);
    }

    public Collection<String> getViewUserRestrictions(String entityName) {
        return getSecurityManager().getViewRowRestrictions(username, entityName);
    }

    public String getEmail(CaseCapableString usr) {
        return getSecurityManager().getEmail(usr);
    }

    public boolean isSystemUser(CaseCapableString usr) {
        return getSecurityManager().isSystemUser(usr);
    }

    public boolean isSystemUser() {
        return getSecurityManager().isSystemUser(username);
    }

    public String getSystemEmail(String systemUser) {
        return getSecurityManager().getSystemEmail(systemUser);
    }

    public boolean canEditRoleUsersPermissions() {
        return !readOnly && !getSecurityManager().isUsersRolesReadOnly();
    }

    public Collection<String> getViewableEntities(String tName) {
        return getSecurityManager().getViewableEntities(tName);
    }

    public Collection<String> getConfirmableEntities(String tName) {
        return getSecurityManager().getConfirmableEntities(tName);
    }

    public Collection<RdmGetEntityEditPermission> getEditableEntities(String tName) {
        return getSecurityManager().getEditableEntities(tName);
    }

    public Collection<CaseCapableString> getUsersInEntityHistory(String tName) {
        // A copy of all users, so callers may change the returned list.
        return new ArrayList<>(getAllUsers());
    }

    /**
     * Only system users may import history.
     */
    public boolean canImportHistory() {
        return isSystemUser(username);
    }

    private IRdmProfileManager.IRdmProfile getProfile() {
        // Without a profile manager the profile is null; RdmSession then uses its own profile
        // without limits.
        return profileManager == null ?
                null :
                profileManager.getProfile(username);
    }

    public boolean canEditRoles() {
        return !readOnly && !getSecurityManager().isPermissionsDefinedThroughConfiguration();
    }

    public RdmSecurityUserInstance getUnsecuredInstance() {
        // Created on first call and cached. It has no identity and no username, so it gets the
        // fallback identity with every role, and it is writable.
        if (unsecuredInstance == null) {
            unsecuredInstance = new RdmSecurityUserInstance(null, null, true, false,
                    securityManager, serverMessages, usernameValuesProvider, profileManager);
        }
        return unsecuredInstance;
    }
}
