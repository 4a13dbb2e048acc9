/*
 * Database operations the alterer relies on: resolving handles for existing or temporary tables,
 * dropping and renaming tables, and copying columns between handles; each can throw SQLException.
 */
package com.garnolor.rdm.model.alterer;

import java.sql.SQLException;
import java.util.Collection;

public interface ITableCreator<T> {

	ITableHandle getTable(PhysicalDbTableInfo<T> tableStr) throws SQLException;

	ITableHandle createTmpTable(PhysicalDbTableInfo<T> tableStr) throws SQLException;
	
	void dropTable(ITableHandle table) throws SQLException;
	
	void renameTable(ITableHandle to, PhysicalDbTableInfo<T> tableStr) throws SQLException;
	
	long insertIntoTable(ITableHandle to, ITableHandle from, Collection<String> toCols, Collection<String> fromCols) throws SQLException;
	
	public interface ITableHandle {
		String getName();
	}
	
}
