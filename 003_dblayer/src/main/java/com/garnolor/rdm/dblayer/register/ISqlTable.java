package com.garnolor.rdm.dblayer.register;

import java.util.Collection;

/**
 * A registered table as the database has it, with logical and SQL names.
 */
public interface ISqlTable {
	String getName();

	String getSqlName();

	Collection<ISqlColumn> getColumns();

	/**
	 * @return the column of that logical name (compared without regard to case), or null
	 */
	ISqlColumn getColumn(String name);

	/**
	 * @return the column of that SQL name (compared without regard to case), or null
	 */
	ISqlColumn getColumnBySqlName(String sqlName);

	/**
	 * @return logical names of the primary key columns, in key order; empty when there is none
	 */
	Collection<String> getPkColumnNames();
}
