/*
 * Wraps a database column so that getColumnName gives the logical name, while getSqlColumnName,
 * size, type, nullability and decimals are read through to the wrapped column; the table name is
 * kept as given.
 */
package com.garnolor.rdm.dblayer.register;

import com.garnolor.dqc.commons.sql.IDmdColumn;

/**
 * A database column seen under its logical name.
 */
public class RegisteredTableColumn implements IDmdColumn {
	private final IDmdColumn column;
	private final String name;
	private final String tableName;

	public RegisteredTableColumn(IDmdColumn column, String name, String tableName) {
		this.column = column;
		this.name = name;
		this.tableName = tableName;
	}

	@Override
	public String getColumnName() {
		return name;
	}

	/**
	 * Code that builds SQL needs this name, not getColumnName, which returns the logical one.
	 */
	public String getSqlColumnName() {
		return column.getColumnName();
	}

	public String getTableName() {
		return tableName;
	}

	@Override
	public int getSize() {
		return column.getSize();
	}

	@Override
	public boolean isNullable() {
		return column.isNullable();
	}

	@Override
	public int getType() {
		return column.getType();
	}

	@Override
	public int getDecimals() {
		return column.getDecimals();
	}
}
