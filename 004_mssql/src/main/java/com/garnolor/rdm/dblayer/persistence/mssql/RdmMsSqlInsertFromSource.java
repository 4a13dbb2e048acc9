/*
 * Bulk-loads rows into one SQL Server table through the driver's bulk copy API. execute first
 * unwraps the pooled connection down to the driver's own SQLServerConnection by reading wrapper
 * fields with reflection. It then configures the copy and streams rows through an anonymous
 * ISQLServerBulkRecord. That record takes its column metadata and row values from the shared
 * columns array. The write is committed once it returns, and the connection is closed in a finally
 * block whether the copy succeeds or fails.
 */
package com.garnolor.rdm.dblayer.persistence.mssql;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.rdm.dblayer.persistence.AbstractStatementConnection;
import com.garnolor.rdm.dblayer.persistence.IRdmInsertFromSource;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmStatementsInternal;
import com.garnolor.rdm.dblayer.persistence.RdmSqlUtil;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.register.ISqlColumn;
import com.microsoft.sqlserver.jdbc.ISQLServerBulkRecord;
import com.microsoft.sqlserver.jdbc.SQLServerBulkCopy;
import com.microsoft.sqlserver.jdbc.SQLServerBulkCopyOptions;
import com.microsoft.sqlserver.jdbc.SQLServerConnection;
import com.microsoft.sqlserver.jdbc.SQLServerException;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

public class RdmMsSqlInsertFromSource extends AbstractStatementConnection implements IRdmInsertFromSource {

    private final IRdmPersistenceLayer.IRdmPhysicalTable table;
    /**
     * Array order defines the bulk copy layout: element i becomes ordinal i+1 and is the i-th
     * value of every row.
     */
    private final IRdmTableNaturalColumn[] columns;
    /**
     * Handed to the bulk copy options as the number of rows sent to the server per batch.
     */
    private final int batchSize;

    public RdmMsSqlInsertFromSource(DataSource dataSource, IRdmPersistenceLayer.IRdmPhysicalTable table, IRdmTableNaturalColumn[] columns, ILogger logger,
            IRdmStatementsInternal statements, int batchSize) {
        super(dataSource, logger, statements);

        this.table = table;
        this.columns = columns;
        this.batchSize = batchSize;
    }

    /**
     * Any SQLException from copying or committing is wrapped in RdmSqlException, and commit is
     * reached only if writeToServer returns without throwing.
     */
    @Override
    public void execute(Iterable<IRdmInsertRow> rows) {
        try {
            // SQLServerBulkCopy needs the driver's concrete connection class, so wrapping layers
            // are stripped first.
            SQLServerBulkCopy bulkCopy = new SQLServerBulkCopy(getMsSqlConnection());
            // The destination is the physical SQL name produced by the statements adapter, not the
            // logical table.
            bulkCopy.setDestinationTableName(statements.adaptTable(table).getSqlName());
            try {
                SQLServerBulkCopyOptions copyOptions = new SQLServerBulkCopyOptions();
                // Takes a table lock for the duration of the copy.
                copyOptions.setTableLock(true);
                copyOptions.setBatchSize(batchSize);
                copyOptions.setBulkCopyTimeout(0); // never timeout
                copyOptions.setCheckConstraints(false); // do not check CHECK constraints
                bulkCopy.setBulkCopyOptions(copyOptions);
                // The driver pulls rows from the record by calling next() until it returns false.
                bulkCopy.writeToServer(createBulkSourceData(rows));
                getConnection().commit();
            } finally {
                // Closes the bulk copy in an inner finally, so it is released before the outer
                // finally closes the connection.
                bulkCopy.close();
            }
        } catch (SQLException e) {
            throw new RdmSqlException(e);
        } finally {
            // Also runs when getMsSqlConnection throws RdmSqlException, which is not caught above
            // and propagates unchanged.
            RdmSqlUtil.safeClose(null, getConnection(), getLogger());
        }
    }

    /**
     * Peels one wrapper per loop pass. For example, a pool wrapper holding a delegate that holds
     * the driver connection takes two passes. The method throws once no known field yields a
     * further connection.
     */
    private SQLServerConnection getMsSqlConnection() {
        Connection connection = getConnection();
        while (!(connection instanceof SQLServerConnection)) {
            connection = getDelegateConnection(connection);
            if (connection == null) {
                throw new RdmSqlException("Could not find " + SQLServerConnection.class + " connection.");
            }
        }
        return (SQLServerConnection) connection;
    }

    /**
     * Field names are tried in a fixed order, and the first non-null connection wins. Null means
     * neither field exists, is Connection-typed or is set.
     */
    private Connection getDelegateConnection(Connection connection) {
        Connection connectionDelegate = tryGetDelegateConnection(connection, "atcConnection");
        if (connectionDelegate != null) { return connectionDelegate; }

        connectionDelegate = tryGetDelegateConnection(connection, "delegate");
        if (connectionDelegate != null) { return connectionDelegate; }

        return null;
    }

