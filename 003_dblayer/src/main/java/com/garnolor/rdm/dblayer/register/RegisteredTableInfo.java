/*
 * Wraps a table so that it reports its logical name and a given set of columns, while
 * getSqlTableName reads the wrapped table's own name. Column lookup matches logical names ignoring
 * case. getPrimaryKey maps each SQL key column back to a logical name through the
 * RegisteredTableColumn entries of that set.
 */
package com.garnolor.rdm.dblayer.register;

import com.garnolor.dqc.commons.sql.IDmdColumn;
import com.garnolor.dqc.commons.sql.IDmdPrimaryKey;
import com.garnolor.dqc.commons.sql.IDmdTableInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A database table seen under its logical name, its columns under theirs.
 */
public class RegisteredTableInfo implements IDmdTableInfo {
	private final String name;
	private final IDmdTableInfo tableInfo;
	private final Collection<IDmdColumn> columns;

	public RegisteredTableInfo(String name, IDmdTableInfo tableInfo, Collection<IDmdColumn> columns) {
		this.name = name;
		this.tableInfo = tableInfo;
		this.columns = columns;
	}

	@Override
	public String getTableName() {
		return name;
	}

	public String getSqlTableName() {
		return tableInfo.getTableName();
	}

	@Override
	public Collection<IDmdColumn> getColumns() {
		return columns;
	}

	@Override
	public IDmdColumn getColumnByName(String columnName) {
		// Returns the first match; null when none matches, as with an empty column set.
		for (IDmdColumn c : columns) {
			if (c.getColumnName().equalsIgnoreCase(columnName)) {
				return c;
			}
		}
		return null;
	}

	/**
	 * The key columns under their logical names.
	 */
	@Override
	public Collection<IDmdPrimaryKey> getPrimaryKey() {
		Collection<IDmdPrimaryKey> pk = tableInfo.getPrimaryKey();
		if (pk == null) {
			return null;
		}
		List<IDmdPrimaryKey> out = new ArrayList<>();
		for (IDmdPrimaryKey k : pk) {
			// A key column that no registered column maps keeps its SQL name; when several match,
			// the last one wins.
			String logical = k.getColumnName();
			for (IDmdColumn c : columns) {
				if (c instanceof RegisteredTableColumn && ((RegisteredTableColumn) c).getSqlColumnName().equalsIgnoreCase(k.getColumnName())) {
					logical = c.getColumnName();
				}
			}
			final String n = logical;
			out.add(() -> n);
		}
		return out;
	}
}
