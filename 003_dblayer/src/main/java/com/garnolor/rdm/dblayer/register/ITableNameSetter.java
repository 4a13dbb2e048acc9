package com.garnolor.rdm.dblayer.register;

/**
 * Receives the SQL name the register gave a table.
 */
public interface ITableNameSetter {
	void setName(String sqlName);
}
