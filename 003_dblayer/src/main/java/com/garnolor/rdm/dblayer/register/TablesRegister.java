package com.garnolor.rdm.dblayer.register;

import com.garnolor.dqc.commons.sql.DataSourceImpl;
import com.garnolor.dqc.commons.sql.IDmdColumn;
import com.garnolor.dqc.commons.sql.IDmdPrimaryKey;
import com.garnolor.dqc.commons.sql.IDmdTableInfo;
import com.garnolor.dqc.commons.sql.IDriverMetadata;
import com.garnolor.dqc.commons.util.CaseInsensitiveSet;
import com.garnolor.dqc.io.jdbc.Connector;
import com.garnolor.dqc.io.jdbc.Table;
import com.garnolor.mdm.be.shared.LoggerWrapper;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.RdmSqlUtil;
import com.garnolor.rdm.dblayer.persistence.names.IRdmReservedNames;
import com.garnolor.rdm.dblayer.persistence.names.RdmReservedNamesCollection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.sql.DataSource;

/**
 * This class creates tables in given data source and remembers their original names. <br>
 * The register columns holding names are limited to {@value #MAX_NAME_LENGTH} characters.
 */
public class TablesRegister {
	/**
	 * Maximal name length.
	 */
	private static final int MAX_NAME_LENGTH = 200;

	private final TablesContainer name2Table = new TablesContainer();
	private final DataSource dataSource;
	private final IRdmTableDefinitionValidator tableDefinitionValidator;
	// thread safe
	private final Set<String> cachedAllowedColumnNames = Collections.synchronizedSet(new HashSet<>());
	private final IFatalMessageReporter messageReporter;
	private final RegisterTools tools;

	private int tmpTableCounter = 1;

	private final LoggerWrapper logger = LoggerWrapper.from(TablesRegister.class, "mdm-sql");

	/* package */ TablesRegister(final DataSource dataSource, final IFatalMessageReporter messageReporter,
	        final IRdmTableDefinitionValidator tableDefinitionValidator)
	        throws SQLException {
		this.dataSource = dataSource;
		this.messageReporter = messageReporter;
		this.tableDefinitionValidator = tableDefinitionValidator;

		tools = new RegisterTools(dataSource, tableDefinitionValidator, name2Table::existsBySqlName);
		this.reinitialize();
	}

	public void reinitialize() throws SQLException {
		logger.debug("Reinitializing TableRegister");
		name2Table.clear();
		cachedAllowedColumnNames.clear();

		{
			boolean commit = false;
			final Connector conn = Connector.getConnector(DataSourceImpl.create(dataSource, null, null));
			try {
				initializeRegisterTables(conn);
				commit = true;
			} catch (final Throwable t) {
				fatal("Tables register initializing.", t);
				logger.error("TableRegister initialization failed", t);
				throw new SQLException(t);
			} finally {
				try {
					if (commit) {
						conn.commitTransaction();
					} else {
						try {
							conn.rollbackTransaction();
						} finally {
							name2Table.remove("ts");
							name2Table.remove("cs");
						}
					}
				} finally {
					conn.close();
				}
			}
		}

		try {
			checkRegisterConsistency();
		} catch (final Throwable t) {
			fatal("Checking tables register.", t);
			throw new SQLException(t);
		}

		try {
			readRegisteredTables();
		} catch (final Throwable t) {
			fatal("Reading tables register into memory.", t);
			throw new SQLException(t);
		}
	}

