package com.garnolor.rdm.dblayer.register;

import com.garnolor.dqc.io.jdbc.Connector;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * One registered table: its logical name, its SQL name and the SQL names of its columns, kept in
 * the register tables ts(tn, rtn) and cs(tn, cn, rcn).
 */
public class RenamedTable {
	private String name;
	/* package */ String sqlName;
	private final RegisterTools tools;
	private final Map<String, Column> columns = new LinkedHashMap<>();

	public RenamedTable(String name, String sqlName, RegisterTools tools) {
		this.name = name;
		this.sqlName = sqlName;
		this.tools = tools;
	}

	public String getName() {
		return name;
	}

	public String getSqlName() {
		return sqlName;
	}

	public boolean hasName(String n) {
		return name.equalsIgnoreCase(n);
	}

	public boolean hasPrefix(String prefix) {
		return name.toLowerCase().startsWith(prefix.toLowerCase());
	}

	public void addColumn(String columnName, String columnSqlName) {
		columns.put(columnName.toLowerCase(), new Column(columnName, columnSqlName));
	}

	public Collection<Column> getColumns() {
		return Collections.unmodifiableCollection(new ArrayList<>(columns.values()));
	}

	public Optional<String> getColumnSqlName(String columnName) {
		return Optional.ofNullable(columns.get(columnName.toLowerCase())).map(Column::getSqlName);
	}

	/**
	 * @return the column of that SQL name (compared without regard to case), or null
	 */
	public Column getColumnBySqlName(String columnSqlName) {
		for (Column c : columns.values()) {
			if (c.getSqlName().equalsIgnoreCase(columnSqlName)) {
				return c;
			}
		}
		return null;
	}

	/**
	 * Replaces the table's rows in the register tables by its current state.
	 */
	public void writeToDataSource(Connector conn) throws SQLException {
		delete(conn);
		String tn = RegisterConstants.get().escapeTableName(name);
		try (PreparedStatement ps = conn.prepareStatement("insert into ts(tn, rtn) values(?, ?)")) {
			ps.setString(1, tn);
			ps.setString(2, sqlName);
			ps.executeUpdate();
		}
		try (PreparedStatement ps = conn.prepareStatement("insert into cs(tn, cn, rcn) values(?, ?, ?)")) {
			for (Column c : columns.values()) {
				ps.setString(1, tn);
				ps.setString(2, c.getName());
				ps.setString(3, c.getSqlName());
				ps.addBatch();
			}
			if (!columns.isEmpty()) {
				ps.executeBatch();
			}
		}
	}

	/**
	 * Removes the table from the register tables (not from the database).
	 */
	public void drop(Connector conn) throws SQLException {
		delete(conn);
	}

	/**
	 * Gives the table a new logical name and a new SQL name made from it, and rewrites its
	 * register rows. The caller renames the database table to the new sqlName.
	 */
	public void renamedTo(String newName, Connector conn) throws SQLException {
		delete(conn);
		this.name = newName;
		this.sqlName = tools.createTableName(newName, conn);
		writeToDataSource(conn);
	}

	private void delete(Connector conn) throws SQLException {
		String tn = RegisterConstants.get().escapeTableName(name);
		try (PreparedStatement ps = conn.prepareStatement("delete from cs where tn = ?")) {
			ps.setString(1, tn);
			ps.executeUpdate();
		}
		try (PreparedStatement ps = conn.prepareStatement("delete from ts where tn = ?")) {
			ps.setString(1, tn);
			ps.executeUpdate();
		}
	}

	@Override
	public String toString() {
		return name + "->" + sqlName;
	}
}
