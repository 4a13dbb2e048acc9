// Replacement for the dqc-io library type com.garnolor.dqc.io.jdbc.Connector.
package com.garnolor.dqc.io.jdbc;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Locale;

import com.garnolor.dqc.commons.sql.DataSourceImpl;
import com.garnolor.dqc.commons.sql.IDmdTableInfo;
import com.garnolor.dqc.commons.sql.IDriverMetadata;
import com.garnolor.dqc.commons.sql.JdbcDriverMetadata;

/**
 * One JDBC connection of a data source with table DDL helpers. {@link #open(boolean)} takes the
 * connection, {@link #close()} gives it back. Column types of {@link #createTable(Table)} are
 * chosen from the column's Java class for the database product (PostgreSQL, MS SQL Server,
 * Oracle, Derby).
 */
public class Connector {

    private final DataSourceImpl dataSource;
    private Connection connection;
    private boolean transaction;

    private Connector(DataSourceImpl dataSource) {
        this.dataSource = dataSource;
    }

    public static Connector getConnector(DataSourceImpl dataSource) {
        return new Connector(dataSource);
    }

    /**
     * Takes a connection.
     *
     * @param transaction true to work in a transaction ended by {@link #commitTransaction()} or
     *            {@link #rollbackTransaction()}; false to commit each statement
     */
    public void open(boolean transaction) throws SQLException {
        if (connection != null) {
            throw new SQLException("Connector is already open.");
        }
        Connection c = dataSource.getConnection();
        try {
            c.setAutoCommit(!transaction);
        } catch (SQLException e) {
            c.close();
            throw e;
        }
        this.connection = c;
        this.transaction = transaction;
    }

    /**
     * Commits the transaction; does nothing when not open or not in a transaction.
     */
    public void commitTransaction() throws SQLException {
        if (connection != null && transaction) {
            connection.commit();
        }
    }

    /**
     * Rolls the transaction back; does nothing when not open or not in a transaction.
     */
    public void rollbackTransaction() throws SQLException {
        if (connection != null && transaction) {
            connection.rollback();
        }
    }

    /**
     * Gives the connection back; what is not committed is rolled back. Does nothing when not open.
     */
    public void close() throws SQLException {
        Connection c = connection;
        connection = null;
        if (c == null) {
            return;
        }
        try {
            if (transaction && !c.isClosed()) {
                c.rollback();
            }
        } finally {
            c.close();
        }
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return connection().prepareStatement(sql);
    }

    public IDriverMetadata getMetaData() throws SQLException {
        return new JdbcDriverMetadata(connection());
    }

    /**
     * @return the table of that name (compared without case) in the default schema, or null
     */
    public IDmdTableInfo getTableInfo(String tableName) throws SQLException {
        return getMetaData().getTableInfo(tableName);
    }

    public boolean tableExists(String tableName) throws SQLException {
        return getTableInfo(tableName) != null;
    }

