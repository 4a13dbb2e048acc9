/*
 * Answers permission questions for users and roles over entities, tables, columns and rows, and
 * passes role, user and restriction changes through to a persistence-backed security SPI. The
 * constructor builds the SPI from the configured persistence factory, creates its SQL tables and
 * then reconciles stored permissions with the configured entities. Most checks ask the SPI for the
 * role names tied to an entity, column or action and test whether the identity holds any of them.
 * Configuration lookups (entities, system users, user groups) come from the configuration
 * container, while usernames, messages and transactions come from the startup context's
 * environment. A few writes run inside a transaction opened here and finished according to whether
 * the SPI call completed.
 */
package com.garnolor.rdm.manager;

import com.garnolor.dqc.commons.util.MultiHashMap;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.commons.exceptions.RdmExecException;
import com.garnolor.rdm.commons.identity.IRdmIdentity;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.manager.config.RdmUsersGroupConfig;
import com.garnolor.rdm.manager.data.IRdmEntityBase;
import com.garnolor.rdm.manager.data.dataSets.IRdmDataSetColumn;
import com.garnolor.rdm.manager.data.partitioning.IRdmUserPartitioning;
import com.garnolor.rdm.manager.persistence.IRdmSecurityManagerSpi;
import com.garnolor.rdm.manager.persistence.RdmRoleType;
import com.garnolor.rdm.manager.startup.context.IRdmApplicationStartupContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Thin facade over the security SPI; holds no mutable state of its own, so the role and permission
 * data it reports is whatever the SPI holds.
 */
public class RdmSecurityManager {
	
	private final IRdmConfigurationContainer configurationContainer;
	
	private final IRdmSecurityManagerSpi securityManagerSpi;

	private final IRdmUserPartitioning userPartitioning;
	
	private final IRdmApplicationStartupContext appContext;
	
	/**
	 * The order matters: the SPI must exist before its tables are created, and the tables must
	 * exist before cleanupPermissions merges entities and columns into them. User partitioning is
	 * built last and receives this instance, so at that point every field except userPartitioning
	 * is already set.
	 */
	public RdmSecurityManager(IRdmConfigurationContainer configurationContainer, IRdmApplicationStartupContext appClass) throws RdmException{
		this.configurationContainer = configurationContainer;
		this.securityManagerSpi = configurationContainer.getPersistenceFactory().createSecurityManagerSpi(appClass.getEnvironment().getLockManager());
		this.appContext = appClass;
		securityManagerSpi.createSqlTables(appContext);
		cleanupPermissions();
		userPartitioning = this.configurationContainer.getConfigurationModel().getUserPartitioningConfig().createInstance(this);
	}
	
	/**
	 * True if the identity holds any view, edit or confirm role for the entity, so edit or confirm
	 * rights imply view rights; the checks short-circuit in that order.
	 */
	public boolean canViewEntity(IRdmIdentity identity, String entityName){
		return hasRole(identity, securityManagerSpi.getRoles(entityName, RdmRoleType.V)) || hasRole(identity, securityManagerSpi.getRoles(entityName, RdmRoleType.E)) || hasRole(identity, securityManagerSpi.getRoles(entityName, RdmRoleType.C));
	}
	
	public boolean isSystemUser(IRdmIdentity identity){
		return isSystemUser(identity.getName());
	}
	
	/**
	 * A null role collection from the SPI is treated as no roles, so the answer is false rather
	 * than an exception; an empty collection gives false as well.
	 */
	private static boolean hasRole(IRdmIdentity identity, Collection<String> roles){
		if(roles == null){
			return false;
		}
		for(String r : roles){
			if(identity.hasRole(r)){
				return true;
			}
		}
		return false;
	}
	
	public boolean canConfirmTable(IRdmIdentity identity, String tableName) {
		return hasRole(identity, this.getSecurityManagerSpi().getRoles(tableName, RdmRoleType.C));
	}
	
	public boolean canExecuteTask(IRdmIdentity identity, String processName){
		return true;
	}
	
	public boolean canEditTable(IRdmIdentity identity, String tableName) {
		return hasRole(identity, this.getSecurityManagerSpi().getRoles(tableName, RdmRoleType.E));
	}
	
	/**
	 * Create-row roles come from a separate SPI query, not from getRoles with a role type.
	 */
	public boolean canCreateRowTable(IRdmIdentity identity, String tableName) {
		Collection<String> createRowRoles = getSecurityManagerSpi().getCreateRowRoles(tableName);
		return hasRole(identity, createRowRoles);
	}
	