	private void initializeRegisterTables(final Connector conn) throws SQLException {
		conn.open(true);

		final Collection<IColumn> columnColumns = new ArrayList<>();
		addColumn("tn", true, columnColumns);
		addColumn("cn", true, columnColumns);
		addColumn("rcn", true, columnColumns);
		final ITable columnsTable = createTable(columnColumns, "cs");

		final Collection<IColumn> tableColumns = new ArrayList<>();
		addColumn("tn", true, tableColumns);
		addColumn("rtn", false, tableColumns);
		final ITable tablesTable = createTable(tableColumns, "ts");

		final boolean tableTableNameExists = tableExists("ts", false, conn);
		final boolean tableColumnNameExists = tableExists("cs", false, conn);

		if (tableTableNameExists && tableColumnNameExists) {
			registerTable(tablesTable, null, null, null);
			registerTable(columnsTable, null, null, null);
		} else if (tableTableNameExists || tableColumnNameExists) {
			fatal("Table register inconsistency. 'ts' " + (tableTableNameExists ? "exists" : "does not exist") + " and 'cs' "
			        + (tableColumnNameExists ? "exists" : "does not exist") + ".");
			throw new SQLException();

		} else {

			createTable(tablesTable, sqlName -> {
				assert "ts".equals(sqlName);
			}, new IColumnNameSetter() {
				@Override
				public void setName(final String name, final String sqlName) {
					assert name.equals(sqlName);
				}

				@Override
				public String getSqlName(final String name) {
					return null;
				}
			}, false);

			createTable(columnsTable, sqlName -> {
				assert "cs".equals(sqlName);
			}, new IColumnNameSetter() {
				@Override
				public void setName(final String name, final String sqlName) {
					assert name.equals(sqlName);
				}

				@Override
				public String getSqlName(final String name) {
					return null;
				}
			}, false);

			name2Table.get("cs").writeToDataSource(conn);
			name2Table.get("ts").writeToDataSource(conn);

			tablesRegisterInit(conn);
		}
	}

	private void fatal(final String msg, final Throwable t) {
		final String lMsg = "Tables register fatal error '" + msg + "'. Contact support, repair. And restart application.";
		if (t == null) {
			messageReporter.fatal(lMsg);
		} else {
			messageReporter.fatal(lMsg, t);
		}
		logger.error(lMsg, t);
	}

	private void fatal(final String msg) {
		fatal(msg, null);
	}

	/**
	 * Registers all existing tables except the register tables themselves under their own names.
	 */
	private void tablesRegisterInit(final Connector conn) throws SQLException {
		RdmSqlUtil.selectTableByPrefix(dataSource, null, null, tableName -> {
			if (!"ts".equalsIgnoreCase(tableName) && !"cs".equalsIgnoreCase(tableName)) {
				// let include all columns - just for case
				final RenamedTable rt = new RenamedTable(tableName, tableName, tools);

				final IDmdTableInfo tableInfo = conn.getMetaData().getTableInfo(tableName);
				if (tableInfo != null) {
					for (final IDmdColumn c : tableInfo.getColumns()) {
						final String columnName = c.getColumnName();
						rt.addColumn(columnName, columnName);
					}
				}
				rt.writeToDataSource(conn);
			}
		});
	}

	void dropTempTables(final Collection<String> excludedNames) throws SQLException {
		try {
			final Collection<RenamedTable> tmpTables = new ArrayList<>();
			for (final RenamedTable t : name2Table.values()) {
				if (isTmpTableName(t.getName()) && !excludedNames.contains(t.getSqlName())) {
					tmpTables.add(t);
				}
			}

			for (final RenamedTable t : tmpTables) {
				dropTable(t, true);
			}

		} catch (final Throwable t) {
			fatal("Error when dropping temporary tables.", t);
			throw new SQLException(t);
		}
	}

	private void checkRegisterConsistency() throws SQLException {
		try (Connection connection = dataSource.getConnection()) {

			PreparedStatement prepareStatement = connection
			        .prepareStatement("select c.cn,c.tn from cs c left join ts t on t.tn = c.tn where t.tn is null ");
			try (ResultSet rs = prepareStatement.executeQuery()) {
				while (rs.next()) {
					final String tableName = rs.getString(2);
					final String columnName = rs.getString(1);
					fatal("Column '" + columnName + "' in table '" + tableName + "' does not have table in tables.");
				}
			} finally {
				prepareStatement.close();
			}

			final Collection<String> tablesInDataSource = new HashSet<>();
			RdmSqlUtil.selectTableByPrefix(dataSource, null, null, tableName -> tablesInDataSource.add(tableName.toLowerCase()));

			final Collection<String> tablesInRegister = new HashSet<>();
			prepareStatement = connection.prepareStatement("select t.rtn from ts t ");
			try (ResultSet rs = prepareStatement.executeQuery()) {
				while (rs.next()) {
					final String tableName = rs.getString(1);
					tablesInRegister.add(tableName.toLowerCase());
				}
			} finally {
				prepareStatement.close();
			}

			for (final String tableInRegister : tablesInRegister) {
				if (!tablesInDataSource.contains(tableInRegister)) {
					fatal("Table '" + tableInRegister + "' is in register but does not exist.");
				}
			}
		}
	}

