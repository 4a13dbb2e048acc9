package com.garnolor.rdm.dblayer.register;

/**
 * Receives the SQL names the register gave columns, and tells which columns already have one.
 */
public interface IColumnNameSetter {
	void setName(String name, String sqlName);

	/**
	 * @return the SQL name already known for the column, or null
	 */
	String getSqlName(String name);
}
