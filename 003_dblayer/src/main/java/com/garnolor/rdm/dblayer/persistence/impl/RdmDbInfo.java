/*
 * Holds the database type, product name and version taken from the JDBC metadata of one
 * connection; read opens and closes that connection, and the type is null for a product
 * fromProduct does not know.
 */
package com.garnolor.rdm.dblayer.persistence.impl;

import com.garnolor.rdm.dblayer.persistence.IRdmDbInfo;
import com.garnolor.rdm.dblayer.persistence.RdmDatabaseType;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Product and version read from the JDBC metadata.
 */
public class RdmDbInfo implements IRdmDbInfo {
	private final RdmDatabaseType databaseType;
	private final String productName;
	private final String productVersion;

	public RdmDbInfo(RdmDatabaseType databaseType, String productName, String productVersion) {
		this.databaseType = databaseType;
		this.productName = productName;
		this.productVersion = productVersion;
	}

	public static RdmDbInfo read(DataSource dataSource) throws SQLException {
		try (Connection c = dataSource.getConnection()) {
			DatabaseMetaData md = c.getMetaData();
			// Product name and major version pick the type, e.g. "Microsoft SQL Server" with major
			// version 10 maps to MSSQL2005 and with 11 to MSSQL2012.
			return new RdmDbInfo(RdmDatabaseType.fromProduct(md.getDatabaseProductName(), md.getDatabaseMajorVersion()),
					md.getDatabaseProductName(), md.getDatabaseProductVersion());
		}
	}

	@Override
	public RdmDatabaseType getDatabaseType() {
		return databaseType;
	}

	@Override
	public String getProductName() {
		return productName;
	}

	@Override
	public String getProductVersion() {
		return productVersion;
	}

	@Override
	public String toString() {
		// Appears in RdmDataSource's message for an unsupported database; a null name or version
		// prints as "null".
		return productName + " " + productVersion;
	}
}