	private void readRegisteredTables() throws SQLException {
		final Connection connection = dataSource.getConnection();
		connection.setAutoCommit(false);
		try (PreparedStatement tablesSelect = connection.prepareStatement("select tn,rtn from ts");
		        ResultSet tablesRs = tablesSelect.executeQuery()) {
			while (tablesRs.next()) {
				final RenamedTable renamedTable = new RenamedTable(
				        RegisterConstants.get().deescapeTableName(tablesRs.getString("tn")), tablesRs.getString("rtn"), tools);
				name2Table.registerTable(renamedTable);

				try (PreparedStatement columnsSelect = connection.prepareStatement("select cn,rcn from cs where tn = ? ")) {
					columnsSelect.setString(1, RegisterConstants.get().escapeTableName(renamedTable.getName()));
					try (ResultSet columnsRs = columnsSelect.executeQuery()) {
						while (columnsRs.next()) {
							renamedTable.addColumn(columnsRs.getString("cn"), columnsRs.getString("rcn"));
						}
					}
				}
			}
		} finally {
			try {
				connection.commit();
			} finally {
				connection.close();
			}
		}
	}

	private ITable createTable(final Collection<IColumn> tableColumns, final String tableName) {
		return new ITable() {
			@Override
			public String getName() {
				return tableName;
			}

			@Override
			public Collection<IColumn> getColumns() {
				return tableColumns;
			}

			@Override
			public Iterable<IIndex> getIndices() {
				return Collections.emptyList();
			}
		};
	}

	private void addColumn(final String name, final boolean pk, final Collection<IColumn> tableColumns) {
		tableColumns.add(new IColumn() {
			@Override
			public boolean isRequired() {
				return true;
			}

			@Override
			public boolean isPk() {
				return pk;
			}

			@Override
			public Class<?> getType() {
				return String.class;
			}

			@Override
			public Integer getSize() {
				return MAX_NAME_LENGTH;
			}

			@Override
			public String getName() {
				return name.toLowerCase();
			}
		});
	}

	IDmdTableInfo getTableInfo(final String name, final ITableNameSetter tableNameSetter,
	        final IColumnNameSetter columnNameSetter) throws SQLException {
		final Connector conn = Connector.getConnector(DataSourceImpl.create(dataSource, null, null));
		conn.open(false);
		synchronized (this) {
			try {
				final RenamedTable renamedTable = name2Table.get(name);
				if (renamedTable == null) {
					return null;
				}
				final String tableSqlName = renamedTable.getSqlName();
				if (tableNameSetter != null) {
					tableNameSetter.setName(tableSqlName);
				}

				final Collection<IDmdColumn> columns = new ArrayList<>();
				final IDmdTableInfo tableInfo = conn.getTableInfo(tableSqlName);
				if (tableInfo == null) {
					return null;
				}
				for (final IDmdColumn c : tableInfo.getColumns()) {

					if (columnNameSetter != null) {

						// fill sql name map with the ones that are missing
						final Column renamedColumn = renamedTable.getColumnBySqlName(c.getColumnName());
						if (columnNameSetter.getSqlName(renamedColumn.getName()) == null) {
							columnNameSetter.setName(renamedColumn.getName(), renamedColumn.getSqlName());
						}
					}

					columns.add(new RegisteredTableColumn(c, renamedTable.getColumnBySqlName(c.getColumnName()).getName(),
					        renamedTable.getName()));
				}

				return new RegisteredTableInfo(renamedTable.getName(), tableInfo, columns);
			} finally {
				conn.close();
			}
		}
	}