    /**
     * The value is read only when the field's declared type is assignable to Connection.
     * Accessibility is enabled just for the read and restored afterwards. Reflection failures
     * return null, so the caller moves on to the next field name.
     */
    private Connection tryGetDelegateConnection(Connection connection, String fieldName) {
        try {
            Field field = getField(connection.getClass(), fieldName);
            if (field != null) {
                if (Connection.class.isAssignableFrom(field.getType())) {
                    boolean accessible = field.isAccessible();
                    field.setAccessible(true);
                    try {
                        return (Connection) field.get(connection);
                    } finally {
                        field.setAccessible(accessible);
                    }
                }
            }
            return null;
        } catch (SecurityException | IllegalArgumentException | IllegalAccessException e) {
            return null;
        }
    }

    /**
     * getDeclaredField also sees private fields but only on one class, so the search recurses up
     * the superclasses. It returns null after passing Object.
     */
    private Field getField(Class<?> cl, String fieldName) throws SecurityException {
        try {
            return cl.getDeclaredField(fieldName);
        } catch (NoSuchFieldException e) {
            Class<?> superclass = cl.getSuperclass();
            if (superclass != null) {
                return getField(superclass, fieldName);
            }
            return null;
        }
    }

    /**
     * The iterator is created once per record, so the rows are consumed in a single pass.
     */
    private ISQLServerBulkRecord createBulkSourceData(Iterable<IRdmInsertRow> rows) {
        return new ISQLServerBulkRecord() {

            // Keys are 1-based ordinals, as the bulk copy API expects, mapped to the adapted SQL
            // column descriptions.
            private final Map<Integer, ISqlColumn> columnOrdinals = new HashMap<>();
            private final Iterator<IRdmInsertRow> rowsIterator = rows.iterator();
            private IRdmInsertRow currentRow;

            {
                // With three columns this fills ordinals 1, 2 and 3 from columns[0], columns[1]
                // and columns[2].
                for (int i = 1; i <= columns.length; i++) {
                    columnOrdinals.put(i, statements.adaptColumnToSqlColumn(table, columns[i - 1]));
                }
            }

            @Override
            public boolean next() {
                if (!rowsIterator.hasNext()) {
                    return false;
                }
                // getRowData reads currentRow, so it is only meaningful after next() has returned
                // true.
                currentRow = rowsIterator.next();
                return true;
            }

            @Override
            public boolean isAutoIncrement(int column) {
                // nothing is auto increment
                return false;
            }

            @Override
            public int getScale(int column) {
                // Timestamp columns report scale 0; every other type uses the adapted column's
                // decimals.
                switch (getColumnType(column)) {
                    case Types.TIMESTAMP:
                        return 0;
                    default:
                        return columnOrdinals.get(column).getDecimals();
                }
            }

            @Override
            public Object[] getRowData() {
                // Values come out in columns-array order, matching ordinals 1..n.
                return Arrays.stream(columns)
                        .map(c -> convertValue(currentRow.getValue(c)))
                        .toArray();
            }

            private Object convertValue(Object value) {
                // java.util.Date values are passed on as SQL timestamps
                if (value instanceof Date) {
                    // This also catches Date subclasses such as java.sql.Date and Timestamp, all
                    // rebuilt from their millisecond value.
                    return new Timestamp(((Date)value).getTime());
                }

                return value;
            }

            @Override
            public int getPrecision(int column) {
                // Precision is taken directly from the adapted column's size.
                return columnOrdinals.get(column).getSize();
            }

            @Override
            public int getColumnType(int column) {
                return columnOrdinals.get(column).getType();
            }

            @Override
            public Set<Integer> getColumnOrdinals() {
                return columnOrdinals.keySet();
            }

            @Override
            public String getColumnName(int column) {
                // The name comes from the natural column rather than the adapted SQL column;
                // column - 1 converts the ordinal to an array index.
                return columns[column - 1].getName();
            }

            // Metadata is fixed by the columns array, so this and the following format setters
            // throw if the driver calls them.
            @Override
            public void addColumnMetadata(int positionInFile, String name, int jdbcType, int precision, int scale, DateTimeFormatter dateTimeFormatter)
                    throws SQLServerException {
                throw new UnsupportedOperationException("not implemented");
            }

            @Override
            public void addColumnMetadata(int positionInFile, String name, int jdbcType, int precision, int scale) throws SQLServerException {
                throw new UnsupportedOperationException("not implemented");
            }

            @Override
            public void setTimestampWithTimezoneFormat(String dateTimeFormat) {
                throw new UnsupportedOperationException("not implemented");
            }

            @Override
            public void setTimestampWithTimezoneFormat(DateTimeFormatter dateTimeFormatter) {
                throw new UnsupportedOperationException("not implemented");
            }

            @Override
            public void setTimeWithTimezoneFormat(String timeFormat) {
                throw new UnsupportedOperationException("not implemented");
            }

            @Override
            public void setTimeWithTimezoneFormat(DateTimeFormatter dateTimeFormatter) {
                throw new UnsupportedOperationException("not implemented");
            }

            @Override
            public DateTimeFormatter getColumnDateTimeFormatter(int column) {
                // No per-column formatter is provided, so a driver call here fails with
                // UnsupportedOperationException.
                throw new UnsupportedOperationException("not implemented");
            }
        };
    }
}
