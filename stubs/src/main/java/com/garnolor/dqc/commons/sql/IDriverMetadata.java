// Replacement for the dqc-commons library type com.garnolor.dqc.commons.sql.IDriverMetadata.
package com.garnolor.dqc.commons.sql;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;

/**
 * Reads table and column descriptions from a database's metadata.
 */
public interface IDriverMetadata {

    /**
     * @return the connection's current catalog, or null
     */
    String getDefaultCatalogName() throws SQLException;

    /**
     * @return the connection's current schema, or null
     */
    String getDefaultSchemaName() throws SQLException;

    /**
     * @param tableNamePattern a LIKE pattern, null for all tables
     * @param types table types such as "TABLE", null for all
     */
    IDmdTableInfo[] searchTables(String catalog, String schema, String tableNamePattern, String[] types) throws SQLException;

    /**
     * @return for each of the named tables that exists, its columns in position order, keyed by
     *         the name as given
     */
    Map<String, Collection<IDmdColumn>> getColumnsForTables(String catalog, String schema, Collection<String> tableNames)
            throws SQLException;

    /**
     * Looks the table up in the default catalog and schema; the name is compared without regard
     * to case.
     *
     * @return the table, or null when there is none
     */
    IDmdTableInfo getTableInfo(String tableName) throws SQLException;
}
