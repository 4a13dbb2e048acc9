/*
 * Declares role and permission management: merging entities and columns, assigning roles to
 * entities, columns and users, per-role create, delete and row-restriction settings, and lookups
 * of users and roles. Users are identified by CaseCapableString, while roles, entities, tables and
 * columns are plain Strings. Most mutators declare RdmExecException, but only some take an
 * IRdmTransaction, so the others cannot join a caller's transaction through their signatures.
 */
package com.garnolor.rdm.manager.persistence;

import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.commons.exceptions.RdmExecException;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.manager.RdmEntityRolesPermissions;
import com.garnolor.rdm.manager.RdmGetEntityEditPermission;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface IRdmSecurityManagerSpi
{

	public void createSqlTables(ISimpleServerMessageReporter warns) throws RdmExecException;

	


	public void mergeEntities(Collection<String> entities) throws RdmExecException ;

	public void mergeColumns(String entityName, Collection<String> columnNames) throws RdmExecException ;

	public Collection<String> getRoles(String entity, RdmRoleType type);

	public Collection<String> getViewableEntities(String role);

	public Collection<String> getConfirmableEntities(String role);

	public Collection<RdmGetEntityEditPermission> getEditableEntities(String role);

	public Collection<String> getCreateRowRoles(String name);

	public boolean isUsersRolesReadOnly();

	public Collection<String> getDeleteRowRoles(String tableName);

	public Collection<String> getRoleColumns(String table, String roleName, RdmRoleType type);

	public Collection<String> getColumnRoles(String table, String column,
			RdmRoleType type);

	public Collection<String> getAllRoles(RdmRoleType type);


	/**
	 * It takes a transaction, whereas its counterpart unassignFromEntityRoles does not, so these
	 * signatures alone do not let assignment and unassignment share one caller transaction.
	 */
	public void assignToEntityRoles(String table, Set<String> roles, RdmRoleType type, IRdmTransaction tx) throws RdmExecException;


	/**
	 * Overloads getAllRoles(RdmRoleType); this form takes no RdmRoleType.
	 */
	public Collection<String> getAllRoles();


	public Collection<String> getAssignedRoles(CaseCapableString name);


	public void createRole(String name) throws RdmExecException;


	public void deleteRoles(Set<String> remove) throws RdmExecException;


	public void assignToUserRoles(CaseCapableString name, Set<String> add) throws RdmExecException;


	public void unassignFromEntityRoles(String table, Set<String> roles, RdmRoleType roleType) throws RdmExecException;


	public void assignToEntityToRoleColumns(String table, Set<String> columns, String roleName, RdmRoleType type, IRdmTransaction tx) throws RdmExecException;




	public void removeColumnsFromRole(String table, String roleName, Set<String> positiveColumnSet, RdmRoleType type) throws RdmExecException;




	/**
	 * The role comes first and the user second, the reverse of assignToUserRoles, which takes the
	 * user name first.
	 */
	public boolean isUserInRole(String role, CaseCapableString user);


	public void unassignUserFromRoles(CaseCapableString name, Set<String> remove) throws RdmExecException;


	/**
	 * setCreatePermission and setDeletePermission each take a boolean newState per entity and
	 * role, while the row-restriction setters below take a String newVal.
	 */
	public void setCreatePermission(String entity, String roleName, boolean newState) throws RdmExecException;




	public RdmGetEntityEditPermission getEntityRoleEditPermissions(String entityName,
			String roleName);




	public List<RdmEntityRolesPermissions> getEntityRolesPermissions(String table) throws RdmExecException;




	public void setDeletePermission(String entity, String roleName, boolean newState) throws RdmExecException;



	/**
	 * Each of the three row-restriction setters has a matching getter (getViewRoleRestriction,
	 * getEditRoleRestriction, getPublishRoleRestriction) that takes the same entity and role
	 * arguments and returns a String.
	 */
	public void setViewRowRestrictions(String entity, String roleName,
			String newVal) throws RdmExecException;
	

	public void setEditRowRestrictions(String entity, String roleName,
			String newVal) throws RdmExecException;



	public void setPublishRowRestrictions(String entity, String roleName,
			String newVal) throws RdmExecException;



	/**
	 * Three adjacent booleans select edit, view and publish restrictions in that order. They are
	 * positional, so a swap still compiles.
	 */
	public Collection<String> getRowRestrictions(CaseCapableString user,
			String tableName, boolean editRestrictions, boolean viewRestrictions,
			boolean publishRestrictions);



	public Collection<CaseCapableString> getUsers(String roleName);



	public String getViewRoleRestriction(String entity, String roleName);




	public String getEditRoleRestriction(String entity, String roleName);




	public String getPublishRoleRestriction(String entity, String roleName);




	/**
	 * refresh declares no exception, while refreshRolesPermissions and provisionUsersAndRoles
	 * declare RdmException.
	 */
	public void refresh();




	public void dropRoles(Collection<String> roles, IRdmTransaction tx) throws RdmExecException;




	/**
	 * createTableEntityPermsUpdate, createTableColumnPermsUpdate and createColumnsInsertQuery each
	 * take the transaction and return an IRdmSqlBuilder instead of void.
	 */
	public IRdmSqlBuilder createTableEntityPermsUpdate(IRdmTransaction tx);




	public IRdmSqlBuilder createTableColumnPermsUpdate(IRdmTransaction tx);




	public void deleteEntityColumnsRoles(IRdmTransaction tx, Set<String> remove, String entity) throws RdmExecException;



	




	public IRdmSqlBuilder createColumnsInsertQuery(IRdmTransaction tx);




	public void refreshRolesPermissions() throws RdmException;




	public boolean isPermissionsDefinedThroughConfiguration();


	/**
	 * This method implements provisioning of users and roles (user's primary group).
	 */
	public void provisionUsersAndRoles() throws RdmException;
	
	/**
	 * This method implements retrieval of user's e-mail address. 
	 */
	public String getUserEmail(CaseCapableString username);
	
	/**
	 * This method retrives list of available RDM users.
	 */
	public Collection<CaseCapableString> listUsersNames();
	
	/**
	 * This method retrives list of implicitly permitted users.
	 */
	public Collection<CaseCapableString> getSystemPrivilegedUsers();
	
	/**
	 * This method retrives list of privileged users.
	 */
	public Collection<CaseCapableString> getPermissionsPrivilegedUsers();
	

	
}
