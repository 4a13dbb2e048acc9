// Part of the replacement for the dqc-commons SQL metadata types (com.garnolor.dqc.commons.sql):
// the IDriverMetadata over java.sql.DatabaseMetaData that a connector hands out.
package com.garnolor.dqc.commons.sql;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * IDriverMetadata read through the JDBC metadata of an open connection. Table names are matched
 * without regard to case, since databases fold unquoted names differently.
 */
public class JdbcDriverMetadata implements IDriverMetadata {

    private final Connection connection;

    public JdbcDriverMetadata(Connection connection) {
        this.connection = connection;
    }

    @Override
    public String getDefaultCatalogName() throws SQLException {
        return connection.getCatalog();
    }

    @Override
    public String getDefaultSchemaName() throws SQLException {
        return connection.getSchema();
    }

    @Override
    public IDmdTableInfo[] searchTables(String catalog, String schema, String tableNamePattern, String[] types) throws SQLException {
        DatabaseMetaData md = connection.getMetaData();
        List<String> names = new ArrayList<>();
        try (ResultSet rs = md.getTables(catalog, schema, tableNamePattern, types)) {
            while (rs.next()) {
                names.add(rs.getString("TABLE_NAME"));
            }
        }
        List<IDmdTableInfo> out = new ArrayList<>();
        for (String name : names) {
            out.add(readTable(catalog, schema, name));
        }
        return out.toArray(new IDmdTableInfo[0]);
    }

    @Override
    public Map<String, Collection<IDmdColumn>> getColumnsForTables(String catalog, String schema, Collection<String> tableNames)
            throws SQLException {
        Map<String, String> wanted = new HashMap<>();
        for (String n : tableNames) {
            wanted.put(n.toLowerCase(Locale.ROOT), n);
        }
        Map<String, Collection<IDmdColumn>> out = new LinkedHashMap<>();
        try (ResultSet rs = connection.getMetaData().getColumns(catalog, schema, null, null)) {
            while (rs.next()) {
                String given = wanted.get(rs.getString("TABLE_NAME").toLowerCase(Locale.ROOT));
                if (given != null) {
                    out.computeIfAbsent(given, k -> new ArrayList<>()).add(column(rs));
                }
            }
        }
        return out;
    }

    @Override
    public IDmdTableInfo getTableInfo(String tableName) throws SQLException {
        String catalog = getDefaultCatalogName();
        String schema = getDefaultSchemaName();
        try (ResultSet rs = connection.getMetaData().getTables(catalog, schema, null, new String[] { "TABLE", "VIEW" })) {
            while (rs.next()) {
                String name = rs.getString("TABLE_NAME");
                if (name.equalsIgnoreCase(tableName)) {
                    return readTable(catalog, schema, name);
                }
            }
        }
        return null;
    }

    private IDmdTableInfo readTable(String catalog, String schema, String name) throws SQLException {
        DatabaseMetaData md = connection.getMetaData();
        List<IDmdColumn> columns = new ArrayList<>();
        try (ResultSet rs = md.getColumns(catalog, schema, name, null)) {
            while (rs.next()) {
                columns.add(column(rs));
            }
        }
        Map<Short, IDmdPrimaryKey> keys = new java.util.TreeMap<>();
        try (ResultSet rs = md.getPrimaryKeys(catalog, schema, name)) {
            while (rs.next()) {
                String col = rs.getString("COLUMN_NAME");
                keys.put(rs.getShort("KEY_SEQ"), () -> col);
            }
        }
        List<IDmdPrimaryKey> primaryKey = keys.isEmpty() ? null : new ArrayList<>(keys.values());
        return new IDmdTableInfo() {
            @Override
            public String getTableName() {
                return name;
            }

            @Override
            public Collection<IDmdColumn> getColumns() {
                return columns;
            }

            @Override
            public IDmdColumn getColumnByName(String columnName) {
                for (IDmdColumn c : columns) {
                    if (c.getColumnName().equalsIgnoreCase(columnName)) {
                        return c;
                    }
                }
                return null;
            }

            @Override
            public Collection<IDmdPrimaryKey> getPrimaryKey() {
                return primaryKey;
            }
        };
    }

    private static IDmdColumn column(ResultSet rs) throws SQLException {
        String name = rs.getString("COLUMN_NAME");
        int size = rs.getInt("COLUMN_SIZE");
        boolean nullable = rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls;
        int type = rs.getInt("DATA_TYPE");
        int decimals = rs.getInt("DECIMAL_DIGITS");
        return new IDmdColumn() {
            @Override
            public String getColumnName() {
                return name;
            }

            @Override
            public int getSize() {
                return size;
            }

            @Override
            public boolean isNullable() {
                return nullable;
            }

            @Override
            public int getType() {
                return type;
            }

            @Override
            public int getDecimals() {
                return decimals;
            }
        };
    }
}
