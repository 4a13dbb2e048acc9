package com.garnolor.rdm.dblayer.persistence;

import com.garnolor.dqc.io.jdbc.Connector;

import java.sql.SQLException;

/**
 * Runs SQL on a table that was just created, in the same open connector.
 */
public interface IRdmAfterTableCreateSqlRunner {
	IRdmAfterTableCreateSqlRunner EMPTY = (tableName, sqlTableName, conn) -> {
	};

	void run(String tableName, String sqlTableName, Connector conn) throws SQLException;
}
