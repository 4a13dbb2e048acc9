package com.garnolor.rdm.sql.parser;

/**
 * Databases the back end renders expressions for; see RdmBEFunctionNodeFactory.
 */
public enum RdmExprDatabaseType {
    DERBY,
    MSSQL2005,
    MSSQL2012,
    ORACLE,
    POSTGRES,
    H2
}
