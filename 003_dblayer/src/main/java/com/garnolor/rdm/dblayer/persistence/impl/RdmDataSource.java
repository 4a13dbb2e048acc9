package com.garnolor.rdm.dblayer.persistence.impl;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.rdm.dblayer.persistence.IRdmDataSource;
import com.garnolor.rdm.dblayer.persistence.IRdmDbInfo;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.RdmDatabaseType;
import com.garnolor.rdm.dblayer.register.IFatalMessageReporter;
import com.garnolor.rdm.dblayer.register.IRdmTableDefinitionValidator;
import com.garnolor.rdm.dblayer.register.ITablesRegister;
import com.garnolor.rdm.dblayer.register.TablesRegisterFactory;

import java.sql.SQLException;
import java.util.Set;

import javax.sql.DataSource;

/**
 * A data source with its tables register; the dialect is read from its JDBC metadata. Only
 * PostgreSQL has a persistence layer here.
 */
public class RdmDataSource implements IRdmDataSource {
	private final DataSource dataSource;
	private final IRdmDbInfo dbInfo;
	private final ITablesRegister register;
	private final IRdmTableDefinitionValidator validator;

	private RdmDataSource(DataSource dataSource, IRdmDbInfo dbInfo, ITablesRegister register, IRdmTableDefinitionValidator validator) {
		this.dataSource = dataSource;
		this.dbInfo = dbInfo;
		this.register = register;
		this.validator = validator;
	}

	/**
	 * Reads the database type and creates (or reads and checks) the tables register.
	 */
	public static RdmDataSource create(DataSource dataSource, IFatalMessageReporter reporter, IRdmTableDefinitionValidator validator)
			throws SQLException {
		IRdmDbInfo info = RdmDbInfo.read(dataSource);
		return new RdmDataSource(dataSource, info, TablesRegisterFactory.create(dataSource, reporter, validator), validator);
	}

	@Override
	public IRdmPersistenceLayer createPersistenceLayer(ILogger logger) throws SQLException {
		if (dbInfo.getDatabaseType() != RdmDatabaseType.POSTGRES) {
			throw new SQLException("No persistence layer for database '" + dbInfo + "'; PostgreSQL is supported.");
		}
		return new RdmPostgresPersistenceLayer(dataSource, register, validator, type -> type.getAccessStrategy(), logger);
	}

	@Override
	public IRdmDbInfo getDbInfo() {
		return dbInfo;
	}

	@Override
	public void dropAllTempTables(Set<String> excludedSqlNames) throws SQLException {
		register.dropAllTempTables(excludedSqlNames);
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public ITablesRegister getTablesRegister() {
		return register;
	}
}
