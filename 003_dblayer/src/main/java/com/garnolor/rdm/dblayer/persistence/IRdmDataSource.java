package com.garnolor.rdm.dblayer.persistence;

import com.garnolor.core.sql.jdbc.IJdbcIOStrategy;
import com.garnolor.dqc.commons.logging.loggers.ILogger;

import java.sql.SQLException;
import java.util.Set;

/**
 * One JDBC data source with its tables register. The dialect comes from the JDBC metadata.
 */
public interface IRdmDataSource {
	/**
	 * Builds the persistence layer of the data source's dialect.
	 */
	IRdmPersistenceLayer createPersistenceLayer(ILogger logger) throws SQLException;

	IRdmDbInfo getDbInfo();

	/**
	 * Drops every temporary table of the register except those whose SQL name is excluded.
	 */
	void dropAllTempTables(Set<String> excludedSqlNames) throws SQLException;

	/**
	 * Chooses how values of a column type are bound and read on this database.
	 */
	interface IRdmAccessStrategyOverrider {
		IJdbcIOStrategy getAccessStrategy(RdmColumnType type);
	}
}