	public boolean canDeleteRowTable(IRdmIdentity identity, String tableName) {
		Collection<String> deleteRowRoles = getSecurityManagerSpi().getDeleteRowRoles(tableName);
		return hasRole(identity, deleteRowRoles);
	}
	
	/**
	 * Checks against every confirm role across all entities, so holding confirm on any single
	 * entity is enough.
	 */
	public boolean canConfirm(IRdmIdentity identity) {
		return hasRole(identity, this.getSecurityManagerSpi().getAllRoles(RdmRoleType.C));
	}
	
	public boolean canSynchronize(IRdmIdentity identity) {
		return true;
	}
	
	public boolean canEdit(IRdmIdentity identity) {
		return hasRole(identity, this.getSecurityManagerSpi().getAllRoles(RdmRoleType.E));
	}
	
	/**
	 * Edit wins over view: the view lookup only runs when edit is denied. For example, a user
	 * whose roles appear in both the edit and view lists for a column gets EDITABLE; one who
	 * appears only in the view list gets READONLY; one in neither gets NONE.
	 */
	public RdmColumnPermissionsEnum getColumnPermission(IRdmIdentity identity, String tableName, String columnName) {
		boolean canEditColumn = hasRole(identity, getSecurityManagerSpi().getColumnRoles(tableName, columnName, RdmRoleType.E));
		boolean canViewColumn = false;
		if (!canEditColumn) {
			canViewColumn = hasRole(identity, getSecurityManagerSpi().getColumnRoles(tableName, columnName, RdmRoleType.V));
		}
		if (canEditColumn) {
			return RdmColumnPermissionsEnum.EDITABLE;
		} else if (canViewColumn) {
			return RdmColumnPermissionsEnum.READONLY;
		}
			
		return RdmColumnPermissionsEnum.NONE;
	}
	
	/**
	 * A database failure in the lookup is reported as not in the role, so errors deny access
	 * instead of propagating.
	 */
	public boolean isUserInRole(String roleName, CaseCapableString userName){
		try {
			return getSecurityManagerSpi().isUserInRole(roleName, userName);
		}
		catch(RdmSqlException e){
			return false;
		}
	}
	
	/**
	 * Copies into a new set so callers may modify it; a null from the SPI becomes an empty set.
	 */
	public Set<String> getRoles(String entityName, RdmRoleType roleType) {
		return new HashSet<>(Optional.ofNullable(getSecurityManagerSpi().getRoles(entityName, roleType)).orElse(Collections.emptyList()));
	}

	/**
	 * Resolves the stored column names for a role to the entity's column objects. An unknown
	 * entity yields an empty list, but a stored column name the entity no longer has throws,
	 * discarding the columns gathered so far.
	 */
	public List<IRdmDataSetColumn> getRoleColumns(String entityName, String roleName, RdmRoleType roleType) throws RdmExecException {
		IRdmEntityBase<?> entity = configurationContainer.getEntityBase(entityName, false);
		List<IRdmDataSetColumn> columns = new ArrayList<>();
		if (entity == null) {
			return columns;
		}
		for (String columnName: getSecurityManagerSpi().getRoleColumns(entityName, roleName, roleType)) {
			IRdmDataSetColumn column = entity.getColumn(columnName);
			if (column == null) {
				throw new RdmExecException(appContext.getEnvironment().getServerMessages().columnUnknown(columnName));
			}
			columns.add(column);
		}
		return columns;
	}
	
	/**
	 * The SPI write runs in a transaction created here; finish receives true only after the call
	 * returns normally. A checked failure is rethrown unchecked, and any other exception also
	 * leaves commit false.
	 */
	public void assignToEntityRoles(String entityName, Set<String> roleNames, RdmRoleType roleType) {
		IRdmTransaction t = appContext.getEnvironment().getPersistenceLayer().createTransaction();
		boolean commit = false;
		try {
			getSecurityManagerSpi().assignToEntityRoles(entityName, roleNames, roleType, t);
			commit = true;
		}
		catch (RdmExecException e) {
			commit = false;
			throw new WrappingRuntimeException(e);
		}
		finally {
			t.finish(commit);
		}
	}
	
	/**
	 * Starts from all roles and removes those already assigned to the entity for this type.
	 * List.remove drops only the first match, so a role listed twice in getRoles would remain
	 * once.
	 */
	public Collection<String> getUnassignedRoles(String entityName, RdmRoleType roleType) {
		List<String> unassignedRoles = new ArrayList<>(getRoles());
		for (String ur: getRoles(entityName, roleType)) {
			unassignedRoles.remove(ur);
		}
		return unassignedRoles;
	}
	
	public Collection<String> getRoles() {
		return getSecurityManagerSpi().getAllRoles();
	}
	
