package com.garnolor.rdm.dblayer.register;

/**
 * A registered column: logical name and SQL name.
 */
public class Column {
	private final String name;
	private final String sqlName;

	public Column(String name, String sqlName) {
		this.name = name;
		this.sqlName = sqlName;
	}

	public String getName() {
		return name;
	}

	public String getSqlName() {
		return sqlName;
	}
}
