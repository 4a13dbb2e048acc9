package com.garnolor.rdm.dblayer.persistence;

/**
 * Product and version of the database behind a data source.
 */
public interface IRdmDbInfo {
	RdmDatabaseType getDatabaseType();

	String getProductName();

	String getProductVersion();
}
