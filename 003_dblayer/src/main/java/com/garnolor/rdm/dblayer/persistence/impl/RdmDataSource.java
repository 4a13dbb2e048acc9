/*
 * Couples a JDBC data source with facts read once from its metadata and with a tables register,
 * and builds the persistence layer that matches the database product. create reads the database
 * info and builds the register before the object exists, so every instance carries both.
 * createPersistenceLayer picks the layer class by the stored database type and passes the same
 * data source, register and validator to each.
 */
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
 * A data source with its tables register; the dialect is read from its JDBC metadata (product
 * name; SQL Server from version 11 on is MSSQL2012, before MSSQL2005).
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
		// The info is read first, on its own connection; if that fails, no register is created.
		IRdmDbInfo info = RdmDbInfo.read(dataSource);
		return new RdmDataSource(dataSource, info, TablesRegisterFactory.create(dataSource, reporter, validator), validator);
	}

	/**
	 * The layer of the dialect the JDBC metadata reported.
	 */
	@Override
	public IRdmPersistenceLayer createPersistenceLayer(ILogger logger) throws SQLException {
		RdmDatabaseType type = dbInfo.getDatabaseType();
		// The type is null when fromProduct matched none of the known products; the message shows
		// product name and version through dbInfo's toString.
		if (type == null) {
			throw new SQLException("No persistence layer for database '" + dbInfo + "'; PostgreSQL, Derby, MS SQL Server and Oracle are supported.");
		}
		switch (type) {
		case POSTGRES:
			// Only the PostgreSQL layer takes an access strategy function, here the table's own
			// strategy.
			return new RdmPostgresPersistenceLayer(dataSource, register, validator, t -> t.getAccessStrategy(), logger);
		case DERBY:
			return new RdmDerbyPersistenceLayer(dataSource, register, validator, logger);
		case MSSQL2005:
		case MSSQL2012:
			// Both SQL Server versions share one layer class, which receives the type itself.
			return new RdmMsSqlPersistenceLayer(type, dataSource, register, validator, logger);
		case ORACLE:
			return new RdmOraclePersistenceLayer(dataSource, register, validator, logger);
		// Reached only by an enum constant that has no case above.
		default:
			throw new SQLException("No persistence layer for database '" + dbInfo + "'.");
		}
	}

	@Override
	public IRdmDbInfo getDbInfo() {
		return dbInfo;
	}

	@Override
	public void dropAllTempTables(Set<String> excludedSqlNames) throws SQLException {
		// The register does the dropping; the excluded SQL names are passed on to it as they are.
		register.dropAllTempTables(excludedSqlNames);
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public ITablesRegister getTablesRegister() {
		return register;
	}
}
