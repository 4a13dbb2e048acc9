/*
 * Carries out the table steps of a model alteration through the layer's tables register, naming
 * tables and columns by their logical names. Each table is reached through an RdmHandle, which
 * reads from the register the table's SQL name and a map of its column SQL names. getTable,
 * createTmpTable and renameTable fill or refresh that handle. insertIntoTable translates logical
 * column names through those maps, so the handles it gets must have been read first.
 * createTmpTable builds a physical table from the structure, registers it under a temporary name
 * and passes it to the layer's hooks with the before and after runners.
 */
package com.garnolor.rdm.dblayer.persistence.impl;

import com.garnolor.rdm.dblayer.persistence.IRdmAfterTableCreateSqlRunner;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.register.IColumnNameSetter;
import com.garnolor.rdm.dblayer.register.ISqlTable;
import com.garnolor.rdm.model.alterer.ITableColumn;
import com.garnolor.rdm.model.alterer.ITableCreator;
import com.garnolor.rdm.model.alterer.PhysicalDbTableInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Table operations of the model alteration, through the tables register: tables and columns
 * are named by their logical names.
 */
public class RdmDbTableCreator implements ITableCreator<RdmColumnType> {
	private final RdmPersistenceLayer layer;
	private final IRdmAfterTableCreateSqlRunner before;
	private final IRdmAfterTableCreateSqlRunner after;

	public RdmDbTableCreator(RdmPersistenceLayer layer, IRdmAfterTableCreateSqlRunner before, IRdmAfterTableCreateSqlRunner after) {
		this.layer = layer;
		this.before = before;
		this.after = after;
	}

	/**
	 * @return the existing table of that name, or null when there is none
	 */
	@Override
	public ITableHandle getTable(PhysicalDbTableInfo<RdmColumnType> tableStr) throws SQLException {
		RdmHandle h = new RdmHandle(tableStr.getName());
		// read returns false when the register has no table of that name, which becomes the null
		// result.
		return h.read() ? h : null;
	}

	/**
	 * Creates the structure under a temporary name.
	 */
	@Override
	public ITableHandle createTmpTable(PhysicalDbTableInfo<RdmColumnType> tableStr) throws SQLException {
		RdmDbPhysicalTable t = (RdmDbPhysicalTable) layer.createTable(tableStr.getName());
		for (ITableColumn<RdmColumnType> c : tableStr.getColumns()) {
			t.registerColumn(c.getName(), c.getType(), c.getDbSizeType());
		}
		for (ITableColumn<RdmColumnType> c : tableStr.getPkColumns()) {
			// Passing true keeps the key columns added earlier, so a key of several columns keeps
			// all of them in the structure's order.
			t.setColumnPk(true, t.getColumn(c.getName()));
		}
		// The register chooses the temporary name and sets the table's SQL name through
		// t::setSqlName.
		String tmpName = layer.getTablesRegister().createTmpTable(layer.toTable(t), t::setSqlName, null);
		// The register name must become the temporary name, since the register now knows the table
		// by it and not by the logical name.
		t.setRegisterName(tmpName);
		layer.runHooks(t, before, after);
		RdmHandle h = new RdmHandle(tmpName);
		// The read fills the handle's SQL names under the temporary name, so insertIntoTable can
		// translate the columns of the new table.
		h.read();
		return h;
	}

	@Override
	public void dropTable(ITableHandle table) throws SQLException {
		layer.getTablesRegister().dropTable(table.getName());
	}

	/**
	 * Gives the table the name of the structure (the table of that name must be gone).
	 */
	@Override
	public void renameTable(ITableHandle to, PhysicalDbTableInfo<RdmColumnType> tableStr) throws SQLException {
		layer.getTablesRegister().renameTable(to.getName(), tableStr.getName(), null);
		// The handle takes the structure's name and reads again, so its SQL name and column map
		// belong to the renamed table.
		if (to instanceof RdmHandle) {
			((RdmHandle) to).name = tableStr.getName();
			((RdmHandle) to).read();
		}
	}

	/**
	 * insert into to(toCols) select fromCols from from, columns by logical name.
	 */
	@Override
	public long insertIntoTable(ITableHandle to, ITableHandle from, Collection<String> toCols, Collection<String> fromCols) throws SQLException {
		RdmHandle t = (RdmHandle) to;
		RdmHandle f = (RdmHandle) from;
		StringBuilder b = new StringBuilder("insert into ").append(t.sqlName).append('(');
		join(b, t, toCols);
		b.append(") select ");
		join(b, f, fromCols);
		// For example, toCols [Code] and fromCols [Code] give "insert into <to>(<sql of code>)
		// select <sql of code> from <from>", with both columns looked up in their own handles.
		b.append(" from ").append(f.sqlName);
		Connection c = layer.getConnectionSource().openConnection();
		try (PreparedStatement ps = c.prepareStatement(b.toString())) {
			return ps.executeUpdate();
		} finally {
			// The connection goes back to the source even when preparing or executing fails; the
			// result is the JDBC update count.
			layer.getConnectionSource().closeConnection(c);
		}
	}

	private static void join(StringBuilder b, RdmHandle h, Collection<String> cols) throws SQLException {
		Iterator<String> it = cols.iterator();
		while (it.hasNext()) {
			String n = it.next();
			// The key is lowercased, as read stores it, so logical names match regardless of case.
			String s = h.columns.get(n.toLowerCase());
			if (s == null) {
				// An unknown column fails before any SQL is sent.
				throw new SQLException("Table '" + h.name + "' has no column '" + n + "'.");
			}
			b.append(s).append(it.hasNext() ? ", " : "");
		}
	}

	private final class RdmHandle implements ITableHandle {
		private String name;
		private String sqlName;
		/**
		 * Maps each lowercased logical column name to its SQL name.
		 */
		private final Map<String, String> columns = new HashMap<>();

		RdmHandle(String name) {
			this.name = name;
		}

		/**
		 * Reads the SQL names from the register.
		 *
		 * @return false when the table does not exist
		 */
		boolean read() throws SQLException {
			// Clearing the map keeps a read after a rename from holding on to column names of the
			// old table.
			columns.clear();
			// initTable reports the table's SQL name through the lambda and each column's SQL name
			// through setName.
			ISqlTable t = layer.getTablesRegister().initTable(name, n -> sqlName = n, new IColumnNameSetter() {
				@Override
				public void setName(String columnName, String columnSqlName) {
					columns.put(columnName.toLowerCase(), columnSqlName);
				}

				@Override
				public String getSqlName(String columnName) {
					return columns.get(columnName.toLowerCase());
				}
			});
			return t != null;
		}

		@Override
		public String getName() {
			return name;
		}
	}
}
