/*
 * Builds persistence layers by taking a data source from the given provider and letting it create
 * the layer with the given logger, so all three public factories differ only in which data source
 * they fetch; SQLException from the provider or data source reaches the caller.
 */
package com.garnolor.rdm.manager;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.rdm.dblayer.persistence.IRdmDataSource;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;

import java.sql.SQLException;

public class RdmPersistencyLayerProvider {
	
	public static IRdmPersistenceLayer createDataLayer(final IRdmDataSourceProvider dsProvider, ILogger logger) throws SQLException {
		return createLayerInternal(dsProvider.getDataSource(), logger);
	}

	/**
	 * Passes true to getRepositoryDataSource; createNotCheckedRepoLayer below differs only by
	 * passing false.
	 */
	public static IRdmPersistenceLayer createRepoLayer(final IRdmDataSourceProvider dsProvider, ILogger logger) throws SQLException {
		return createLayerInternal(dsProvider.getRepositoryDataSource(true), logger);
	}

	public static IRdmPersistenceLayer createNotCheckedRepoLayer(final IRdmDataSourceProvider dsProvider, ILogger logger) throws SQLException {
		return createLayerInternal(dsProvider.getRepositoryDataSource(false), logger);
	}
	
	/**
	 * Single creation path shared by every factory.
	 */
	private static IRdmPersistenceLayer createLayerInternal(IRdmDataSource ds, ILogger logger) throws SQLException {
		return ds.createPersistenceLayer(logger);
	}
}
