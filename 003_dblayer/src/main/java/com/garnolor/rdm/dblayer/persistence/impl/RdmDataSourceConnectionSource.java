/*
 * Gives connections for work outside a transaction: each call takes a fresh connection from the
 * layer's data source and switches auto-commit on if it came with it off. Closing goes through
 * safeClose, which rolls back only when auto-commit is off, then closes and logs failures with the
 * layer's logger.
 */
package com.garnolor.rdm.dblayer.persistence.impl;

import com.garnolor.rdm.dblayer.persistence.RdmSqlUtil;
import com.garnolor.rdm.dblayer.persistence.sql.IRdmSqlConnectionSource;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Connections for work outside a transaction: a new auto-commit connection each time, closed
 * after use.
 */
public class RdmDataSourceConnectionSource implements IRdmSqlConnectionSource {
	private final RdmPersistenceLayer layer;

	public RdmDataSourceConnectionSource(RdmPersistenceLayer layer) {
		this.layer = layer;
	}

	@Override
	public Connection openConnection() throws SQLException {
		DataSource ds = layer.getDataSource();
		Connection c = ds.getConnection();
		if (!c.getAutoCommit()) {
			c.setAutoCommit(true);
		}
		return c;
	}

	@Override
	public void closeConnection(Connection connection) {
		RdmSqlUtil.safeClose(null, connection, layer.getLogger());
	}
}