	private static <T> void doIfKeyInMap(final Map<?, T> map, final Object key, final Consumer<T> function) {
		Optional.ofNullable(map).map(values -> values.get(key)).ifPresent(function);
	}

	Map<IRdmPersistenceLayer.IRdmPhysicalTable, IDmdTableInfo> getTablesInfo(
	        final Collection<IRdmPersistenceLayer.IRdmPhysicalTable> tables,
	        final Map<IRdmPersistenceLayer.IRdmPhysicalTable, ITableNameSetter> table2tableNameSetter,
	        final Map<IRdmPersistenceLayer.IRdmPhysicalTable, IColumnNameSetter> table2columnNameSetter) throws SQLException {

		final Function<String, String> toKey = String::toLowerCase;
		final Collection<String> tableNames = new HashSet<>(tables.size());
		for (final IRdmPersistenceLayer.IRdmPhysicalTable table : tables) {
			final RenamedTable renamedTable = name2Table.get(table.getName());
			if (renamedTable == null) {
				continue;
			}
			final String sqlName = renamedTable.getSqlName();
			doIfKeyInMap(table2tableNameSetter, table, tableNameSetter -> tableNameSetter.setName(sqlName));
			tableNames.add(toKey.apply(sqlName));
		}

		final Connector connector = Connector.getConnector(DataSourceImpl.create(dataSource, null, null));
		final Map<String, IDmdTableInfo> name2tableInfo;
		final Map<String, Collection<IDmdColumn>> name2columns;
		final Map<IRdmPersistenceLayer.IRdmPhysicalTable, IDmdTableInfo> resultInfo;
		synchronized (this) {
			try {
				connector.open(false);
				final IDriverMetadata metaData = connector.getMetaData();

				final String defaultCatalogName = metaData.getDefaultCatalogName();
				final String defaultSchemaName = metaData.getDefaultSchemaName();

				final IDmdTableInfo[] tableInfo = metaData.searchTables(defaultCatalogName, defaultSchemaName, null,
				        new String[] { "TABLE" });

				name2tableInfo = Arrays.stream(tableInfo)
				        .filter(dmdTableInfo -> tableNames.contains(toKey.apply(dmdTableInfo.getTableName())))
				        .collect(Collectors.toMap(dmdTableInfo -> toKey.apply(dmdTableInfo.getTableName()), Function.identity()));

				name2columns = metaData.getColumnsForTables(defaultCatalogName, defaultSchemaName, tableNames);

			} finally {
				connector.close();
			}
			resultInfo = new HashMap<>(tables.size());
			for (final IRdmPersistenceLayer.IRdmPhysicalTable table : tables) {
				final RenamedTable renamedTable = name2Table.get(table.getName());

				if (renamedTable == null) {
					resultInfo.put(table, null);
					continue;
				}
				final String sqlName = renamedTable.getSqlName();

				final IDmdTableInfo tableInfo = name2tableInfo.get(toKey.apply(sqlName));
				final Collection<IDmdColumn> columns = name2columns.get(sqlName);

				if (tableInfo == null || columns == null) {
					resultInfo.put(table, null);
					continue;
				}

				doIfKeyInMap(table2columnNameSetter, table,
				        columnNameSetter -> columns.stream().map(IDmdColumn::getColumnName).map(renamedTable::getColumnBySqlName)
				                .filter(renamedColumn -> columnNameSetter.getSqlName(renamedColumn.getName()) == null)
				                .forEach(renamedColumn -> columnNameSetter.setName(renamedColumn.getName(), renamedColumn.getSqlName())));
				resultInfo.put(table, new RegisteredTableInfo(table.getName(), tableInfo, columns));
			}
		}

		return resultInfo;

	}

	public ICreateTableResult createTable(final ITable table, final ITableNameSetter tableNameSetter,
	        final IColumnNameSetter columnNameSetter) throws SQLException {

		return runWithConnector(conn -> {
			synchronized (this) {
				return createTable(table, tableNameSetter, columnNameSetter, true);
			}
		}, true);
	}