	public void deleteRoles(Set<String> names) throws RdmExecException {
		getSecurityManagerSpi().deleteRoles(names);
	}
	
	public void createRole(String name) throws RdmExecException {
		getSecurityManagerSpi().createRole(name);
	}
	
	public Collection<String> getAssignedRoles(CaseCapableString userName) {
		return getSecurityManagerSpi().getAssignedRoles(userName);
	}
	
	/**
	 * Unlike the entity variant, removeAll drops every occurrence of each assigned role.
	 */
	public Collection<String> getUnassignedRoles(CaseCapableString userName) {
		Collection<String> assignedRoles = getAssignedRoles(userName);
		Collection<String> roles = new ArrayList<>(getRoles());
		roles.removeAll(assignedRoles);
		return roles;
	}
	
	public void assignToUserRoles(CaseCapableString userName, Set<String> roleNames) throws RdmExecException {
		getSecurityManagerSpi().assignToUserRoles(userName, roleNames);
	}
	
	public void unassignFromUserRoles(CaseCapableString userName, Set<String> roleNames) throws RdmExecException {
		getSecurityManagerSpi().unassignUserFromRoles(userName, roleNames);
	}
	
	public void unassignFromEntityRoles(String entityName, Set<String> roleNames, RdmRoleType roleType) throws RdmExecException {
		getSecurityManagerSpi().unassignFromEntityRoles(entityName, roleNames, roleType);
	}
	
	/**
	 * Maps column name to display label. Here the entity lookup passes true rather than false, and
	 * a missing entity is an error rather than an empty result; a later column with the same name
	 * overwrites an earlier label.
	 */
	public Map<String, String> getAllEntityColumnNames(String entityName) throws RdmExecException {
		Map<String, String> out = new HashMap<>();
		IRdmEntityBase<?> entity = configurationContainer.getEntityBase(entityName, true);
		if (entity == null) {
			throw new RdmExecException(
					appContext.getEnvironment().getServerMessages().entityGetAllEntityColumnNamesUnknown(entityName));
		}
		if (entity.getColumns() != null) {
			for (IRdmDataSetColumn col : entity.getColumns()) {
				out.put(col.getName(), col.getLabel());
			}
		}
		return out;
	}
	
	/**
	 * Same transaction handling as assignToEntityRoles: the column set is written through the SPI
	 * and the transaction is finished with commit set only on normal return.
	 */
	public void assignToEntityToRoleColumns(String entityName, String roleName, Set<String> newColumns, RdmRoleType roleType) {
		IRdmTransaction t = appContext.getEnvironment().getPersistenceLayer().createTransaction();
		boolean commit = false;
		try {
			getSecurityManagerSpi().assignToEntityToRoleColumns(entityName, newColumns, roleName, roleType, t);
			commit = true;
		}
		catch (RdmExecException e) {
			commit = false;
			throw new WrappingRuntimeException(e);
		}
		finally {
			t.finish(commit);
		}
	}
	
	public void removeColumnsFromRole(String entityName, String roleName, Set<String> columnNames, RdmRoleType roleType) throws RdmExecException {
		getSecurityManagerSpi().removeColumnsFromRole(entityName, roleName, columnNames, roleType);
	}
	
	/**
	 * Permission editing is granted solely by membership in the SPI's permissions-privileged user
	 * list, not by roles.
	 */
	public boolean canEditPermissions(CaseCapableString username) {
		return isPermissionsUser(username);
	}

	public void setCreatePermission(String entityName, String roleName, boolean value) throws RdmExecException {
		getSecurityManagerSpi().setCreatePermission(entityName, roleName, value);
	}
	
	public void setDeletePermission(String entityName, String roleName, boolean value) throws RdmExecException {
		getSecurityManagerSpi().setDeletePermission(entityName, roleName, value);
	}
	
	public RdmGetEntityEditPermission getEntityRoleEditPermissions(String entityName, String roleName) {
		return getSecurityManagerSpi().getEntityRoleEditPermissions(entityName, roleName);
	}
	
	public List<RdmEntityRolesPermissions> getEntityRolesPermissions(String entityName) throws RdmExecException {
		return getSecurityManagerSpi().getEntityRolesPermissions(entityName);
	}
	
	public Collection<CaseCapableString> getUsers(String role) {
		return getSecurityManagerSpi().getUsers(role);
	}
	
	/**
	 * Uses the first configured user of the system; returns null when the system has no users or
	 * the list is null.
	 */
	public String getSystemEmail(String system) {
		List<CaseCapableString> systemUsers = configurationContainer.getSystemUsers(system);
		if(null == systemUsers || systemUsers.size() == 0) {
			return null;
		}
		return getEmail(systemUsers.get(0));
	}
	
