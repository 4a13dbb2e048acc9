/*
 * Stores role-based permissions in four database tables: role names, user-to-role assignments,
 * per-entity role rows typed by RdmRoleType with create and delete flags and an SQL row
 * restriction, and per-column role rows. Each inner table class registers its physical columns and
 * exposes them as template variables, so the SQL strings in the methods can name tables and
 * columns through $name$ placeholders. Write methods either open their own transaction and commit
 * only after every statement has run, or work inside a transaction the caller passes in; reads go
 * straight through the persistence layer. createSqlTables ensures the four tables through the
 * persistence layer, while refreshRolesPermissions and provisionUsersAndRoles rebuild stored rows
 * from the configured role definitions and the user provider.
 */
package com.garnolor.rdm.manager.persistence;

import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.commons.exceptions.RdmExecException;
import com.garnolor.rdm.dblayer.persistence.IRdmAfterTableCreateSqlRunner;
import com.garnolor.rdm.dblayer.persistence.IRdmBatchInsertStmt;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmInsertStmt;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmPreparedExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.RdmSqlUtil;
import com.garnolor.rdm.dblayer.persistence.diff.IRdmTableDiff;
import com.garnolor.rdm.dblayer.persistence.names.IRdmReservedNames;
import com.garnolor.rdm.dblayer.persistence.names.RdmReservedNamesCollection;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition;
import com.garnolor.rdm.dblayer.persistence.physical.RdmPhysicalTable;
import com.garnolor.rdm.manager.RdmEntityRolesPermissions;
import com.garnolor.rdm.manager.RdmGetEntityEditPermission;
import com.garnolor.rdm.manager.UsernameValuesProvider;
import com.garnolor.rdm.manager.config.IRdmUsersProviderConfig;
import com.garnolor.rdm.manager.config.RdmUserConfig;
import com.garnolor.rdm.manager.config.security.IRdmRolesDefinitionsProvider;
import com.garnolor.rdm.manager.config.security.RdmRoleConfig;
import com.garnolor.rdm.manager.config.security.RdmRoleEntityColumnConfig;
import com.garnolor.rdm.manager.config.security.RdmRoleEntityConfig;
import com.garnolor.rdm.manager.data.RdmLockManager;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalTableVariablesProvider;
import com.garnolor.rdm.utils.RdmUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class RdmDefaultSecurityManagerSpi implements IRdmSecurityManagerSpi {

	/**
	 * Physical names of the four tables; getReservedNames registers these same four, so renaming
	 * one here also changes the reserved set.
	 */
	private static final String TABLE_ROLE = "rep_role";
	private static final String TABLE_USER = "rep_role_user";
	private static final String TABLE_ENTITY = "rep_role_entity";
	private static final String TABLE_COLUMN = "rep_role_entity_column";
	/**
	 * Column names shared across tables: role_name appears in all four, and entity_name and
	 * role_type appear in both entity tables, which lets deleteRoles and dropRoles match on one
	 * name in several tables.
	 */
	private static final String COLUMN_ENTITY_NAME = "entity_name";
	private static final String COLUMN_SQL_RESTRICTION = "sql_restriction";
	private static final String COLUMN_COLUMN_NAME = "column_name";
	private static final String COLUMN_ROLE_NAME = "role_name";
	private static final String COLUMN_ROLE_TYPE = "role_type";
	private static final String COLUMN_PERM_CREATE = "perm_create";
	private static final String COLUMN_PERM_DELETE = "perm_delete";
	private static final String COLUMN_USER_NAME = "user_name";

	/**
	 * Batch size given to every batch insert made here, for entity roles, user roles and column
	 * roles.
	 */
	public final static int DEF_BATCH_SIZE = 50;

	/**
	 * Descriptor of rep_role_entity_column, holding one row per role, role type, entity and
	 * column; all four columns are registered with the same two flags.
	 */
	private class RoleEntityColumnTable extends RdmPhysicalTableVariablesProvider {
		private final IRdmTableNaturalColumn roleColumn;

		public IRdmTableNaturalColumn getRoleColumn() {
			return roleColumn;
		}

		public IRdmTableNaturalColumn getEntityColumn() {
			return entityColumn;
		}

		public IRdmTableNaturalColumn getRoleTypeColumn() {
			return roleTypeColumn;
		}

		public IRdmTableNaturalColumn getColumnColumn() {
			return columnColumn;
		}

		private final IRdmTableNaturalColumn entityColumn;
		private final IRdmTableNaturalColumn roleTypeColumn;
		private final IRdmTableNaturalColumn columnColumn;

		RoleEntityColumnTable(IRdmPersistenceLayer persistenceLayer) {
			super(persistenceLayer, TABLE_COLUMN);
			this.entityColumn = getPhysicalTable()
					.registerColumn(COLUMN_ENTITY_NAME, RdmColumnType.STRING, 200,
							true, true);
			this.roleColumn = getPhysicalTable()
					.registerColumn(COLUMN_ROLE_NAME, RdmColumnType.STRING, 200,
							true, true);
			this.roleTypeColumn = getPhysicalTable()
					.registerColumn(COLUMN_ROLE_TYPE, RdmColumnType.STRING, 10, true,
							true);
			this.columnColumn = getPhysicalTable()
					.registerColumn(COLUMN_COLUMN_NAME, RdmColumnType.STRING, 200,
							true, true);
			// Registers name/value pairs for templates built with createSqlBuilder(this), so
			// $roleEntityColumnTable$ resolves to the table and $entityColumn$, $roleTypeColumn$,
			// $columnColumn$ and $roleColumn$ to its columns.
			this.addVariables("roleEntityColumnTable", this, "entityColumn",
					this.entityColumn, "roleTypeColumn", this.roleTypeColumn,
					"columnColumn", this.columnColumn, "roleColumn", this.roleColumn);
		}
	}

	/**
	 * Descriptor of rep_role_entity, holding one row per entity, role and role type, with
	 * perm_create and perm_delete stored as integers (booleanToInt writes 1 or 0) and an optional
	 * sql_restriction text.
	 */
	private class RoleEntityTable extends RdmPhysicalTableVariablesProvider {
		private final IRdmTableNaturalColumn entityColumn;
		private final IRdmTableNaturalColumn sqlRestrictionColumn;

		public IRdmTableNaturalColumn getEntityColumn() {
			return entityColumn;
		}

		public IRdmTableNaturalColumn getSqlRestrictionColumn() {
			return sqlRestrictionColumn;
		}

		public IRdmTableNaturalColumn getRoleColumn() {
			return roleColumn;
		}

		public IRdmTableNaturalColumn getRoleTypeColumn() {
			return roleTypeColumn;
		}

		public IRdmTableNaturalColumn getCreateColumn() {
			return createColumn;
		}

		public IRdmTableNaturalColumn getDeleteColumn() {
			return deleteColumn;
		}

		private final IRdmTableNaturalColumn roleColumn;
		private final IRdmTableNaturalColumn roleTypeColumn;
		private final IRdmTableNaturalColumn createColumn;
		private final IRdmTableNaturalColumn deleteColumn;

		RoleEntityTable(IRdmPersistenceLayer persistenceLayer) {
			super(persistenceLayer, TABLE_ENTITY);
			this.entityColumn = getPhysicalTable()
					.registerColumn(COLUMN_ENTITY_NAME, RdmColumnType.STRING, 200,
							true, true);
			// The restriction column is registered with size 2000 and without the two flags that
			// the key columns pass.
			this.sqlRestrictionColumn = getPhysicalTable()
					.registerColumn(COLUMN_SQL_RESTRICTION, RdmColumnType.STRING, 2000);
			this.roleColumn = getPhysicalTable()
					.registerColumn(COLUMN_ROLE_NAME, RdmColumnType.STRING, 200,
							true, true);
			this.roleTypeColumn = getPhysicalTable()
					.registerColumn(COLUMN_ROLE_TYPE, RdmColumnType.STRING, 10, true,
							true);
			// Permission columns are INTEGER with a null size; every reader in this class treats
			// only the value 1 as granted.
			this.createColumn = getPhysicalTable().registerColumn(COLUMN_PERM_CREATE,
					RdmColumnType.INTEGER, null);
			this.deleteColumn = getPhysicalTable().registerColumn(COLUMN_PERM_DELETE,
					RdmColumnType.INTEGER, null);
			this.addVariables("roleEntityTable", this, "entityColumn",
					this.entityColumn, "sqlRestrictionColumn", this.sqlRestrictionColumn,
					"roleColumn", this.roleColumn, "roleTypeColumn",
					this.roleTypeColumn, "createColumn", this.createColumn,
					"deleteColumn", this.deleteColumn);
		}
	}

	/**
	 * Descriptor of rep_role_user, holding one row per user and role; the user column type comes
	 * from UsernameValuesProvider, so user names are bound and read as CaseCapableString values.
	 */
	private class UserRoleTable extends RdmPhysicalTableVariablesProvider {
		private final IRdmTableNaturalColumn roleColumn;

		public IRdmTableNaturalColumn getRoleColumn() {
			return roleColumn;
		}

		public IRdmTableNaturalColumn getUserColumn() {
			return userColumn;
		}

		private final IRdmTableNaturalColumn userColumn;

		UserRoleTable(IRdmPersistenceLayer persistenceLayer,
				UsernameValuesProvider usernameValuesProvider) {
			super(persistenceLayer, TABLE_USER);
			this.roleColumn = getPhysicalTable()
					.registerColumn(COLUMN_ROLE_NAME, RdmColumnType.STRING, 200,
							true, true);
			// The user column gets size 500, while role and entity names get 200.
			this.userColumn = getPhysicalTable()
					.registerColumn(COLUMN_USER_NAME,
							usernameValuesProvider.createUsernameSqlType(), 500, true,
							true);
			this.addVariables("userRoleTable", this, "roleColumn", this.roleColumn,
					"userColumn", this.userColumn);
		}
	}

	/**
	 * Descriptor of rep_role, the plain list of role names; getEntityRolesPermissions uses it as
	 * the driving table so that roles with no entity rows still appear.
	 */
	private class RoleTable extends RdmPhysicalTableVariablesProvider {
		private final IRdmTableNaturalColumn roleColumn;

		public IRdmTableNaturalColumn getRoleColumn() {
			return roleColumn;
		}

		RoleTable(IRdmPersistenceLayer persistenceLayer) {
			super(persistenceLayer, TABLE_ROLE);
			this.roleColumn = getPhysicalTable()
					.registerColumn(COLUMN_ROLE_NAME, RdmColumnType.STRING, 200,
							true, true);
			this.addVariables("roleColumn", this.roleColumn, "roleTable", this);
		}
	}

	@Override
	public void createSqlTables(ISimpleServerMessageReporter messages) {
		try {
			IRdmTableDiff diff = persistenceLayer.ensureTable(roleTable.getPhysicalTable(), afterTableCreateSqlRunner);
			checkTableResult(roleTable, diff, messages);
			diff = persistenceLayer.ensureTable(userRoleTable.getPhysicalTable(), afterTableCreateSqlRunner);
			checkTableResult(userRoleTable, diff, messages);
			diff = persistenceLayer.ensureTable(roleEntityTable.getPhysicalTable(), afterTableCreateSqlRunner);
			checkTableResult(roleEntityTable, diff, messages);
			diff = persistenceLayer.ensureTable(roleEntityColumnTable.getPhysicalTable(), afterTableCreateSqlRunner);
			checkTableResult(roleEntityColumnTable, diff, messages);
		} catch (SQLException e) {
			throw new RdmSqlException(e);
		}
	}

	/**
	 * Turns a changed diff into an error that names the physical table and asks for it to be
	 * dropped; nothing in this class alters an existing table.
	 */
	private void checkTableResult(RdmPhysicalTable tableName,
			IRdmTableDiff diff, ISimpleServerMessageReporter storage) {
		if (diff.changed()) {
			storage.error("Table '" + tableName.getPhysicalTable().getName()
					+ "' has changed, please drop it and restart application");
		}
	}

	/**
	 * Table descriptors built once in the constructor; all SQL in this class is generated against
	 * them.
	 */
	private final RoleEntityColumnTable roleEntityColumnTable;
	private final RoleEntityTable roleEntityTable;
	private final UserRoleTable userRoleTable;
	private final RoleTable roleTable;
	private final IRdmPersistenceLayer persistenceLayer;
	private final IRdmAfterTableCreateSqlRunner afterTableCreateSqlRunner;
	private final IRdmUsersProviderConfig usersProvider;
	private final IRdmServerMessages<RdmMessageTO> messages;
	private final UsernameValuesProvider usernameValuesProvider;

	/**
	 * May be null; null makes refreshRolesPermissions return at once and
	 * isPermissionsDefinedThroughConfiguration return false.
	 */
	private IRdmRolesDefinitionsProvider rolesDefinitionsProvider;
	/**
	 * Local lock manager created from the shared RdmLockManager for this instance; only
	 * refreshRolesPermissions runs under it.
	 */
	private final RdmLockManager.RdmLocalLockManager<RdmDefaultSecurityManagerSpi> lockManager;

	/**
	 * Builds the four table descriptors from the persistence layer; the user-role descriptor calls
	 * usernameValuesProvider for its column type, so that provider must be non-null when the
	 * object is constructed.
	 */
	public RdmDefaultSecurityManagerSpi(IRdmPersistenceLayer persistenceLayer,
			IRdmAfterTableCreateSqlRunner afterTableCreateSqlRunner,
			IRdmUsersProviderConfig usersProvider,
			IRdmRolesDefinitionsProvider rolesDefinitionsProvider,
			IRdmServerMessages<RdmMessageTO> messages, UsernameValuesProvider usernameValuesProvider,
			RdmLockManager lockManager) {
		super();
		this.persistenceLayer = persistenceLayer;
		this.afterTableCreateSqlRunner = afterTableCreateSqlRunner;
		this.usersProvider = usersProvider;
		this.rolesDefinitionsProvider = rolesDefinitionsProvider;

		this.roleEntityColumnTable = new RoleEntityColumnTable(persistenceLayer);
		this.roleEntityTable = new RoleEntityTable(persistenceLayer);
		this.userRoleTable = new UserRoleTable(persistenceLayer, usernameValuesProvider);
		this.usernameValuesProvider = usernameValuesProvider;
		this.roleTable = new RoleTable(persistenceLayer);
		this.messages = messages;
		this.lockManager = lockManager.createLocalManager(this);
	}

	@Override
	public void mergeEntities(Collection<String> names) {
		IRdmTransaction t = persistenceLayer.createTransaction();
		boolean commit = false;
		try {
			IRdmSqlBuilder b = t.createSqlBuilder(roleEntityColumnTable).at(
					"delete from $roleEntityColumnTable$");

			if (names.size() > 0) {
				b.at(" where $entityColumn$  not in ( "
						+ RdmSqlUtil.createSqlPlaceHoldersList(names.size()) + ")");
			}
			IRdmExecute execStmt = t.createExecute(b);
			int i = 1;
			for (String en : names) {
				execStmt.setValue(i, en, roleEntityColumnTable.getEntityColumn()
						.getType());
				i++;
			}
			execStmt.execute();
			// Same filter applied to the entity table, after the column rows are gone.
			b = t.createSqlBuilder(roleEntityTable).at("delete from $roleEntityTable$ ");
			if (names.size() > 0) {
				b.at(" where $entityColumn$  not in ( "
						+ RdmSqlUtil.createSqlPlaceHoldersList(names.size()) + ")");
			}
			execStmt = t.createExecute(b);
			i = 1;
			for (String en : names) {
				execStmt.setValue(i, en, roleEntityTable.getEntityColumn().getType());
				i++;
			}
			execStmt.execute();
			commit = true;
		} finally {
			// commit stays false when any statement throws, so finish is told not to commit.
			t.finish(commit);
		}

	}

	/**
	 * Template variable source built from alternating name/value arguments through RdmUtil.asMap;
	 * it supplies values that no table provider offers, such as the columnNames collection in
	 * mergeColumns.
	 */
	private static class RdmDefaultTemplateVariablesProvider implements
			IRdmSqlBuilder.IRdmSqlTemplateVariablesProvider {

		private final Map<String, Object> vn2vs;

		RdmDefaultTemplateVariablesProvider(Object... variableNameVariablePairs) {
			this.vn2vs = RdmUtil.asMap(variableNameVariablePairs);
		}

		@Override
		public Collection<String> variableNames() {
			return this.vn2vs.keySet();
		}

		@Override
		public Object getValue(String variable) {
			return this.vn2vs.get(variable);
		}
	};

	@Override
	public void mergeColumns(String entityName, Collection<String> columnNames) {
		boolean commit = false;
		IRdmTransaction t = persistenceLayer.createTransaction();
		try {
			RdmDefaultTemplateVariablesProvider vp = new RdmDefaultTemplateVariablesProvider(
					"roleEntityColumnTable", roleEntityColumnTable, "entityColumn",
					roleEntityColumnTable.getEntityColumn(), "columnColumn",
					roleEntityColumnTable.getColumnColumn(), "columnNames", columnNames);
			IRdmExecute execStmt = t.createExecute(t
					.createSqlBuilder(vp)
					.at("delete from $roleEntityColumnTable$ where $entityColumn$ = ? and ")
					.at(" $columnColumn$ not in ($columnNames:{cn|?};separator=\",\"$)"));
			int i = 1;
			// Post-increment binds the entity name at 1 and leaves i at 2, the first position of
			// the column list.
			execStmt.setValue(i++, entityName, roleEntityColumnTable.getColumnColumn()
					.getType());
			for (String cn : columnNames) {
				execStmt.setValue(i, cn, roleEntityColumnTable.getColumnColumn()
						.getType());
				i++;
			}
			execStmt.execute();
			commit = true;
		} finally {
			t.finish(commit);
		}

	}

	@Override
	public Collection<String> getRoles(String name, RdmRoleType type) {
		return getRoles(name, type, false, false);
	}

	@Override
	public Collection<String> getAllRoles(RdmRoleType type) {
		// A null name drops the entity condition, so roles of that type on any entity are
		// returned.
		return getRoles(null, type, false, false);
	}

	/**
	 * Builds an AND filter from the role type, then the entity name when name is non-null,
	 * perm_create > 0 when canCreate and perm_delete > 0 when canDelete. Results go into a
	 * HashSet, so order is not kept and a role found on several entities appears once. Example:
	 * getCreateRowRoles("Cust") keeps E rows for Cust whose perm_create is above zero.
	 */
	private Collection<String> getRoles(String name, RdmRoleType type,
			boolean canCreate, boolean canDelete) {
		IRdmSqlBuilder b = persistenceLayer.createSqlBuilder(roleEntityTable);
		IRdmSelect select = persistenceLayer .createSelect(
				b.at("select distinct $roleColumn$ as $roleColumn$ from $roleEntityTable$"),
				new IRdmTableNaturalColumn[] {roleEntityTable.getRoleColumn() }, null);
		RdmFilterDefinition filter = select.createDirectSqlFilter();
		RdmFilterDefinition.IRdmMultiOperator cond = filter.createMultiOperator("and");
		cond.addExpression(filter.createBinaryOperator("=",
				filter.createColumnExpression(roleEntityTable.getRoleTypeColumn()),
				filter.createLiteralExpression(type.toString(), roleEntityTable
						.getRoleTypeColumn().getType())));
		if (name != null) {
			cond.addExpression(filter.createBinaryOperator("=",
					filter.createColumnExpression(roleEntityTable.getEntityColumn()),
					filter.createLiteralExpression(name, roleEntityTable.getEntityColumn()
							.getType())));
		}
		if (canCreate) {
			cond.addExpression(filter.createBinaryOperator(">", filter
					.createColumnExpression(roleEntityTable.getCreateColumn()), filter
					.createLiteralExpression(0,
							roleEntityTable.getCreateColumn().getType())));
		}
		if (canDelete) {
			cond.addExpression(filter.createBinaryOperator(">", filter
					.createColumnExpression(roleEntityTable.getDeleteColumn()), filter
					.createLiteralExpression(0,
							roleEntityTable.getDeleteColumn().getType())));
		}
		filter.setRootExpression(cond);
		Set<String> roles = new HashSet<>();
		for (IRdmRow r : select.select()) {
			roles.add(r.getString(roleEntityTable.getRoleColumn()));
		}
		return roles;
	}

	public Collection<String> getConfirmRoles(String name) {
		return getRoles(name, RdmRoleType.C);
	}

	@Override
	public Collection<String> getCreateRowRoles(String name) {
		return getRoles(name, RdmRoleType.E, true, false);
	}

	@Override
	public Collection<String> getDeleteRowRoles(String name) {
		return getRoles(name, RdmRoleType.E, false, true);
	}

	@Override
	public List<String> getColumnRoles(String tableName, String columnName,
			RdmRoleType roleType) {
		IRdmTableNaturalColumn roleColumn = roleEntityColumnTable.getRoleColumn();
		IRdmTableNaturalColumn entityColumn = roleEntityColumnTable.getEntityColumn();
		IRdmTableNaturalColumn columnColumn = roleEntityColumnTable.getColumnColumn();
		IRdmTableNaturalColumn roleTypeColumn = roleEntityColumnTable
				.getRoleTypeColumn();
		IRdmSelect selStmt = persistenceLayer .createSelect(
				persistenceLayer .createSqlBuilder(roleEntityColumnTable).at(
						"select distinct $roleColumn$  as $roleColumn$ from $roleEntityColumnTable$"),
				new IRdmTableNaturalColumn[] {roleColumn }, null);
		List<String> roles = new ArrayList<>();
		RdmFilterDefinition filter = selStmt.createDirectSqlFilter();
		RdmFilterDefinition.IRdmMultiOperator cond = filter.createMultiOperator("and");
		cond.addExpression(filter.createBinaryOperator("=",
				filter.createColumnExpression(entityColumn),
				filter.createLiteralExpression(tableName, entityColumn.getType())));
		cond.addExpression(filter.createBinaryOperator("=",
				filter.createColumnExpression(columnColumn),
				filter.createLiteralExpression(columnName, columnColumn.getType())));
		cond.addExpression(filter.createBinaryOperator("=",
				filter.createColumnExpression(roleTypeColumn),
				filter.createLiteralExpression(roleType.toString(),
						roleTypeColumn.getType())));
		filter.setRootExpression(cond);
		for (IRdmRow r : selStmt.select()) {
			roles.add(r.getString(roleColumn));
		}
		return roles;
	}

	@Override
	public List<String> getRoleColumns(String tableName, String roleName,
			RdmRoleType roleType) {
		IRdmTableNaturalColumn roleColumn = roleEntityColumnTable.getRoleColumn();
		IRdmTableNaturalColumn entityColumn = roleEntityColumnTable.getEntityColumn();
		IRdmTableNaturalColumn columnColumn = roleEntityColumnTable.getColumnColumn();
		IRdmTableNaturalColumn roleTypeColumn = roleEntityColumnTable
				.getRoleTypeColumn();
		IRdmSelect selStmt = persistenceLayer .createSelect(
				persistenceLayer .createSqlBuilder(roleEntityColumnTable).at(
						"select * from $roleEntityColumnTable$"),
				new IRdmTableNaturalColumn[] {columnColumn }, null);
		List<String> roles = new ArrayList<>();
		RdmFilterDefinition filter = selStmt.createFilter();
		RdmFilterDefinition.IRdmMultiOperator cond = filter.createMultiOperator("and");
		cond.addExpression(filter.createBinaryOperator("=",
				filter.createColumnExpression(entityColumn),
				filter.createLiteralExpression(tableName, entityColumn.getType())));
		cond.addExpression(filter.createBinaryOperator("=",
				filter.createColumnExpression(roleColumn),
				filter.createLiteralExpression(roleName, roleColumn.getType())));
		cond.addExpression(filter.createBinaryOperator("=",
				filter.createColumnExpression(roleTypeColumn),
				filter.createLiteralExpression(roleType.toString(),
						roleTypeColumn.getType())));
		filter.setRootExpression(cond);
		for (IRdmRow r : selStmt.select()) {
			roles.add(r.getString(columnColumn));
		}
		return roles;
	}

	@Override
	public void assignToEntityRoles(String entityName, Set<String> roleNames,
			RdmRoleType roleType, IRdmTransaction t) throws RdmExecException {
		ensureEntityRole(t, entityName, roleNames, roleType);
	}

	/**
	 * Reads, inside t, the roles that already hold roleType on the entity, so ensureEntityRole
	 * also sees rows written earlier in the same transaction.
	 */
	private Set<String> readEntityRoles(String entityName, RdmRoleType roleType,
			IRdmTransaction t) {

		IRdmTableNaturalColumn roleColumn = roleEntityTable.getRoleColumn();
		IRdmTableNaturalColumn roleTypeColumn = roleEntityTable.getRoleTypeColumn();
		IRdmTableNaturalColumn entityColumn = roleEntityTable.getEntityColumn();

		IRdmSelect select = t.createSelect(persistenceLayer .createSqlBuilder(
				roleEntityTable).at("select * from $roleEntityTable$"),
				new IRdmTableNaturalColumn[] {roleColumn }, null);

		RdmFilterDefinition filter = select.createFilter();
		RdmFilterDefinition.IRdmMultiOperator andOp = filter.createMultiOperator("and");
		andOp.addExpression(filter.createBinaryOperator("=",
				filter.createColumnExpression(roleTypeColumn),
				filter.createLiteralExpression(roleType.toString(),
						roleTypeColumn.getType())));
		andOp.addExpression(filter.createBinaryOperator("=",
				filter.createColumnExpression(entityColumn),
				filter.createLiteralExpression(entityName, entityColumn.getType())));
		filter.setRootExpression(andOp);
		Set<String> roles = new HashSet<>();
		for (IRdmRow row : select.select()) {
			roles.add(row.getString(roleColumn));
		}
		return roles;
	}

	/**
	 * Inserts an entity row only for roles in roleNames that lack one of this type, so repeating
	 * the call with the same roles adds nothing. New rows carry only role, type and entity;
	 * permissions and the restriction are set by later updates. Example: existing {R1} and
	 * roleNames {R1, R2} insert one row, for R2.
	 */
	private void ensureEntityRole(IRdmTransaction t, String entityName,
			Set<String> roleNames, RdmRoleType roleType) {
		IRdmTableNaturalColumn roleColumn = roleEntityTable.getRoleColumn();
		IRdmTableNaturalColumn roleTypeColumn = roleEntityTable.getRoleTypeColumn();
		IRdmTableNaturalColumn entityColumn = roleEntityTable.getEntityColumn();
		Set<String> existing = readEntityRoles(entityName, roleType, t);
		IRdmBatchInsertStmt insStmt = t.createInsert(
				roleEntityTable.getPhysicalTable(), new IRdmTableNaturalColumn[] {
						roleColumn, roleTypeColumn, entityColumn }, DEF_BATCH_SIZE);
		try {
			for (String rn : roleNames) {
				if (existing.contains(rn)) {
					continue;
				}
				Map<IRdmTableNaturalColumn, Object> col2values = new HashMap<>();
				col2values.put(roleColumn, rn);
				col2values.put(roleTypeColumn, roleType.toString());
				col2values.put(entityColumn, entityName);
				insStmt.insert(col2values);
			}
		} finally {
			// close runs on every path, including when an insert throws.
			insStmt.close();
		}

	}

	@Override
	public Collection<String> getAllRoles() {
		IRdmTableNaturalColumn roleColumn = roleTable.getRoleColumn();
		IRdmSelect selStmt = persistenceLayer .createSelect(
				persistenceLayer .createSqlBuilder(roleTable).at(
						"select $roleColumn$ from $roleTable$"),
				new IRdmTableNaturalColumn[] {roleColumn }, null);
		List<String> roles = new ArrayList<>();
		for (IRdmRow r : selStmt.select()) {
			roles.add(r.getString(roleColumn));
		}
		return roles;
	}

	@Override
	public Collection<String> getAssignedRoles(CaseCapableString userName) {
		IRdmTableNaturalColumn roleColumn = userRoleTable.getRoleColumn();
		IRdmTableNaturalColumn userColumn = userRoleTable.getUserColumn();
		IRdmSelect selStmt = persistenceLayer .createSelect(
				persistenceLayer .createSqlBuilder(userRoleTable).at(
						"select * from $userRoleTable$"),
				new IRdmTableNaturalColumn[] {roleColumn }, null);
		RdmFilterDefinition filter = selStmt.createFilter();

		RdmFilterDefinition.IRdmFilterExpression cond = filter.createBinaryOperator("=",
				filter.createColumnExpression(userColumn),
				filter.createLiteralExpression(userName, userColumn.getType()));
		filter.setRootExpression(cond);
		List<String> roles = new ArrayList<>();
		for (IRdmRow r : selStmt.select()) {
			roles.add(r.getString(roleColumn));
		}
		return roles;
	}

	@Override
	public void createRole(String name) throws RdmExecException {
		boolean commit = false;
		IRdmTransaction tran = persistenceLayer.createTransaction();
		try {
			createRole(tran, name);
			commit = true;
		} finally {
			tran.finish(commit);
		}
	}

	/**
	 * Deletes any row with this name and then inserts it again, so the call can be repeated and
	 * never leaves two rows for one name; provisionUsersAndRoles relies on this when several users
	 * list the same role.
	 */
	private void createRole(IRdmTransaction tran, String name) {
		IRdmTableNaturalColumn roleColumn = roleTable.getRoleColumn();
		IRdmSqlBuilder b = tran.createSqlBuilder(roleTable);
		IRdmExecute delete = tran.createExecute(b
				.at("delete from $roleTable$  where $roleColumn$ = ? "));
		delete.setValue(1, name, roleColumn.getType());
		delete.execute();
		IRdmInsertStmt ins = tran.createInsert(roleTable.getPhysicalTable(),
				new IRdmTableNaturalColumn[] {roleColumn });
		Map<IRdmTableNaturalColumn, Object> values = new HashMap<>();
		values.put(roleColumn, name);
		ins.insert(values);
	}

	@Override
	public void deleteRoles(Set<String> names) {
		boolean commit = false;
		IRdmTransaction t = persistenceLayer.createTransaction();
		try {
			for (String n : names) {
				IRdmSqlBuilder b = t.createSqlBuilder(roleEntityColumnTable);
				IRdmExecute execStmt = t.createExecute(b
						.at("delete from $roleEntityColumnTable$ where $roleColumn$ = ?"));
				execStmt.setValue(1, n, roleEntityColumnTable.getRoleColumn().getType());
				execStmt.execute();

				b = t.createSqlBuilder(roleEntityTable);
				execStmt = t.createExecute(b
						.at("delete from $roleEntityTable$ where $roleColumn$ = ?"));
				execStmt.setValue(1, n, roleEntityTable.getRoleColumn().getType());
				execStmt.execute();

				b = t.createSqlBuilder(userRoleTable);
				execStmt = t.createExecute(b
						.at("delete from $userRoleTable$ where $roleColumn$ = ?"));
				execStmt.setValue(1, n, userRoleTable.getRoleColumn().getType());
				execStmt.execute();

				b = t.createSqlBuilder(roleTable);
				execStmt = t.createExecute(b
						.at("delete from $roleTable$ where $roleColumn$ = ?"));
				execStmt.setValue(1, n, roleTable.getRoleColumn().getType());
				execStmt.execute();
			}
			commit = true;
		} finally {
			t.finish(commit);
		}
	}

	@Override
	public void assignToUserRoles(CaseCapableString userName, Set<String> roleNames)
			throws RdmExecException {
		if (isUsersRolesReadOnly()) {
			throw new RdmExecException(
					messages.permissionsCannotEditRolesAssignment());
		}
		boolean commit = false;
		IRdmTransaction t = persistenceLayer.createTransaction();
		try {
			assignToUserRoles(t, userName, roleNames);
			commit = true;
		} finally {
			t.finish(commit);
		}
	}

	/**
	 * Current role names for one user, read inside t so the caller sees its own uncommitted
	 * changes.
	 */
	private Set<String> readUserRoles(CaseCapableString username, IRdmTransaction t) {
		IRdmTableNaturalColumn userColumn = userRoleTable.getUserColumn();
		IRdmTableNaturalColumn roleColumn = userRoleTable.getRoleColumn();
		IRdmSelect select = t.createSelect(persistenceLayer .createSqlBuilder(
				userRoleTable).at("select * from $userRoleTable$"),
				new IRdmTableNaturalColumn[] { userColumn, roleColumn }, null);

		// build filter
		RdmFilterDefinition def = select.createFilter();
		def.setRootExpression(def.createBinaryOperator("=",
				def.createColumnExpression(userColumn),
				def.createLiteralExpression(username, userColumn.getType())));

		// read assignments
		Set<String> existingRoles = new HashSet<>();
		for (IRdmRow row : select.select()) {
			existingRoles.add(row.getString(roleColumn));
		}

		return existingRoles;
	}

	/**
	 * Inserts user-role pairs only for roles not already assigned, in batches of DEF_BATCH_SIZE.
	 * Example: assigned {A} and requested {A, B} insert just (user, B).
	 */
	private void assignToUserRoles(IRdmTransaction t, CaseCapableString userName,
			Set<String> roleNames) {
		Set<String> existing = readUserRoles(userName, t);
		IRdmTableNaturalColumn userColumn = userRoleTable.getUserColumn();
		IRdmTableNaturalColumn roleColumn = userRoleTable.getRoleColumn();
		IRdmBatchInsertStmt insStmt = t.createInsert(userRoleTable.getPhysicalTable(),
				new IRdmTableNaturalColumn[] { userColumn, roleColumn }, DEF_BATCH_SIZE);
		try {
			for (String rn : roleNames) {
				if (existing.contains(rn)) { // skip duplicate
					continue;
				}
				Map<IRdmTableNaturalColumn, Object> col2values = new HashMap<>();
				col2values.put(userColumn, userName);
				col2values.put(roleColumn, rn);
				insStmt.insert(col2values);
			}
		} finally {
			insStmt.close();
		}
	}

	@Override
	public void unassignFromEntityRoles(String entityName, Set<String> roleNames,
			RdmRoleType roleType) throws RdmExecException {

		boolean commit = false;
		IRdmTableNaturalColumn roleColumn = roleEntityTable.getRoleColumn();
		IRdmTableNaturalColumn roleTypeColumn = roleEntityTable.getRoleTypeColumn();

		IRdmTableNaturalColumn entityColumn = roleEntityTable.getEntityColumn();
		IRdmTransaction t = persistenceLayer.createTransaction();
		try {
			for (String rn : roleNames) {
				removeColumnsFromRole(t, entityName, rn, roleType);
				IRdmSqlBuilder b = t.createSqlBuilder(roleEntityTable);
				IRdmExecute execStmt = t.createExecute(b
						.at("delete from $roleEntityTable$ where $entityColumn$ = ? and $roleColumn$ = ? and $roleTypeColumn$ = ?"));
				execStmt.setValue(1, entityName, entityColumn.getType());
				execStmt.setValue(2, rn, roleColumn.getType());
				execStmt.setValue(3, roleType.toString(), roleTypeColumn.getType());
				execStmt.execute();

			}
			commit = true;
		} finally {
			t.finish(commit);
		}
	}

	/**
	 * Deletes every column row of one role, type and entity; the public overload with a set of
	 * column names deletes only those columns.
	 */
	private void removeColumnsFromRole(IRdmTransaction t, String entityName,
			String roleName, RdmRoleType roleType) {
		IRdmTableNaturalColumn roleColumn = roleEntityColumnTable.getRoleColumn();
		IRdmTableNaturalColumn entityColumn = roleEntityColumnTable.getEntityColumn();
		IRdmTableNaturalColumn roleTypeColumn = roleEntityColumnTable
				.getRoleTypeColumn();
		IRdmSqlBuilder b = t.createSqlBuilder(roleEntityColumnTable);
		IRdmExecute execStmt = t.createExecute(b
				.at("delete from $roleEntityColumnTable$ where $entityColumn$ = ? and $roleTypeColumn$ = ? and $roleColumn$ = ? "));
		execStmt.setValue(1, entityName, entityColumn.getType());
		execStmt.setValue(2, roleType.toString(), roleTypeColumn.getType());
		execStmt.setValue(3, roleName, roleColumn.getType());
		execStmt.execute();
	}

	/**
	 * Column names already granted to the role with this type on the entity, read inside t;
	 * assignToEntityToRoleColumns uses them to skip existing pairs.
	 */
	private Set<String> readUserEntityModeColumns(String entityName, String roleName,
			RdmRoleType type, IRdmTransaction t) {
		IRdmTableNaturalColumn roleColumn = roleEntityColumnTable.getRoleColumn();
		IRdmTableNaturalColumn entityColumn = roleEntityColumnTable.getEntityColumn();
		IRdmTableNaturalColumn columnColumn = roleEntityColumnTable.getColumnColumn();
		IRdmTableNaturalColumn roleTypeColumn = roleEntityColumnTable
				.getRoleTypeColumn();
		IRdmSqlBuilder b = t.createSqlBuilder(roleEntityColumnTable);
		IRdmSelect select = t.createSelect(b.at("select * from $roleEntityColumnTable$"),
				new IRdmTableNaturalColumn[] { roleColumn, entityColumn, columnColumn,
						roleTypeColumn }, null);
		RdmFilterDefinition f = select.createFilter();
		RdmFilterDefinition.IRdmMultiOperator mo = f.createMultiOperator("and");
		mo.addExpression(f.createBinaryOperator("=",
				f.createColumnExpression(entityColumn),
				f.createLiteralExpression(entityName, entityColumn.getType())));
		mo.addExpression(f.createBinaryOperator("=",
				f.createColumnExpression(roleColumn),
				f.createLiteralExpression(roleName, roleColumn.getType())));
		mo.addExpression(f.createBinaryOperator("=",
				f.createColumnExpression(roleTypeColumn),
				f.createLiteralExpression(type.toString(), roleTypeColumn.getType())));
		f.setRootExpression(mo);
		Set<String> out = new HashSet<>();
		for (IRdmRow row : select.select()) {
			out.add(row.getString(columnColumn));
		}
		return out;
	}

	@Override
	public void assignToEntityToRoleColumns(String entityName, Set<String> columns,
			String roleName, RdmRoleType roleType, IRdmTransaction t)
			throws RdmExecException {
		IRdmTableNaturalColumn roleColumn = roleEntityColumnTable.getRoleColumn();
		IRdmTableNaturalColumn entityColumn = roleEntityColumnTable.getEntityColumn();
		IRdmTableNaturalColumn columnColumn = roleEntityColumnTable.getColumnColumn();
		IRdmTableNaturalColumn roleTypeColumn = roleEntityColumnTable
				.getRoleTypeColumn();

		Set<String> existing = readUserEntityModeColumns(entityName, roleName, roleType,
				t);

		IRdmBatchInsertStmt insStmt = t
				.createInsert(roleEntityColumnTable.getPhysicalTable(),
						new IRdmTableNaturalColumn[] { roleColumn, entityColumn,
								columnColumn, roleTypeColumn }, DEF_BATCH_SIZE);
		try {
			for (String cn : columns) {
				if (existing.contains(cn)) {
					continue;
				}

				Map<IRdmTableNaturalColumn, Object> col2values = new HashMap<>();
				col2values.put(roleColumn, roleName);
				col2values.put(columnColumn, cn);
				col2values.put(roleTypeColumn, roleType.toString());
				col2values.put(entityColumn, entityName);
				insStmt.insert(col2values);
			}
		} finally {
			insStmt.close();
		}
	}

	@Override
	public void removeColumnsFromRole(String entityName, String roleName,
			Set<String> columnNames, RdmRoleType roleType) {
		IRdmTableNaturalColumn roleColumn = roleEntityColumnTable.getRoleColumn();
		IRdmTableNaturalColumn entityColumn = roleEntityColumnTable.getEntityColumn();
		IRdmTableNaturalColumn columnColumn = roleEntityColumnTable.getColumnColumn();
		IRdmTableNaturalColumn roleTypeColumn = roleEntityColumnTable
				.getRoleTypeColumn();
		boolean commit = false;
		IRdmTransaction t = persistenceLayer.createTransaction();
		try {
			IRdmSqlBuilder b = t.createSqlBuilder(roleEntityColumnTable);
			IRdmPreparedExecute execStmt = t
					.createPreparedExecute(
							b.at("delete from $roleEntityColumnTable$ where $entityColumn$ = ? and $columnColumn$ = ? and $roleTypeColumn$ = ? and $roleColumn$ = ? "),
							0);
			try {
				for (String cn : columnNames) {
					execStmt.setValue(1, entityName, entityColumn.getType());
					execStmt.setValue(2, cn, columnColumn.getType());
					execStmt.setValue(3, roleType.toString(), roleTypeColumn.getType());
					execStmt.setValue(4, roleName, roleColumn.getType());
					execStmt.execute();
				}
			} finally {
				// safeFinish runs before the transaction finishes, whether or not a delete threw.
				execStmt.safeFinish();
			}
			commit = true;
		} finally {
			t.finish(commit);
		}
	}

	@Override
	public boolean isUserInRole(String roleName, CaseCapableString userName) {
		IRdmTableNaturalColumn roleColumn = userRoleTable.getRoleColumn();
		IRdmTableNaturalColumn userColumn = userRoleTable.getUserColumn();
		IRdmSelect selStmt = persistenceLayer .createSelect(
				persistenceLayer .createSqlBuilder(userRoleTable).at(
						"select * from $userRoleTable$"),
				new IRdmTableNaturalColumn[] {roleColumn }, null);
		RdmFilterDefinition filter = selStmt.createFilter();

		RdmFilterDefinition.IRdmMultiOperator cond = filter.createMultiOperator("and");
		cond.addExpression(filter.createBinaryOperator("=",
				filter.createColumnExpression(userColumn),
				filter.createLiteralExpression(userName, userColumn.getType())));
		cond.addExpression(filter.createBinaryOperator("=",
				filter.createColumnExpression(roleColumn),
				filter.createLiteralExpression(roleName, roleColumn.getType())));
		filter.setRootExpression(cond);
		List<IRdmRow> select = selStmt.select();
		return select.size() > 0;
	}

	@Override
	public void unassignUserFromRoles(CaseCapableString userName, Set<String> roleNames)
			throws RdmExecException {
		if (isUsersRolesReadOnly()) {
			throw new RdmExecException(
					messages.permissionsCannotEditRolesAssignment());
		}
		boolean commit = false;
		IRdmTransaction t = persistenceLayer.createTransaction();
		try {
			unassignUserFromRoles(t, userName, roleNames);
			commit = true;
		} finally {
			t.finish(commit);
		}
	}

	/**
	 * One delete per role; a role the user does not hold deletes no rows and raises nothing.
	 */
	private void unassignUserFromRoles(IRdmTransaction t, CaseCapableString userName,
			Set<String> roleNames) {
		IRdmTableNaturalColumn roleColumn = userRoleTable.getRoleColumn();
		IRdmTableNaturalColumn userColumn = userRoleTable.getUserColumn();
		for (String rn : roleNames) {
			IRdmSqlBuilder b = t.createSqlBuilder(userRoleTable);
			IRdmExecute execStmt = t
					.createExecute(b
							.at("delete from $userRoleTable$ where $roleColumn$ = ? and $userColumn$ = ?"));
			execStmt.setValue(1, rn, roleColumn.getType());
			execStmt.setValue(2, userName, userColumn.getType());
			execStmt.execute();
		}

	}

	@Override
	public void setCreatePermission(String entityName, String roleName, boolean value)
			throws RdmExecException {
		setEditPermission(roleEntityTable.getCreateColumn(), entityName, roleName, value);
	}

	@Override
	public void setDeletePermission(String entityName, String roleName, boolean value)
			throws RdmExecException {
		setEditPermission(roleEntityTable.getDeleteColumn(), entityName, roleName, value);
	}

	/**
	 * Makes sure an E row exists for the entity and role, then sets the chosen permission column
	 * to 1 or 0 on it, both in one transaction. Example: setDeletePermission("Cust", "R", true)
	 * inserts (R, E, Cust) if it is missing and then updates perm_delete to 1.
	 */
	private void setEditPermission(IRdmTableNaturalColumn permissionColumn,
			String entityName, String roleName, boolean value)
			throws RdmExecException {
		boolean commit = false;
		IRdmTableNaturalColumn roleColumn = roleEntityTable.getRoleColumn();
		IRdmTableNaturalColumn entityColumn = roleEntityTable.getEntityColumn();
		IRdmTableNaturalColumn roleTypeColumn = roleEntityTable.getRoleTypeColumn();
		IRdmTransaction tran = persistenceLayer.createTransaction();
		try {
			ensureEntityRole(tran, entityName, Collections.singleton(roleName),
					RdmRoleType.E);
			IRdmSqlBuilder b = tran.createSqlBuilder(roleEntityTable);
			// The column is appended directly rather than named through a template variable, so
			// the same statement serves both permission columns.
			IRdmExecute exec = tran
					.createExecute(b
							.at("update $roleEntityTable$ set ")
							.append(permissionColumn)
							.at(" = ? where $roleColumn$ = ? and $entityColumn$ = ? and $roleTypeColumn$ = ?"));
			exec.setValue(1, booleanToInt(value), permissionColumn.getType());
			exec.setValue(2, roleName, roleColumn.getType());
			exec.setValue(3, entityName, entityColumn.getType());
			exec.setValue(4, RdmRoleType.E.toString(), roleTypeColumn.getType());
			exec.execute();
			commit = true;
		} finally {
			tran.finish(commit);
		}

	}

	/**
	 * Encoding for the INTEGER permission columns; intColumnToBoolean reads it back.
	 */
	private int booleanToInt(boolean value) {
		return value ? 1 : 0;
	}

	@Override
	public RdmGetEntityEditPermission getEntityRoleEditPermissions(String entityName,
			String roleName) {
		IRdmTableNaturalColumn createColumn = roleEntityTable.getCreateColumn();
		IRdmTableNaturalColumn deleteColumn = roleEntityTable.getDeleteColumn();
		IRdmTableNaturalColumn roleColumn = roleEntityTable.getRoleColumn();
		IRdmTableNaturalColumn roleTypeColumn = roleEntityTable.getRoleTypeColumn();
		IRdmTableNaturalColumn entityColumn = roleEntityTable.getEntityColumn();

		// build query
		IRdmSelect select = persistenceLayer .createSelect(
				persistenceLayer .createSqlBuilder(roleEntityTable).at(
						"select * from $roleEntityTable$"),
				new IRdmTableNaturalColumn[] { createColumn, deleteColumn }, null);
		RdmFilterDefinition filter = select.createFilter(0, 1);
		RdmFilterDefinition.IRdmMultiOperator andOp = filter.createMultiOperator("and");
		andOp.addExpression(filter.createBinaryOperator("=",
				filter.createColumnExpression(roleColumn),
				filter.createLiteralExpression(roleName, roleColumn.getType())));
		andOp.addExpression(filter.createBinaryOperator("=",
				filter.createColumnExpression(roleTypeColumn),
				filter.createLiteralExpression(RdmRoleType.E.toString(),
						roleTypeColumn.getType())));
		andOp.addExpression(filter.createBinaryOperator("=",
				filter.createColumnExpression(entityColumn),
				filter.createLiteralExpression(entityName, entityColumn.getType())));
		filter.setRootExpression(andOp);

		// select values
		List<IRdmRow> selectResult = select.select();
		if (selectResult.size() == 0) {
			return new RdmGetEntityEditPermission(entityName, false, false);
		}
		IRdmRow r = selectResult.get(0);
		return new RdmGetEntityEditPermission(entityName,
				intColumnToBoolean(createColumn, r), intColumnToBoolean(deleteColumn, r));
	}

	/**
	 * Appends a left join of the entity table under the alias prefix, matched to the rootPrefix
	 * role column on role, the given role type and the entity name. The type goes through
	 * RdmRoleType.APPENDER, and both values are inlined as quoted literals rather than bound as
	 * parameters; an entity named A'B is written as 'A''B'.
	 */
	private void appendJoinClause(IRdmSqlBuilder sb, String rootPrefix, String prefix,
			RdmRoleType roleType, String entityName) {
		// the entity name is embedded as a literal, so quotes are doubled
		String escapedEntityName = entityName == null ? null : entityName.replace("'", "''");
		sb.append("left join ").append(roleEntityTable).append(" ").append(prefix)
				.append(" on (");
		sb.append(rootPrefix).append(".").append(roleTable.getRoleColumn()).append("=")
				.append(prefix).append(".")
				.append(roleEntityTable.getRoleColumn()).append(" and ").append(prefix)
				.append(".").append(roleEntityTable.getRoleTypeColumn()).append("='")
				.append(roleType, RdmRoleType.APPENDER).append("'").append(" and ")
				.append(prefix).append(".").append(roleEntityTable.getEntityColumn())
				.append("='").append(escapedEntityName).append("') ");
	}

	@Override
	public List<RdmEntityRolesPermissions> getEntityRolesPermissions(String entityName) {
		IRdmTableNaturalColumn rCol = roleEntityTable.getRoleColumn();
		IRdmTableNaturalColumn createColumn = roleEntityTable.getCreateColumn();
		IRdmTableNaturalColumn deleteColumn = roleEntityTable.getDeleteColumn();

		// Generates alias columns that do not clash with the real column names; the array follows
		// the order of the name/type pairs, which the index reads below rely on.
		IRdmTableNaturalColumn[] generatedNonExistingColumns = persistenceLayer
				.generateNonExistingColumns(new IRdmTableNaturalColumn[] { rCol,
						createColumn, deleteColumn }, "o_role",
						rCol.getType(), "o_view", RdmColumnType.INTEGER, "o_edit",
						RdmColumnType.INTEGER, "o_create", RdmColumnType.INTEGER,
						"o_delete", RdmColumnType.INTEGER, "o_confirm",
						RdmColumnType.INTEGER);
		IRdmTableNaturalColumn oRole = generatedNonExistingColumns[0];
		IRdmTableNaturalColumn oView = generatedNonExistingColumns[1];
		IRdmTableNaturalColumn oEdit = generatedNonExistingColumns[2];
		IRdmTableNaturalColumn oCreate = generatedNonExistingColumns[3];
		IRdmTableNaturalColumn oDelete = generatedNonExistingColumns[4];
		IRdmTableNaturalColumn oConfirm = generatedNonExistingColumns[5];

		// @formatter:off
		// build query
		String caseSql = " is not null then 1 else 0 end) as ";
		IRdmSqlBuilder sql = persistenceLayer.createSqlBuilder();
		sql.append("select distinct a.").append(rCol).append(" as ").append(oRole);
		sql.append(", (case when v.").append(rCol).append(caseSql).append(oView);
		sql.append(", (case when e.").append(rCol).append(caseSql).append(oEdit);
		sql.append(", (case when e.").append(createColumn).append("=1 then 1 else 0 end) as ").append(oCreate);
		sql.append(", (case when e.").append(deleteColumn).append("=1 then 1 else 0 end) as ").append(oDelete);
		sql.append(", (case when c.").append(rCol).append(caseSql).append(oConfirm);
		sql.append(" from ").append(roleTable).append(" a ");
		// One join per role type, each under its own alias, so one role row can match a V, an E
		// and a C row at once.
		appendJoinClause(sql, "a", "v", RdmRoleType.V, entityName);
		appendJoinClause(sql, "a", "e", RdmRoleType.E, entityName);
		appendJoinClause(sql, "a", "c", RdmRoleType.C, entityName);
		// @formatter:on
		IRdmSelect select = persistenceLayer.createSelect(sql, new IRdmTableNaturalColumn[] {
				oRole, oView, oEdit, oCreate, oDelete, oConfirm },
				new IRdmTableNaturalColumn[] { oRole });

		// add filter
		select.createDirectSqlFilter();

		// execute
		List<RdmEntityRolesPermissions> out = new ArrayList<>();
		// Comparing with equals maps null and every value other than 1 to false.
		Integer trueValue = Integer.valueOf(1);
		for (IRdmRow row : select.select()) {
			RdmEntityRolesPermissions item = new RdmEntityRolesPermissions();
			out.add(item);
			item.setRole(row.getString(oRole));
			item.setView(trueValue.equals(row.getInteger(oView)));
			item.setEdit(trueValue.equals(row.getInteger(oEdit)));
			item.setCreate(trueValue.equals(row.getInteger(oCreate)));
			item.setDelete(trueValue.equals(row.getInteger(oDelete)));
			item.setConfirm(trueValue.equals(row.getInteger(oConfirm)));
		}
		return out;
	}

	@Override
	public Collection<RdmGetEntityEditPermission> getEditableEntities(String roleName) {
		IRdmTableNaturalColumn roleColumn = roleEntityTable.getRoleColumn();
		IRdmTableNaturalColumn roleTypeColumn = roleEntityTable.getRoleTypeColumn();
		IRdmTableNaturalColumn deleteColumn = roleEntityTable.getDeleteColumn();
		IRdmTableNaturalColumn createColumn = roleEntityTable.getCreateColumn();
		IRdmTableNaturalColumn entityColumn = roleEntityTable.getEntityColumn();

		// build query
		IRdmSelect select = persistenceLayer .createSelect(
				persistenceLayer .createSqlBuilder(roleEntityTable).at(
						"select * from $roleEntityTable$"),
				new IRdmTableNaturalColumn[] { entityColumn, createColumn, deleteColumn },
				null);
		RdmFilterDefinition filter = select.createFilter();
		RdmFilterDefinition.IRdmMultiOperator andOp = filter.createMultiOperator("and");
		andOp.addExpression(filter.createBinaryOperator("=",
				filter.createColumnExpression(roleColumn),
				filter.createLiteralExpression(roleName, roleColumn.getType())));
		andOp.addExpression(filter.createBinaryOperator("=",
				filter.createColumnExpression(roleTypeColumn),
				filter.createLiteralExpression(RdmRoleType.E.toString(),
						roleTypeColumn.getType())));

		filter.setRootExpression(andOp);

		// select values
		List<RdmGetEntityEditPermission> editables = new ArrayList<>();
		List<IRdmRow> selectResult = select.select();
		for (IRdmRow row : selectResult) {
			editables.add(new RdmGetEntityEditPermission(row.getString(entityColumn),
					intColumnToBoolean(createColumn, row), intColumnToBoolean(
							deleteColumn, row)));
		}
		return editables;
	}

	/**
	 * Entity names where the role has a row of the given type, in query order; getViewableEntities
	 * and getConfirmableEntities call it with V and C.
	 */
	private Collection<String> getEntityNamesForRoleAndMode(String roleName,
			RdmRoleType roleType) {
		IRdmTableNaturalColumn roleColumn = roleEntityTable.getRoleColumn();
		IRdmTableNaturalColumn roleTypeColumn = roleEntityTable.getRoleTypeColumn();
		IRdmTableNaturalColumn deleteColumn = roleEntityTable.getDeleteColumn();
		IRdmTableNaturalColumn createColumn = roleEntityTable.getCreateColumn();
		IRdmTableNaturalColumn entityColumn = roleEntityTable.getEntityColumn();

		// build query
		IRdmSelect select = persistenceLayer .createSelect(
				persistenceLayer .createSqlBuilder(roleEntityTable).at(
						"select * from $roleEntityTable$"),
				new IRdmTableNaturalColumn[] { entityColumn, createColumn, deleteColumn },
				null);
		RdmFilterDefinition filter = select.createFilter();
		RdmFilterDefinition.IRdmMultiOperator andOp = filter.createMultiOperator("and");
		andOp.addExpression(filter.createBinaryOperator("=",
				filter.createColumnExpression(roleColumn),
				filter.createLiteralExpression(roleName, roleColumn.getType())));
		andOp.addExpression(filter.createBinaryOperator("=",
				filter.createColumnExpression(roleTypeColumn),
				filter.createLiteralExpression(roleType.toString(),
						roleTypeColumn.getType())));
		filter.setRootExpression(andOp);

		// select values
		List<String> names = new ArrayList<>();
		List<IRdmRow> selectResult = select.select();
		for (IRdmRow row : selectResult) {
			names.add(row.getString(entityColumn));
		}
		return names;
	}

	@Override
	public Collection<String> getViewableEntities(String roleName) {
		return getEntityNamesForRoleAndMode(roleName, RdmRoleType.V);
	}

	@Override
	public Collection<String> getConfirmableEntities(String roleName) {
		return getEntityNamesForRoleAndMode(roleName, RdmRoleType.C);
	}

	/**
	 * Null means not granted. The value is cast to Integer, so any other runtime type throws
	 * ClassCastException, and only 1 counts as true (2 gives false).
	 */
	private boolean intColumnToBoolean(IRdmTableNaturalColumn c, IRdmRow r) {
		Object value = r.getValue(c);
		return (value != null) && ((Integer) value).intValue() == 1;
	}

	@Override
	public Collection<CaseCapableString> getUsers(String role) {
		IRdmTableNaturalColumn userColumn = userRoleTable.getUserColumn();
		IRdmTableNaturalColumn roleColumn = userRoleTable.getRoleColumn();
		IRdmSelect selStmt = persistenceLayer .createSelect(
				persistenceLayer .createSqlBuilder(userRoleTable).at(
						"select * from $userRoleTable$"),
				new IRdmTableNaturalColumn[] {userColumn }, null);
		RdmFilterDefinition filter = selStmt.createFilter();

		RdmFilterDefinition.IRdmFilterExpression cond = filter.createBinaryOperator("=",
				filter.createColumnExpression(roleColumn),
				filter.createLiteralExpression(role, roleColumn.getType()));
		filter.setRootExpression(cond);
		List<CaseCapableString> userNames = new ArrayList<>();
		for (IRdmRow r : selStmt.select()) {
			userNames.add(r.getCaseCapableString(userColumn));
		}
		return userNames;
	}

	@Override
	public void setViewRowRestrictions(String entityName, String roleName,
			String sqlCondition) throws RdmExecException {
		setEditRowRestrictions(entityName, roleName, sqlCondition, RdmRoleType.V);
	}

	@Override
	public void setEditRowRestrictions(String entityName, String roleName,
			String sqlCondition) throws RdmExecException {
		setEditRowRestrictions(entityName, roleName, sqlCondition, RdmRoleType.E);
	}

	@Override
	public void setPublishRowRestrictions(String entityName, String roleName,
			String sqlCondition) throws RdmExecException {
		setEditRowRestrictions(entityName, roleName, sqlCondition, RdmRoleType.C);
	}

	/**
	 * Stores a row restriction on the entity row of the given type: ensureEntityRole first creates
	 * that row when it is missing, then sql_restriction is updated in the same transaction. The
	 * condition passes through normalizeSql and is bound as a parameter, so it is stored as a
	 * plain value.
	 */
	private void setEditRowRestrictions(String entityName, String roleName,
			String sqlCondition, RdmRoleType type) {
		String normalizedSqlCondition = normalizeSql(sqlCondition);
		IRdmTableNaturalColumn sqlRestrictionColumn = roleEntityTable
				.getSqlRestrictionColumn();
		IRdmTableNaturalColumn roleColumn = roleEntityTable.getRoleColumn();
		IRdmTableNaturalColumn entityColumn = roleEntityTable.getEntityColumn();
		IRdmTableNaturalColumn roleTypeColumn = roleEntityTable.getRoleTypeColumn();
		boolean commit = false;
		IRdmTransaction tran = persistenceLayer.createTransaction();
		try {
			ensureEntityRole(tran, entityName, Collections.singleton(roleName), type);

			IRdmSqlBuilder b = tran.createSqlBuilder(roleEntityTable);
			IRdmExecute exec = tran
					.createExecute(b.at(
							"update $roleEntityTable$ set $sqlRestrictionColumn$ = ? where $roleColumn$ = ? and $entityColumn$ = ? and $roleTypeColumn$ = ?"));
			exec.setValue(1, normalizedSqlCondition, sqlRestrictionColumn.getType());
			exec.setValue(2, roleName, roleColumn.getType());
			exec.setValue(3, entityName, entityColumn.getType());
			exec.setValue(4, type.toString(), roleTypeColumn.getType());
			exec.execute();
			commit = true;
		} finally {
			tran.finish(commit);
		}
	}

	private String normalizeSql(String sqlCondition) {
		return StringUtil.trimToNull(sqlCondition);
	}

	@Override
	public Collection<String> getRowRestrictions(CaseCapableString username,
			String entityName, boolean editRestrictions, boolean viewRestrictions,
			boolean publishRestrictions) {
		IRdmTableNaturalColumn sqlRestrictionColumn = roleEntityTable
				.getSqlRestrictionColumn();
		IRdmTableNaturalColumn roleTypeColumn = roleEntityTable.getRoleTypeColumn();
		IRdmTableNaturalColumn entityColumn = roleEntityTable.getEntityColumn();
		// The combined provider prefixes each table's variable names with its key, so
		// $eroleColumn$ is the role column of the entity table and $uuserColumn$ the user column
		// of the user-role table.
		IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider sqlCombinedTemplateVariablesProvider = new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider(
				"e", roleEntityTable, "u", userRoleTable);
		IRdmStatements.IRdmSqlSelectBuilder b = persistenceLayer
				.createSqlSelectBuilder(sqlCombinedTemplateVariablesProvider);
		b.registerColumn(sqlRestrictionColumn);
		b.registerColumn(roleTypeColumn);
		b.registerColumn(entityColumn);
		// The user column is exposed again under the generated alias userc because the select list
		// renames it; the filter below uses this alias column, not the user table's own column.
		IRdmTableNaturalColumn userColumn = b.generateNonExistingColumns("userc",
				userRoleTable.getUserColumn().getType())[0];
		b.registerColumn(userColumn);
		sqlCombinedTemplateVariablesProvider.add("userc", userColumn);
		b.at("select e.*, u.$uuserColumn$ as $userc$ from $eroleEntityTable$ e inner join $uuserRoleTable$ u on e.$eroleColumn$ = u.$uroleColumn$");

		IRdmSelect select = persistenceLayer.createSelect(b);
		RdmFilterDefinition filter = select.createFilter();

		RdmFilterDefinition.IRdmMultiOperator cond = filter.createMultiOperator("and");
		cond.addExpression(filter.createBinaryOperator("=",
				filter.createColumnExpression(entityColumn),
				filter.createLiteralExpression(entityName, entityColumn.getType())));
		cond.addExpression(filter.createBinaryOperator("=",
				filter.createColumnExpression(userColumn),
				filter.createLiteralExpression(username, userColumn.getType())));

		// The OR group is added to the AND before it is filled, and it gets one branch for each
		// enabled flag.
		RdmFilterDefinition.IRdmMultiOperator typeCond = filter.createMultiOperator("or");
		cond.addExpression(typeCond);
		if (viewRestrictions) {
			typeCond.addExpression(filter.createBinaryOperator("=",
					filter.createColumnExpression(roleTypeColumn),
					filter.createLiteralExpression(RdmRoleType.V.toString(),
							roleTypeColumn.getType())));
		}
		if (editRestrictions) {
			typeCond.addExpression(filter.createBinaryOperator("=",
					filter.createColumnExpression(roleTypeColumn),
					filter.createLiteralExpression(RdmRoleType.E.toString(),
							roleTypeColumn.getType())));
		}
		if (publishRestrictions) {
			typeCond.addExpression(filter.createBinaryOperator("=",
					filter.createColumnExpression(roleTypeColumn),
					filter.createLiteralExpression(RdmRoleType.C.toString(),
							roleTypeColumn.getType())));
		}

		filter.setRootExpression(cond);
		List<String> restrictions = new ArrayList<>();
		for (IRdmRow r : select.select()) {
			restrictions.add(r.getString(sqlRestrictionColumn));
		}
		return restrictions;
	}

	/**
	 * Restriction text of one role's row of the given type on the entity, or null when there is no
	 * such row; only the first row is read.
	 */
	private String getRoleRestriction(String entityName, String roleName,
			RdmRoleType roleType) {
		IRdmTableNaturalColumn sqlRestrictionColumn = roleEntityTable
				.getSqlRestrictionColumn();
		IRdmTableNaturalColumn entityColumn = roleEntityTable.getEntityColumn();
		IRdmTableNaturalColumn roleColumn = roleEntityTable.getRoleColumn();
		IRdmTableNaturalColumn roleTypeColumn = roleEntityTable.getRoleTypeColumn();

		// build query
		IRdmSelect select = persistenceLayer .createSelect(persistenceLayer
				.createSqlBuilder(roleEntityTable).at("select * from $roleEntityTable$"),
				new IRdmTableNaturalColumn[] { sqlRestrictionColumn }, null);
		RdmFilterDefinition filter = select.createFilter();
		RdmFilterDefinition.IRdmMultiOperator cond = filter.createMultiOperator("and");
		cond.addExpression(filter.createBinaryOperator("=",
				filter.createColumnExpression(entityColumn),
				filter.createLiteralExpression(entityName, entityColumn.getType())));
		cond.addExpression(filter.createBinaryOperator("=",
				filter.createColumnExpression(roleColumn),
				filter.createLiteralExpression(roleName, roleColumn.getType())));
		cond.addExpression(filter.createBinaryOperator("=",
				filter.createColumnExpression(roleTypeColumn),
				filter.createLiteralExpression(roleType.toString(),
						roleTypeColumn.getType())));
		filter.setRootExpression(cond);

		// select
		List<IRdmRow> rows = select.select();
		if (rows.size() == 0) {
			return null;
		}
		return rows.get(0).getString(sqlRestrictionColumn);
	}

	@Override
	public String getViewRoleRestriction(String entityName, String roleName) {
		return getRoleRestriction(entityName, roleName, RdmRoleType.V);
	}

	@Override
	public String getEditRoleRestriction(String entityName, String roleName) {
		return getRoleRestriction(entityName, roleName, RdmRoleType.E);
	}

	@Override
	public String getPublishRoleRestriction(String entityName, String roleName) {
		return getRoleRestriction(entityName, roleName, RdmRoleType.C);
	}

	@Override
	public boolean isUsersRolesReadOnly() {
		return usersProvider != null && usersProvider.providesRoles();
	}

	@Override
	public void provisionUsersAndRoles() throws RdmException {
		usersProvider.refresh();
		// A null users array is treated as empty, so both maps are empty and the transaction only
		// clears the user-role table.
		RdmUserConfig[] users = Optional.ofNullable(usersProvider.providerUsers())
				.orElse(new RdmUserConfig[0]);
		// Current assignments are read before the transaction starts, through separate queries.
		Map<CaseCapableString, Collection<String>> currentUserToRolesMapping = Arrays
				.stream(users)
				.collect(Collectors.toMap(
						u -> usernameValuesProvider.createUsername(u.getName()), u -> this
								.getAssignedRoles(usernameValuesProvider.createUsername(u
										.getName()))));
		// A null role array from the provider becomes an empty list, so that user gets no rows.
		Map<CaseCapableString, Collection<String>> newUserToRolesMapping = Arrays
				.stream(users)
				.collect(Collectors.toMap(
						u -> usernameValuesProvider.createUsername(u.getName()),
						u -> Arrays.asList(Optional
								.ofNullable(usersProvider.provideRoles(u.getName()))
								.orElse(new String[0]))));
		boolean commit = false;
		IRdmTransaction t = persistenceLayer.createTransaction();
		try {
			IRdmExecute execStmt = t.createExecute(t.createSqlBuilder(userRoleTable).at(
					"delete from $userRoleTable$"));
			execStmt.execute();

			for (Map.Entry<CaseCapableString, Collection<String>> entry : currentUserToRolesMapping
					.entrySet()) {
				CaseCapableString username = entry.getKey();
				unassignUserFromRoles(t, username, new HashSet<>(entry.getValue()));
			}

			for (Map.Entry<CaseCapableString, Collection<String>> entry : newUserToRolesMapping
					.entrySet()) {
				CaseCapableString username = entry.getKey();
				Collection<String> roles = entry.getValue();
				// createRole deletes and reinserts the name, so a role listed for several users
				// ends up as one row.
				for (String role : roles) {
					// create role
					createRole(t, role);
				}
				assignToUserRoles(t, username, new HashSet<>(roles));
			}
			commit = true;
		} finally {
			t.finish(commit);
		}
	}

	@Override
	public void refresh() {
	}

	@Override
	public void refreshRolesPermissions() throws RdmException {
		if (rolesDefinitionsProvider == null) {
			return;
		}
		// lockManager.run wraps the whole transaction, including the deletes and every insert.
		lockManager.run(() -> {
			persistenceLayer.createTransaction().run(
					new IRdmTransaction.IRdmTransactionRunner<Void>() {

						@Override
						public Void run(IRdmTransaction tran) {
							// full rebuild
							tran.createExecute(
									tran.createSqlBuilder(roleEntityTable).at(
											"delete from $roleEntityTable$")).execute();
							tran.createExecute(
									tran.createSqlBuilder(roleEntityColumnTable).at(
											"delete from $roleEntityColumnTable$"))
									.execute();
							// Two insert statements, one per table, created once and reused by
							// insertEntity for every entity config.
							IRdmInsertStmt entityInsert = tran.createInsert(
									roleEntityTable.getPhysicalTable(),
									new IRdmTableNaturalColumn[] {
											roleEntityTable.entityColumn,
											roleEntityTable.roleTypeColumn,
											roleEntityTable.roleColumn,
											roleEntityTable.createColumn,
											roleEntityTable.deleteColumn,
											roleEntityTable.sqlRestrictionColumn });
							IRdmInsertStmt columnInsert = tran.createInsert(
									roleEntityColumnTable.getPhysicalTable(),
									new IRdmTableNaturalColumn[] {
											roleEntityColumnTable.entityColumn,
											roleEntityColumnTable.roleColumn,
											roleEntityColumnTable.columnColumn,
											roleEntityColumnTable.roleTypeColumn });
							IRdmStatements.IRdmSqlSelectBuilder b = tran.createSqlSelectBuilder(roleTable);
							b.at("select $roleColumn$ from $roleTable$");
							b.registerColumn(roleTable.roleColumn);
							for (Iterator<RdmRoleConfig> it = rolesDefinitionsProvider
									.createRolesIterator(); it.hasNext();) {
								RdmRoleConfig roleConfig = it.next();
								for (RdmRoleEntityConfig entityConfig : roleConfig
										.getEntities()) {
									insertEntity(tran, entityConfig, roleConfig,
											entityInsert, columnInsert);
								}
							}
							return null;
						}

						// Writes one entity row from the config, with role, type, entity, create
						// and delete as 1 or 0, and the restriction, then one column row per
						// configured column that copies role, entity and type, so each column row
						// matches its entity row.
						private void insertEntity(IRdmTransaction tran,
								RdmRoleEntityConfig entityConfig, RdmRoleConfig roleConfig,
								IRdmInsertStmt entityInsert, IRdmInsertStmt columnInsert) {
							Map<IRdmTableNaturalColumn, Object> col2values = new HashMap<>();
							col2values.put(roleEntityTable.roleColumn,
									roleConfig.getName());
							col2values.put(roleEntityTable.roleTypeColumn, entityConfig
									.getType().toString());
							col2values.put(roleEntityTable.createColumn,
									booleanToInt(entityConfig.isCreate()));
							col2values.put(roleEntityTable.deleteColumn,
									booleanToInt(entityConfig.isDelete()));
							col2values.put(roleEntityTable.entityColumn,
									entityConfig.getName());
							col2values.put(roleEntityTable.sqlRestrictionColumn,
									entityConfig.sqlRestriction());
							entityInsert.insert(col2values);
							for (RdmRoleEntityColumnConfig columnConfig : entityConfig
									.getColumns()) {
								col2values = new HashMap<>();
								col2values.put(roleEntityColumnTable.roleColumn,
										roleConfig.getName());
								col2values.put(roleEntityColumnTable.columnColumn,
										columnConfig.getName());
								col2values.put(roleEntityColumnTable.entityColumn,
										entityConfig.getName());
								col2values.put(roleEntityColumnTable.roleTypeColumn,
										entityConfig.getType().toString());
								columnInsert.insert(col2values);
							}
						}

						@SuppressWarnings("unused")
						private void insertRole(IRdmInsertStmt roleInsert,
								RdmRoleConfig roleConfig, IRdmSelect selectRole) {
							// filter
							RdmFilterDefinition filter = selectRole.createDirectSqlFilter();
							filter.setRootExpression(filter.createBinaryOperator("=",
									filter.createColumnExpression(roleTable.roleColumn),
									filter.createLiteralExpression(roleConfig.getName(),
											roleTable.roleColumn.getType())));
							// exists, no need to insert it
							if (selectRole.select().isEmpty() == false) {
								return;
							}

							Map<IRdmTableNaturalColumn, Object> col2values = new HashMap<>();
							col2values.put(roleTable.roleColumn, roleConfig.getName());
							roleInsert.insert(col2values);

						}
					});
			return null;
		});

	}

	@Override
	public String getUserEmail(CaseCapableString username) {
		RdmUserConfig[] users = Optional.ofNullable(usersProvider.providerUsers())
				.orElse(new RdmUserConfig[0]);
		Optional<RdmUserConfig> user = Arrays.stream(users).filter(
				u -> usernameValuesProvider.createUsername(u.getName()).equals(username))
				.findAny();
		return user.map(RdmUserConfig::getEmail).orElse(null);
	}

	@Override
	public Collection<CaseCapableString> getSystemPrivilegedUsers() {
		RdmUserConfig[] users = Optional.ofNullable(usersProvider.providerUsers())
				.orElse(new RdmUserConfig[0]);
		return Arrays.stream(users).filter(u -> u.isSystem())
				.map(u -> usernameValuesProvider.createUsername(u.getName())).collect(
						Collectors.toList());
	}

	@Override
	public Collection<CaseCapableString> getPermissionsPrivilegedUsers() {
		RdmUserConfig[] users = Optional.ofNullable(usersProvider.providerUsers())
				.orElse(new RdmUserConfig[0]);
		return Arrays.stream(users).filter(u -> u.isPermissionsEditor())
				.map(u -> usernameValuesProvider.createUsername(u.getName())).collect(
						Collectors.toList());
	}

	@Override
	public Collection<CaseCapableString> listUsersNames() {
		RdmUserConfig[] users = Optional.ofNullable(usersProvider.providerUsers())
				.orElse(new RdmUserConfig[0]);
		return Arrays.stream(users)
				.map(u -> usernameValuesProvider.createUsername(u.getName())).collect(
						Collectors.toList());
	}

	@Override
	public void dropRoles(Collection<String> names, IRdmTransaction t) {
		dropRoles(this.roleEntityTable, this.roleEntityTable.entityColumn, names, t);
		dropRoles(this.roleEntityColumnTable, this.roleEntityColumnTable.entityColumn,
				names, t);
	}

	/**
	 * Null or empty names return before any statement is prepared; otherwise one prepared delete
	 * runs per name, and the statement is finished in finally.
	 */
	private void dropRoles(RdmPhysicalTableVariablesProvider table,
			IRdmTableNaturalColumn entityColumn, Collection<String> names,
			IRdmTransaction t) {
		if (names == null || names.isEmpty()) {
			// no items to be dropped
			return;
		}
		IRdmSqlBuilder sql = t.createSqlBuilder().append("delete from ").append(table)
				.append(" where ").append(entityColumn).append(" =?");
		IRdmPreparedExecute exec = t.createPreparedExecute(sql, 0);
		try {
			for (String name : names) {
				exec.setValue(1, name, RdmColumnType.STRING);
				exec.execute();
			}
		} finally {
			exec.safeFinish();
		}
	}

	@Override
	public IRdmSqlBuilder createTableEntityPermsUpdate(IRdmTransaction t) {
		IRdmSqlBuilder b = t.createSqlBuilder().append("update ").append(roleEntityTable)
				.append(" set ").append(roleEntityTable.getEntityColumn())
				.append(" =? where ")
				.append(roleEntityTable.getEntityColumn()).append("=?");
		return b;
	}

	@Override
	public IRdmSqlBuilder createTableColumnPermsUpdate(IRdmTransaction t) {
		IRdmSqlBuilder b = t.createSqlBuilder().append("update ")
				.append(roleEntityColumnTable).append(" set ")
				.append(roleEntityColumnTable.getEntityColumn()).append(" =? where ")
				.append(roleEntityColumnTable.getEntityColumn()).append("=?");
		return b;
	}

	@Override
	public void deleteEntityColumnsRoles(IRdmTransaction t, Set<String> deleteSet,
			String srcEntityId) {
		IRdmSqlBuilder permsColsDeleteQuery = t.createSqlBuilder().append(
				"delete from ").append(roleEntityColumnTable)
				.append(" where ").append(roleEntityColumnTable.entityColumn)
				.append("=? and ").append(roleEntityColumnTable.columnColumn)
				.append("=?");
		IRdmPreparedExecute exec = t.createPreparedExecute(permsColsDeleteQuery, 0);

		try {
			for (String deleted : deleteSet) {
				exec.setValue(1, srcEntityId, RdmColumnType.STRING);
				exec.setValue(2, deleted, RdmColumnType.STRING);
				exec.execute();
			}
		} finally {
			exec.safeFinish();
		}
	}

	@Override
	public IRdmSqlBuilder createColumnsInsertQuery(IRdmTransaction t) {
		IRdmSqlBuilder permsColsInsertQuery = t.createSqlBuilder()
				.append("insert into ").append(roleEntityColumnTable)
				.append(" (").append(roleEntityColumnTable.roleColumn)
				.append(",").append(roleEntityColumnTable.entityColumn)
				.append(",").append(roleEntityColumnTable.roleTypeColumn)
				.append(",").append(roleEntityColumnTable.columnColumn)
				.append(") ")
				.append(" select ").append(roleEntityColumnTable.roleColumn)
				.append(",?,").append(roleEntityColumnTable.roleTypeColumn)
				.append(",? from ").append(roleEntityColumnTable)
				.append(" where ").append(roleEntityColumnTable.entityColumn)
				.append("=? AND ").append(roleEntityColumnTable.columnColumn)
				.append("=?");
		return permsColsInsertQuery;
	}

	@Override
	public boolean isPermissionsDefinedThroughConfiguration() {
		return this.rolesDefinitionsProvider != null;
	}

	/**
	 * Collects the four table names in a reserved-names collection; the method is static and needs
	 * no instance.
	 */
	public static IRdmReservedNames getReservedNames() {
		RdmReservedNamesCollection rn = new RdmReservedNamesCollection();
		rn.registerTableName(TABLE_ROLE);
		rn.registerTableName(TABLE_USER);
		rn.registerTableName(TABLE_ENTITY);
		rn.registerTableName(TABLE_COLUMN);
		return rn;
	}
}