	private ICreateTableResult createTable(final ITable table, final ITableNameSetter tableNameSetter,
	        final IColumnNameSetter columnNameSetter, final boolean register) throws SQLException {
		return runWithConnector(conn -> {
			createTable(table, tableNameSetter, columnNameSetter, register, conn);
			return null;
		}, true);
	}

	private <T> T runWithConnector(final IConnectorRunner<T> runner, final boolean transact) throws SQLException {
		boolean commit = false;
		final Connector conn = Connector.getConnector(DataSourceImpl.create(dataSource, null, null));
		try {
			conn.open(transact);
			final T r = runner.run(conn);
			commit = true;
			return r;
		} finally {
			if (transact) {
				safeClose(commit, conn);
			} else {
				conn.close();
			}
		}
	}

	private void createTable(final ITable table, final ITableNameSetter tableNameSetter, final IColumnNameSetter columnNameSetter,
	        final boolean register, final Connector conn) throws SQLException {
		boolean commit = false;

		if (tableExists(table.getName(), true, conn)) {
			throw new SQLException("Table '" + table.getName() + "' already exists.");
		}

		Table registerTable = null;
		try {
			registerTable = registerTable(table, tableNameSetter, columnNameSetter, register ? conn : null);
			conn.createTable(registerTable);

			if (!conn.tableExists(registerTable.getName())) {
				throw new SQLException(
				        "Could not create table '" + table.getName() + "' with sql name '" + registerTable.getName() + "'.");
			}
			if (register) {
				name2Table.get(table.getName()).writeToDataSource(conn);
			}
			commit = true;

		} finally {
			if (commit) {
				conn.commitTransaction();
			} else {
				try {
					try {
						if (registerTable != null) {
							conn.deleteTable(registerTable.getName());
						}
					} finally {
						conn.rollbackTransaction();
					}
				} finally {
					name2Table.remove(table.getName());
				}
			}
		}
	}

	private boolean tableExists(final String name, final boolean lookAtName2Table, final Connector conn) throws SQLException {
		final RenamedTable renamedTable = name2Table.get(name);
		if (lookAtName2Table && renamedTable == null) {
			return false;
		}
		return conn.getTableInfo((renamedTable != null ? renamedTable.getSqlName() : RegisterConstants.get().escapeTableName(name))) != null;
	}

	private String checkColumnName(final String columnName) throws SQLException {
		if (cachedAllowedColumnNames.contains(columnName)) {
			return columnName;
		} else {
			final String checkedColumnName = checkColumnNameHard(columnName);
			if (checkedColumnName != null) {
				cachedAllowedColumnNames.add(checkedColumnName);
			}
			return checkedColumnName;
		}
	}

	/**
	 * Tries to create a temporary table with the given column, insert a value into it and read it back.
	 * 
	 * @param columnName column name to check whether it is allowed or not
	 * @return columnName if it is allowed, null otherwise
	 */
	private String checkColumnNameHard(final String columnName) throws SQLException {
		final Boolean checkTableName = tableDefinitionValidator.checkColumnName(columnName);
		if (checkTableName != null) {
			return checkTableName ? columnName : null;
		}

		final Connector conn = Connector.getConnector(DataSourceImpl.create(dataSource, null, null));
		try {
			conn.open(false);
			try {

				// check if column could be in a table
				final String tmpTableName = tools.createValidSqlNonExistentTableName(conn);
				try {
					{
						final Table tmpTable = new Table(tmpTableName);
						tmpTable.addColumn(columnName, String.class);

						conn.createTable(tmpTable);
						if (!conn.tableExists(tmpTableName)) {
							return null;
						}
					}

					try (PreparedStatement psInsert = conn.prepareStatement("insert into " + tmpTableName + "(" + columnName + ") values(?)")) {
						psInsert.setString(1, "a");
						psInsert.execute();
					}

					try (PreparedStatement ps = conn.prepareStatement("select " + columnName + " from " + tmpTableName);
					        ResultSet rs = ps.executeQuery()) {
						rs.next();
						rs.getString(1);
					}
					return columnName;
				} finally {
					conn.deleteTable(tmpTableName);
				}
			} catch (final SQLException e) {
				// intentionally dropped
			}
			return null;
		} finally {
			conn.close();
		}
	}

