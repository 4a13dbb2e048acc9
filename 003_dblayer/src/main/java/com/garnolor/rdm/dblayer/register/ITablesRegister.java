package com.garnolor.rdm.dblayer.register;

import com.garnolor.dqc.commons.sql.IDmdColumn;
import com.garnolor.dqc.commons.sql.IDmdPrimaryKey;
import com.garnolor.dqc.commons.sql.IDmdTableInfo;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The persistent map from logical table and column names to SQL names, and the tables it created.
 */
public interface ITablesRegister {
	/**
	 * Creates and registers the table; the setters receive the SQL names.
	 */
	void createTable(ITable table, ITableNameSetter tableNameSetter, IColumnNameSetter columnNameSetter) throws SQLException;

	/**
	 * @return the registered table as the database has it, or null when it is not registered or
	 *         does not exist; the setters receive the SQL names
	 */
	ISqlTable initTable(String name, ITableNameSetter tableNameSetter, IColumnNameSetter columnNameSetter) throws SQLException;

	/**
	 * initTable for several tables at once; a table that does not exist maps to null.
	 */
	Map<IRdmPersistenceLayer.IRdmPhysicalTable, ISqlTable> getTables(Collection<IRdmPersistenceLayer.IRdmPhysicalTable> tables,
			Map<IRdmPersistenceLayer.IRdmPhysicalTable, ITableNameSetter> table2tableNameSetter,
			Map<IRdmPersistenceLayer.IRdmPhysicalTable, IColumnNameSetter> table2columnNameSetter) throws SQLException;

	/**
	 * @return true when the table was registered and is dropped
	 */
	boolean dropTable(String name) throws SQLException;

	void renameTable(String tableToBeRenamed, String targetNameTable, ITableNameSetter tableNameSetter) throws SQLException;

	/**
	 * Creates a table under a new temporary name.
	 *
	 * @return the temporary logical name
	 */
	String createTmpTable(ITable table, ITableNameSetter tableNameSetter, IColumnNameSetter columnNameSetter) throws SQLException;

	String generateValidSqlName(String prefixName, Set<String> existingNames, Set<String> existingSqlNames) throws SQLException;

	/**
	 * Drops every temporary table except those whose SQL name is excluded.
	 */
	void dropAllTempTables(Collection<String> excludedNames) throws SQLException;

	void reinitialize() throws SQLException;

	/**
	 * The table info as an ISqlTable; null stays null.
	 */
	default ISqlTable toSqlTable(String name, IDmdTableInfo tableInfo) {
		if (tableInfo == null) {
			return null;
		}
		final String sqlName = tableInfo instanceof RegisteredTableInfo ? ((RegisteredTableInfo) tableInfo).getSqlTableName()
				: tableInfo.getTableName();
		final List<ISqlColumn> columns = new ArrayList<>();
		for (IDmdColumn c : tableInfo.getColumns()) {
			final String sqlColumnName = c instanceof RegisteredTableColumn ? ((RegisteredTableColumn) c).getSqlColumnName() : c.getColumnName();
			columns.add(new ISqlColumn() {
				@Override
				public String getName() {
					return c.getColumnName();
				}

				@Override
				public String getSqlName() {
					return sqlColumnName;
				}

				@Override
				public int getType() {
					return c.getType();
				}

				@Override
				public int getSize() {
					return c.getSize();
				}

				@Override
				public int getDecimals() {
					return c.getDecimals();
				}

				@Override
				public boolean isNullable() {
					return c.isNullable();
				}
			});
		}
		final List<String> pk = new ArrayList<>();
		if (tableInfo.getPrimaryKey() != null) {
			for (IDmdPrimaryKey k : tableInfo.getPrimaryKey()) {
				pk.add(k.getColumnName());
			}
		}
		return new ISqlTable() {
			@Override
			public String getName() {
				return name;
			}

			@Override
			public String getSqlName() {
				return sqlName;
			}

			@Override
			public Collection<ISqlColumn> getColumns() {
				return Collections.unmodifiableList(columns);
			}

			@Override
			public ISqlColumn getColumn(String columnName) {
				for (ISqlColumn c : columns) {
					if (c.getName().equalsIgnoreCase(columnName)) {
						return c;
					}
				}
				return null;
			}

			@Override
			public ISqlColumn getColumnBySqlName(String columnSqlName) {
				for (ISqlColumn c : columns) {
					if (c.getSqlName().equalsIgnoreCase(columnSqlName)) {
						return c;
					}
				}
				return null;
			}

			@Override
			public Collection<String> getPkColumnNames() {
				return Collections.unmodifiableList(pk);
			}
		};
	}

	/**
	 * toSqlTable for each of the tables, under its logical name.
	 */
	default Map<IRdmPersistenceLayer.IRdmPhysicalTable, ISqlTable> toSqlTables(Collection<IRdmPersistenceLayer.IRdmPhysicalTable> tables,
			Map<IRdmPersistenceLayer.IRdmPhysicalTable, IDmdTableInfo> table2tableInfo) {
		Map<IRdmPersistenceLayer.IRdmPhysicalTable, ISqlTable> out = new HashMap<>();
		for (IRdmPersistenceLayer.IRdmPhysicalTable t : tables) {
			out.put(t, toSqlTable(t.getName(), table2tableInfo.get(t)));
		}
		return out;
	}
}
