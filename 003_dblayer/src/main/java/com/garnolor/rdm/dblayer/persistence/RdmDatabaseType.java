package com.garnolor.rdm.dblayer.persistence;

import com.garnolor.rdm.sql.parser.RdmExprDatabaseType;

/**
 * Database products the manager knows, as read from the JDBC metadata of a data source.
 */
public enum RdmDatabaseType {
	ORACLE(RdmExprDatabaseType.ORACLE),
	POSTGRES(RdmExprDatabaseType.POSTGRES),
	DERBY(RdmExprDatabaseType.DERBY),
	MSSQL2012(RdmExprDatabaseType.MSSQL2012),
	MSSQL2005(RdmExprDatabaseType.MSSQL2005);

	private final RdmExprDatabaseType exprType;

	private RdmDatabaseType(RdmExprDatabaseType exprType) {
		this.exprType = exprType;
	}

	/**
	 * The same database as the expression parser names it.
	 */
	public RdmExprDatabaseType toExprDatabaseType() {
		return exprType;
	}

	/**
	 * Maps a JDBC product name and major version: SQL Server before 11 (2012) is MSSQL2005.
	 *
	 * @return null for a product that is none of these
	 */
	public static RdmDatabaseType fromProduct(String productName, int majorVersion) {
		String p = productName == null ? "" : productName.toLowerCase();
		if (p.contains("postgres")) {
			return POSTGRES;
		} else if (p.contains("oracle")) {
			return ORACLE;
		} else if (p.contains("derby")) {
			return DERBY;
		} else if (p.contains("microsoft sql server")) {
			return majorVersion >= 11 ? MSSQL2012 : MSSQL2005;
		}
		return null;
	}
}