	private Table registerTable(final ITable table, final ITableNameSetter tableNameSetter,
	        final IColumnNameSetter columnNameSetter, final Connector connector) throws SQLException {
		final String sqlTableName = (connector == null ? table.getName() : tools.createTableName(table.getName(), connector))
		        .toLowerCase();
		final RenamedTable renamedTable = new RenamedTable(table.getName(), sqlTableName, tools);
		name2Table.registerTable(renamedTable);

		final Table at = new Table(sqlTableName);
		int i = 1;
		final Collection<String> alreadyUsedNames = new CaseInsensitiveSet();
		if (columnNameSetter != null) {
			for (final IColumn c : table.getColumns()) {
				final String sqlName = columnNameSetter.getSqlName(c.getName());
				if (sqlName != null) {
					alreadyUsedNames.add(sqlName);
				}
			}
		}

		for (final IColumn c : table.getColumns()) {
			final String alreadySetSqlName = columnNameSetter != null ? columnNameSetter.getSqlName(c.getName()) : null;
			String sqlColumnName = alreadySetSqlName == null
			        ? (connector == null ? c.getName() : checkColumnName(c.getName()))
			        : alreadySetSqlName;
			sqlColumnName = sqlColumnName == null ? null : sqlColumnName.toLowerCase();
			if (sqlColumnName != null) {
				alreadyUsedNames.add(sqlColumnName);
			} else {
				do {
					sqlColumnName = "c" + i++;
				} while (alreadyUsedNames.contains(sqlColumnName));
			}

			renamedTable.addColumn(c.getName(), sqlColumnName);

			if (c.getSize() != null) {
				at.addColumn(sqlColumnName, c.getType(), c.getSize(), c.isRequired());
			} else {
				at.addColumn(sqlColumnName, c.getType(), c.isRequired());
			}

			if (c.isPk()) {
				at.setPrimaryKeyColumn(sqlColumnName);
			}
		}

		for (final IIndex index : table.getIndices()) {
			final Table.Index ai = at.addIndex(index.name(), index.isUnique());
			index.columns().forEach(c -> renamedTable.getColumnSqlName(c.getName()).map(ai::addComponent)
			        .orElseThrow(RuntimeException::new));
		}

		if (tableNameSetter != null) {
			tableNameSetter.setName(renamedTable.getSqlName());
		}

		for (final Column c : renamedTable.getColumns()) {
			if (columnNameSetter != null) {
				if (columnNameSetter.getSqlName(c.getName()) == null) {
					columnNameSetter.setName(c.getName(), c.getSqlName());
				}
			}
		}

		return at;
	}

	public boolean dropTable(final String name) throws SQLException {
		return dropTables(t -> t.hasName(name), false).size() == 1;
	}

	Collection<String> dropTablesByPrefix(final String prefix) throws SQLException {
		final Collection<String> droppedTableNames = new ArrayList<>();
		for (final RenamedTable t : dropTables(t -> t.hasPrefix(prefix), false)) {
			droppedTableNames.add(t.getName());
		}
		return droppedTableNames;
	}

	private Collection<RenamedTable> dropTable(final RenamedTable st, final boolean ignoreDropTableError) throws SQLException {
		return dropTables(t -> t.equals(st), ignoreDropTableError);
	}

	private Collection<RenamedTable> dropTables(final ITableMatcher matcher, final boolean ignoreDropTableError)
	        throws SQLException {

		return runWithConnector(conn -> {
			try {
				final Collection<RenamedTable> tablesToDelete;
				synchronized (this) {
					tablesToDelete = new ArrayList<>();
					for (final RenamedTable table : name2Table.values()) {
						if (matcher.matches(table)) {
							tablesToDelete.add(table);
						}
					}
					dropTables(conn, tablesToDelete, ignoreDropTableError);
				}
				return tablesToDelete;
			} catch (final Throwable t) {
				fatal("Dropping tables.", t);
				throw new SQLException(t);
			}
		}, true);
	}

