package com.garnolor.rdm.dblayer.persistence;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.mdm.be.shared.sql.RdmSqlException;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * A statement that holds one connection of its own, opened on first use with auto-commit off.
 * The subclass commits and closes it.
 */
public abstract class AbstractStatementConnection {
	private final DataSource dataSource;
	private final ILogger logger;
	protected final IRdmStatementsInternal statements;
	private Connection connection;

	protected AbstractStatementConnection(DataSource dataSource, ILogger logger, IRdmStatementsInternal statements) {
		this.dataSource = dataSource;
		this.logger = logger;
		this.statements = statements;
	}

	protected Connection getConnection() {
		if (connection == null) {
			try {
				connection = dataSource.getConnection();
				connection.setAutoCommit(false);
			} catch (SQLException e) {
				throw new RdmSqlException(e);
			}
		}
		return connection;
	}

	protected ILogger getLogger() {
		return logger;
	}
}