    /**
     * Creates the table with its primary key, then its indexes.
     */
    public void createTable(Table table) throws SQLException {
        String product = product();
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table.getName()).append(" (");
        boolean first = true;
        for (Table.Column c : table.getColumns()) {
            if (!first) {
                sql.append(", ");
            }
            first = false;
            sql.append(c.getName()).append(' ').append(sqlType(product, c));
            if (c.isRequired()) {
                sql.append(" NOT NULL");
            }
        }
        if (!table.getPrimaryKey().isEmpty()) {
            sql.append(", PRIMARY KEY (").append(String.join(", ", table.getPrimaryKey())).append(')');
        }
        sql.append(')');
        execute(sql.toString());
        for (Table.Index i : table.getIndexes()) {
            StringBuilder ix = new StringBuilder("CREATE ");
            if (i.isUnique()) {
                ix.append("UNIQUE ");
            }
            // PostgreSQL names an unnamed index itself, unique in the schema; elsewhere the table
            // name keeps index names of different tables apart.
            ix.append("INDEX ");
            if (!product.contains("postgres")) {
                ix.append(indexName(table.getName(), i.getName())).append(' ');
            }
            ix.append("ON ").append(table.getName()).append(" (").append(String.join(", ", i.getComponents())).append(')');
            execute(ix.toString());
        }
    }

    /**
     * In a transaction a failed drop is rolled back to a savepoint, so the transaction stays
     * usable (PostgreSQL aborts the whole transaction on an error) and callers may go on.
     */
    public void deleteTable(String tableName) throws SQLException {
        if (!transaction) {
            execute("DROP TABLE " + tableName);
            return;
        }
        java.sql.Savepoint sp = connection().setSavepoint();
        try {
            execute("DROP TABLE " + tableName);
        } catch (SQLException e) {
            connection().rollback(sp);
            throw e;
        }
        connection().releaseSavepoint(sp);
    }

    /**
     * Renames the described table.
     */
    public void renameTable(Table table, String newName) throws SQLException {
        String product = product();
        if (product.contains("microsoft")) {
            try (PreparedStatement ps = connection().prepareStatement("EXEC sp_rename ?, ?")) {
                ps.setString(1, table.getName());
                ps.setString(2, newName);
                ps.execute();
            }
        } else if (product.contains("derby")) {
            execute("RENAME TABLE " + table.getName() + " TO " + newName);
        } else {
            execute("ALTER TABLE " + table.getName() + " RENAME TO " + newName);
        }
    }

    private void execute(String sql) throws SQLException {
        try (Statement s = connection().createStatement()) {
            s.execute(sql);
        }
    }

    private Connection connection() throws SQLException {
        if (connection == null) {
            throw new SQLException("Connector is not open.");
        }
        return connection;
    }

    private String product() throws SQLException {
        return connection().getMetaData().getDatabaseProductName().toLowerCase(Locale.ROOT);
    }

    private static String indexName(String table, String index) {
        String n = table + "_" + index;
        return n.length() > 30 ? n.substring(0, 22) + Integer.toHexString(n.hashCode()) : n;
    }

    private static String sqlType(String product, Table.Column c) throws SQLException {
        boolean pg = product.contains("postgres");
        boolean ms = product.contains("microsoft");
        boolean ora = product.contains("oracle");
        Class<?> t = c.getType();
        Integer size = c.getSize();
        if (t == String.class || t == Character.class || t == char.class) {
            // longer than the database's longest varchar: unlimited
            if (size != null && size > (ms || ora ? 4000 : pg ? Integer.MAX_VALUE : 32672)) {
                size = -1;
            }
            if (size != null && size > 0) {
                return ms ? "NVARCHAR(" + size + ")" : ora ? "VARCHAR2(" + size + " CHAR)" : "VARCHAR(" + size + ")";
            }
            if (size != null && size < 0) {
                return pg ? "TEXT" : ms ? "NVARCHAR(MAX)" : "CLOB";
            }
            return pg ? "TEXT" : ms ? "NVARCHAR(4000)" : ora ? "VARCHAR2(4000 CHAR)" : "VARCHAR(4000)";
        }
        if (t == Integer.class || t == int.class || t == Short.class || t == short.class || t == Byte.class || t == byte.class) {
            return ora ? "NUMBER(10)" : "INTEGER";
        }
        if (t == Long.class || t == long.class) {
            return ora ? "NUMBER(19)" : "BIGINT";
        }
        if (t == BigInteger.class) {
            int digits = size != null && size > 0 ? size : 38;
            return pg ? (size != null && size > 0 ? "NUMERIC(" + size + ")" : "NUMERIC")
                    : ora ? "NUMBER(" + digits + ")" : "DECIMAL(" + Math.min(digits, 31) + ", 0)";
        }
        if (t == BigDecimal.class || t == Double.class || t == double.class || t == Float.class || t == float.class) {
            return pg ? "NUMERIC" : ora ? "NUMBER" : ms ? "DECIMAL(38, 10)" : "DECIMAL(31, 10)";
        }
        if (t == Boolean.class || t == boolean.class) {
            return ms ? "BIT" : ora ? "NUMBER(1)" : "BOOLEAN";
        }
        if (java.util.Date.class.isAssignableFrom(t) && t != java.sql.Date.class || t == LocalDateTime.class) {
            return ms ? "DATETIME2" : "TIMESTAMP";
        }
        if (t == LocalDate.class || t == java.sql.Date.class) {
            return "DATE";
        }
        if (t == byte[].class) {
            return pg ? "BYTEA" : ms ? "VARBINARY(MAX)" : "BLOB";
        }
        throw new SQLException("Column '" + c.getName() + "' has unsupported type " + t.getName() + ".");
    }
}