	private void dropTables(final Connector conn, final Collection<RenamedTable> tablesToDelete, final boolean ignoreDropTableError)
	        throws SQLException {
		final Collection<RenamedTable> droppedTables = new ArrayList<>();
		final Collection<RenamedTable> notDroppedTables = new ArrayList<>();

		for (final RenamedTable table : tablesToDelete) {

			try {
				conn.deleteTable(table.getSqlName());
			} catch (final SQLException e) {
				// ignored on request; the table existence is checked below
				if (!ignoreDropTableError) {
					throw e;
				}
			}
			if (conn.tableExists(table.getSqlName())) {
				notDroppedTables.add(table);
			} else {
				droppedTables.add(table);
			}
		}

		for (final RenamedTable table : droppedTables) {
			table.drop(conn);
			name2Table.remove(table.getName());
		}
		if (!notDroppedTables.isEmpty()) {
			final StringBuilder b = new StringBuilder();
			for (final RenamedTable t : notDroppedTables) {
				b.append(t.getName()).append(" ");
			}

			final String message = "Tables " + b.toString() + " were not dropped.";
			if (!ignoreDropTableError) {
				throw new SQLException(message);
			}
			messageReporter.error(message);
		}
	}

	private static boolean isTmpTableName(final String name) {
		return name != null && name.startsWith("\u0000");
	}

	private void safeClose(final boolean commit, final Connector conn) throws SQLException {
		try {
			if (commit) {
				conn.commitTransaction();
			} else {
				conn.rollbackTransaction();
			}
		} finally {
			conn.close();
		}
	}

	public synchronized void renameTable(final String tableToBeRenamedName, final String targetNameTableName,
	        final ITableNameSetter tableNameSetter) throws SQLException {

		runWithConnector(conn -> {
			synchronized (this) {
				renameTable(tableToBeRenamedName, targetNameTableName, conn);
				if (tableNameSetter != null) {
					tableNameSetter.setName(name2Table.get(targetNameTableName).getSqlName());
				}
			}
			return null;
		}, true);
	}

	private void renameTable(final String tableToBeRenamedName, final String targetNameTableName, final Connector conn)
	        throws SQLException {

		final RenamedTable tableToBeRenamed = name2Table.get(tableToBeRenamedName);
		if (tableToBeRenamed == null) {
			throw new SQLException("Table '" + tableToBeRenamedName + "' can't be renamed to '" + targetNameTableName
			        + "' because it does not exist.");
		}
		if (tableExist(targetNameTableName)) {
			throw new SQLException("Table '" + tableToBeRenamedName + "' can't be renamed to '" + targetNameTableName
			        + "' because the target table already exists.");
		}

		try {
			final Table sqlTableToBeRenamed = new Table(tableToBeRenamed.getSqlName());

			final IDmdTableInfo tableInfo = conn.getTableInfo(tableToBeRenamed.getSqlName());
			for (final Column c : tableToBeRenamed.getColumns()) {
				final IDmdColumn sqlColumn = tableInfo.getColumnByName(c.getSqlName());

				sqlTableToBeRenamed.addColumn(c.getSqlName(), String.class, sqlColumn.getSize(), !sqlColumn.isNullable());
			}
			if (tableInfo.getPrimaryKey() != null) {
				for (final IDmdPrimaryKey pkc : tableInfo.getPrimaryKey()) {
					sqlTableToBeRenamed.setPrimaryKeyColumn(pkc.getColumnName().toLowerCase());
				}
			}

			tableToBeRenamed.renamedTo(targetNameTableName, conn);
			conn.renameTable(sqlTableToBeRenamed, tableToBeRenamed.sqlName);

			name2Table.remove(tableToBeRenamedName);
			name2Table.registerTable(tableToBeRenamed);
		} catch (final Throwable t) {
			fatal("Renaming table '" + tableToBeRenamedName + "' to '" + targetNameTableName + "'.", t);
			throw new SQLException(t);
		}
	}

	private static String getTmpTableName(final String name) {
		return "\u0000" + name;
	}

