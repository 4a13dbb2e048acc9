package com.garnolor.rdm.dblayer.register;

/**
 * A registered column as the database has it.
 */
public interface ISqlColumn {
	String getName();

	String getSqlName();

	/**
	 * @return the JDBC type (java.sql.Types)
	 */
	int getType();

	int getSize();

	int getDecimals();

	boolean isNullable();
}