	/**
	 * Returns the groups the user belongs to, in the order given. A null username yields an empty
	 * collection without reading ugcs.
	 */
	public Collection<RdmUsersGroupConfig> getUsers(CaseCapableString username, Collection<RdmUsersGroupConfig> ugcs){
		Collection<RdmUsersGroupConfig> usernameInUgcs = new ArrayList<>();
		if(null != username){
			for(RdmUsersGroupConfig ugc : ugcs){
				if(userIsIn(username, ugc)){
					usernameInUgcs.add(ugc);
				}
			}
		}
		return usernameInUgcs;
	}
	
	/**
	 * Membership is tested three ways in turn: listed usernames compared against the user's
	 * canonical value as a string, users of each listed role, and users of each listed system; the
	 * first match returns true.
	 */
	private boolean userIsIn(CaseCapableString username, RdmUsersGroupConfig ugc){
		for(String un : ugc.getUsernames()){
			if(username.getCanonicalValue().equals(un)) {
				return true;
			}
		}
		for(String rn : ugc.getRoles()){
			for(CaseCapableString un : getUsers(rn)){
				if(username.equals(un)) {
					return true;
				}
			}	
		}
		for(String system: ugc.getSystems()) {
			for (CaseCapableString un: configurationContainer.getSystemUsers(system)) {
				if (username.equals(un)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Expands a group into its members from listed names, role members and system users. The set
	 * removes duplicates, so a user reached both by name and by role appears once; a null group
	 * gives an empty array.
	 */
	public CaseCapableString[] getUsers(RdmUsersGroupConfig ugc){
		if(null == ugc){
			return new CaseCapableString[0];
		}
		Set<CaseCapableString> users = new HashSet<>();
		for(String un : ugc.getUsernames()){
			users.add(appContext.getEnvironment().getUsernameValuesProvider().createUsername(un));
		}
		for(String rn : ugc.getRoles()){
			users.addAll(getUsers(rn));
		}
		for(String system : ugc.getSystems()){
			users.addAll(configurationContainer.getSystemUsers(system));
		}
		return users.toArray(new CaseCapableString[0]);
	}

	/**
	 * The three boolean flags passed to the SPI select edit, view and publish restrictions
	 * respectively; only the edit flag is set here.
	 */
	public Collection<String> getEditRowRestrictions(CaseCapableString username, String entityName) {
		return getSecurityManagerSpi().getRowRestrictions(username, entityName, true, false, false);
	}
	
	public Collection<String> getViewRowRestrictions(CaseCapableString username, String entityName) {
		return getSecurityManagerSpi().getRowRestrictions(username, entityName, false, true, false);
	}
	
	/**
	 * If any returned restriction is null, the whole result is replaced by an empty list;
	 * otherwise the SPI's collection is returned as is.
	 */
	public Collection<String> getPublishRowRestrictions(CaseCapableString username, String entityName) {
		Collection<String> rowRestrictions = getSecurityManagerSpi().getRowRestrictions(username, entityName, false, false, true);
		for (String r : rowRestrictions) {
			if (r == null) {
				return new ArrayList<>();
			}
		}
		return rowRestrictions;
	}
	
	/**
	 * Always includes edit restrictions, and adds view restrictions unless editOnly is set. The
	 * same null rule as for publish applies: one null entry turns the result into an empty list.
	 */
	public Collection<String> getRowRestrictions(CaseCapableString username, String entityName, boolean editOnly) {
		Collection<String> rowRestrictions = getSecurityManagerSpi().getRowRestrictions(username, entityName, true, !editOnly, false);
		for (String r : rowRestrictions) {
			if (r == null) {
				return new ArrayList<>();
			}
		}
		return rowRestrictions;
	}
	
	public void setViewRowRestrictions(String entityName, String roleName, String sqlCondition) throws RdmExecException {
		getSecurityManagerSpi().setViewRowRestrictions(entityName, roleName, sqlCondition);
	}
	
	public void setEditRowRestrictions(String entityName, String roleName, String sqlCondition) throws RdmExecException {
		getSecurityManagerSpi().setEditRowRestrictions(entityName, roleName, sqlCondition);
	}
	
	public void setPublishRowRestrictions(String entityName, String roleName, String sqlCondition) throws RdmExecException {
		getSecurityManagerSpi().setPublishRowRestrictions(entityName, roleName, sqlCondition);
	}
	
	public String getViewRoleRestriction(String entityName, String roleName) {
		return getSecurityManagerSpi().getViewRoleRestriction(entityName, roleName);
	}
	
	public String getEditRoleRestriction(String entityName, String roleName) {
		return getSecurityManagerSpi().getEditRoleRestriction(entityName, roleName);
	}
	
	public String getPublishRoleRestriction(String entityName, String roleName) {
		return getSecurityManagerSpi().getPublishRoleRestriction(entityName, roleName);
	}
	
	/**
	 * A null username returns null without calling the SPI.
	 */
	public String getEmail(CaseCapableString username){
		if(null == username){
			return null;
		}
		return securityManagerSpi.getUserEmail(username);
	}

	/**
	 * The full user list from the SPI is filtered by the configured partitioning to those visible
	 * to the given user.
	 */
	public Collection<CaseCapableString> getAllUsers(CaseCapableString username) {
		return userPartitioning.visibleUsers(username, securityManagerSpi.listUsersNames());
	}

	/**
	 * Synchronized, as is isPermissionsUser, so the two privileged-user checks never run at the
	 * same time on this instance. A null name is never a system user.
	 */
	public synchronized boolean isSystemUser(CaseCapableString userName){
		if (userName == null) {
			return false;
		}
		return securityManagerSpi.getSystemPrivilegedUsers().contains(userName);
	}
	
	public synchronized boolean isPermissionsUser(CaseCapableString userName) {
		if (userName == null) {
			return false;
		}
		return securityManagerSpi.getPermissionsPrivilegedUsers().contains(userName);
	}
	
	public boolean isUsersRolesReadOnly() {
		return getSecurityManagerSpi().isUsersRolesReadOnly();
	}
	
	/**
	 * The returned identity holds no roles itself: each hasRole call goes through the startup
	 * context's security manager to the SPI, so it reflects current assignments. A null name is
	 * replaced on each getName call by a username created from an empty string.
	 */
	public IRdmIdentity createIdentity(CaseCapableString name) {
		return new IRdmIdentity() {
			
			@Override
			public boolean hasRole(String roleName) {
				return appContext.getSecurityManager().isUserInRole(roleName, getName());
			}
			
			@Override
			public CaseCapableString getName() {
				if (name == null) {
					return appContext.getEnvironment().getUsernameValuesProvider().createUsername("");
				}
				return name;
			}
		};
	}
	
	/**
	 * Reconciles stored permissions with the current configuration: collects every entity name and
	 * its column names, merges the entity list and then each entity's columns into the SPI, then
	 * refreshes role permissions and provisions users and roles. Entities without columns are
	 * still merged, with whatever the map returns for that name.
	 */
	private void cleanupPermissions() throws RdmException {
		List<String> entitiesNames = new ArrayList<>();
		MultiHashMap<String, String> entitiesToColumns = new MultiHashMap<>();
		for (IRdmEntityBase<?> e : configurationContainer.getAllEntities()) {
			entitiesNames.add(e.getName());
			IRdmDataSetColumn[] columns = e.getColumns();
			if (columns != null) {
				for (IRdmDataSetColumn c : columns) {
					entitiesToColumns.put(e.getName(), c.getName());
				}
			}
		}
		getSecurityManagerSpi().mergeEntities(entitiesNames);
		for(String en : entitiesNames) {
			getSecurityManagerSpi().mergeColumns(en, entitiesToColumns.get(en));
		}
		getSecurityManagerSpi().refreshRolesPermissions();
		getSecurityManagerSpi().provisionUsersAndRoles();
	}
	
	/**
	 * Runs the same reconciliation as the constructor before asking the SPI to refresh its own
	 * state.
	 */
	public void refresh() throws RdmException {
		cleanupPermissions();
		getSecurityManagerSpi().refresh();
	}
	
	public Collection<String> getViewableEntities(String roleName){
		return getSecurityManagerSpi().getViewableEntities(roleName);
	}

	public Collection<String> getConfirmableEntities(String roleName) {
		return getSecurityManagerSpi().getConfirmableEntities(roleName);
		
	}

	public Collection<RdmGetEntityEditPermission> getEditableEntities(String roleName) {
		return getSecurityManagerSpi().getEditableEntities(roleName);
		
	}
	
	public IRdmSecurityManagerSpi getSecurityManagerSpi() {
		return securityManagerSpi;
	}
	
	public boolean isPermissionsDefinedThroughConfiguration() {
		return securityManagerSpi.isPermissionsDefinedThroughConfiguration();
	}
	
	/**
	 * Both this and isRowPermissionEditable read configuration flags and do not consult the SPI.
	 */
	public boolean canWorkWithInputs() {
		return configurationContainer.useInputs();
	}
	
	public boolean isRowPermissionEditable() {
		return configurationContainer.isRowPermissionEditable();
	}
}
