package com.garnolor.rdm.manager;

import javax.sql.DataSource;

/**
 * The two JDBC data sources of the system: one for the tables, one for the repository.
 */
public interface IRdmSystemDataSourceProvider {
	DataSource getDataSource();

	DataSource getRepositoryDataSource();
}