	private String createTmpTableName() throws SQLException {
		String tmpTableName;
		do {
			tmpTableName = getTmpTableName("t" + (tmpTableCounter++));
		} while (tableExist(tmpTableName));
		return tmpTableName;
	}

	private boolean tableExist(final String tmpTableName) throws SQLException {
		for (final RenamedTable t : name2Table.values()) {
			if (t.getName().equalsIgnoreCase(tmpTableName)) {
				return true;
			}
		}
		return false;
	}

	String createTmpTable(final ITable table, final ITableNameSetter tableNameSetter, final IColumnNameSetter columnNameSetter)
	        throws SQLException {
		return runWithConnector(conn -> {
			synchronized (this) {
				final String tmpTableName;
				try {

					tmpTableName = createTmpTableName();

					createTable(new ITable() {
						@Override
						public String getName() {
							return tmpTableName;
						}

						@Override
						public Collection<IColumn> getColumns() {
							return table.getColumns();
						}

						@Override
						public Iterable<IIndex> getIndices() {
							return table.getIndices();
						}
					}, tableNameSetter, columnNameSetter, true, conn);
				} catch (final Throwable t) {
					fatal("Creating tmp table.", t);
					throw new SQLException(t);
				}

				return tmpTableName;
			}
		}, true);

	}

	synchronized String generateValidSqlName(final String prefixName, final Set<String> existingNames,
	        final Set<String> existingSqlNames) throws SQLException {

		final Set<String> allExistingNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		allExistingNames.addAll(existingSqlNames);
		allExistingNames.addAll(existingNames);

		{
			final String generatedName = generateNonExistentName(allExistingNames, prefixName);
			if (checkColumnName(generatedName) != null) {
				return generatedName;
			}
		}
		{
			final String generatedName = generateNonExistentName(allExistingNames, "a" + prefixName);
			if (checkColumnName(generatedName) != null) {
				return generatedName;
			}
		}
		{
			final String generatedName = generateNonExistentName(allExistingNames,
			        "a" + prefixName.substring(0, Math.min(5, prefixName.length())));
			if (checkColumnName(generatedName) != null) {
				return generatedName;
			}
		}
		{
			return generateNonExistentName(allExistingNames, "a" + prefixName);
		}
	}

	private String generateNonExistentName(final Set<String> existingNames, final String prefixName) {
		for (char c = 'a'; c < 'z'; c++) {
			final String generatedName = prefixName + c;
			if (!existingNames.contains(generatedName)) {
				return generatedName;
			}
		}
		for (char c = 'a'; c < 'z'; c++) {
			for (char c1 = 'a'; c1 < 'z'; c1++) {
				for (char c2 = 'a'; c2 < 'z'; c2++) {
					final String generatedName = prefixName + c + c1 + c2;
					if (!existingNames.contains(generatedName)) {
						return generatedName;
					}
				}
			}
		}
		throw new IllegalStateException("Internal error: unable to generate non-existing name.");
	}

	private interface ITableMatcher {
		boolean matches(RenamedTable table);
	}

	private interface IConnectorRunner<T> {
		T run(Connector conn) throws SQLException;
	}

	private static class TablesContainer {
		private final Map<String, RenamedTable> name2Table = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

		public RenamedTable remove(final String tableName) {
			return name2Table.remove(tableName);
		}

		public Collection<RenamedTable> values() {
			return name2Table.values();
		}

		boolean existsBySqlName(final String sqlTableName) {
			for (final RenamedTable t : name2Table.values()) {
				if (sqlTableName.equals(t.getSqlName())) {
					return true;
				}
			}
			return false;
		}

		public RenamedTable get(final String name) {
			return name2Table.get(name);
		}

		void registerTable(final RenamedTable table) {
			name2Table.put(table.getName(), table);
		}

		void clear() {
			name2Table.clear();
		}

	}

	public static IRdmReservedNames getReservedNames() {
		final RdmReservedNamesCollection rn = new RdmReservedNamesCollection();
		rn.registerTableName("cs");
		rn.registerTableName("ts");
		return rn;
	}
}
