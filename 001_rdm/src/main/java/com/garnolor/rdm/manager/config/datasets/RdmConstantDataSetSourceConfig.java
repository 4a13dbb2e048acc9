/*
 * Builds a data set source from CSV text held in configuration. createInstance reads the first CSV
 * line as a header and maps each header name to a configured column by source name. It then
 * creates a temporary table with those columns and loads every later line into it in one
 * transaction through a batch insert. The returned source answers paged queries with a select over
 * that table and reads values by configured column name. The parsing settings are bean properties
 * that are read when createInstance runs, so they must be set before it is called.
 */
package com.garnolor.rdm.manager.config.datasets;

import com.garnolor.dqc.commons.util.StringEscapes;
import com.garnolor.dqc.io.line.CSVLineProvider;
import com.garnolor.dqc.io.line.ParsedLine;
import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.mdm.be.shared.sql.RdmNullMonitoring;
import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.mdm.shared.sql.RdmSerializerType;
import com.garnolor.mdm.shared.sql.SerializerFormat;
import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.commons.exceptions.RdmExecException;
import com.garnolor.rdm.dblayer.persistence.IRdmAfterTableCreateSqlRunner;
import com.garnolor.rdm.dblayer.persistence.IRdmBatchInsertStmt;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.UsernameValuesProvider;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;
import com.garnolor.rdm.manager.data.RdmSecurityFilter;
import com.garnolor.rdm.manager.data.RdmTable;
import com.garnolor.rdm.manager.data.RdmTableFilter;
import com.garnolor.rdm.manager.persistence.IRdmBusinessDatesSpi;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RdmConstantDataSetSourceConfig implements IRdmDataSetSourceConfig {

    /**
     * Passed to ensureTmpTable together with the temporary table.
     */
    private final IRdmAfterTableCreateSqlRunner afterTableCreateSqlRunner;

    /**
     * Raw CSV text with the header line first; createInstance trims it before parsing, so
     * surrounding whitespace and blank lines are dropped.
     */
    private String csvData;

    /**
     * Passed as the first argument to CSVLineProvider; defaults to 65535.
     */
    private int maximalLength = 65535;

    public RdmConstantDataSetSourceConfig(IRdmAfterTableCreateSqlRunner afterTableCreateSqlRunner) {
        this.afterTableCreateSqlRunner = afterTableCreateSqlRunner;
    }

    public int getMaximalLength() {
        return maximalLength;
    }

    public void setMaximalLength(int maximalLength) {
        this.maximalLength = maximalLength;
    }

    public String getLineSeparator() {
        return lineSeparator;
    }

    public void setLineSeparator(String lineSeparator) {
        this.lineSeparator = lineSeparator;
    }

    public String getFieldSeparator() {
        return fieldSeparator;
    }

    public void setFieldSeparator(String fieldSeparator) {
        this.fieldSeparator = fieldSeparator;
    }

    public String getStringQualifier() {
        return stringQualifier;
    }

    public void setStringQualifier(String stringQualifier) {
        this.stringQualifier = stringQualifier;
    }

    public String getStringQualifierEscape() {
        return stringQualifierEscape;
    }

    public void setStringQualifierEscape(String stringQualifierEscape) {
        this.stringQualifierEscape = stringQualifierEscape;
    }

    public SerializerFormat getFormat() {
        return format;
    }

    public void setFormat(SerializerFormat format) {
        this.format = format;
    }

    // params
    private String lineSeparator = "\r\n";
    /**
     * Only the line separator goes through adjustParam and so may be written with escape
     * sequences; this separator and the qualifier settings reach CSVLineProvider unchanged.
     */
    private String fieldSeparator = ";";
    private String stringQualifier = "\"";
    private String stringQualifierEscape = "\"";
    /**
     * The same encoding turns csvData into bytes and tells the line provider how to read those
     * bytes, so the two sides agree.
     */
    private String encoding = "UTF-8";

    /**
     * Null unless set; it is handed to each column's TXT serializer when field text is
     * deserialized.
     */
    private SerializerFormat format;

    /**
     * Binds one CSV header name to its configured column, that column's type, and the natural
     * column registered on the temporary table; one instance is built per header field, in header
     * order.
     */
    private static class Column {

        private final String name;
        private final RdmColumnType type;
        private final IRdmTableNaturalColumn nc;
        private final RdmDataSetColumnConfig configColumn;
        private final Boolean orderDesc;

        /**
         * Throws RdmExecException with an unknown-column message when no configured column has
         * this source name, so one unmatched header stops the source from being built.
         */
        Column(String sourceName,
               RdmDataSetConfig dataSetConfig, IRdmPersistenceLayer.IRdmPhysicalTable table, IRdmServerMessages<RdmMessageTO> serverMessages)
                throws RdmExecException {
            this.name = sourceName;
            this.configColumn = dataSetConfig.getColumnBySourceName(this.name);
            if (configColumn == null) {
                // throwColumnException always throws, so configColumn is non-null after this
                // check.
                throwColumnException(sourceName, serverMessages);
            }
            this.type = configColumn.getType();
            // Registers the column on the temporary table under the CSV header name and keeps the
            // returned handle for inserts and reads.
            this.nc = table.registerColumn(this.name, this.type, null);
            // Null when the column is not among the data set's order columns.
            this.orderDesc = dataSetConfig.isOrderDesc(this.configColumn);
        }

        private void throwColumnException(String header, IRdmServerMessages<RdmMessageTO> serverMessages) throws RdmExecException {
            throw new RdmExecException(serverMessages.importColumnUnknown(header));
        }

        /**
         * Parses the text with the type's TXT serializer for the given format, then passes the
         * result through the type's normalizeValue.
         */
        public Object deserialize(String s, SerializerFormat format) {
            return this.type.normalizeValue(this.type.getSerializer(RdmSerializerType.TXT, format).deserialize(s));
        }

        /**
         * Compares against the configured column name, not the CSV header, because rows are looked
         * up by configured name.
         */
        public boolean hasName(String name) {
            return this.configColumn.getName().equals(name);
        }

        public Object getValue(IRdmRow row) {
            return row.getValue(this.nc);
        }

        public Boolean getOrderDesc() {
            return orderDesc;
        }

    }

    @Override
    public IRdmDataSetSource createInstance(final IRdmPersistenceLayer persistenceLayer,
                                         IRdmDataSetContainer container, RdmDataSetConfig dataSetConfig, ISimpleServerMessageReporter messageReporter,
                                         IRdmBusinessDatesSpi rdmBusinessDatesSpi, IRdmServerMessages<RdmMessageTO> serverMessages,
                                            UsernameValuesProvider usernameValuesProvider) {
        try {
            // The line separator is unescaped by adjustParam first, so a configured value given in
            // escaped form becomes the real separator characters.
            final CSVLineProvider lp = new CSVLineProvider(maximalLength, adjustParam(lineSeparator), fieldSeparator, stringQualifier, stringQualifierEscape);

            // getBytes throws UnsupportedEncodingException, which is an IOException, for an
            // unknown encoding name; the outer catch wraps it in RdmSqlException.
            ByteArrayInputStream is = new ByteArrayInputStream(csvData.trim().getBytes(encoding));
            lp.open(is, getEncoding(), true);
            // The first parsed line is the header; when no line can be read, readLine returns null
            // and that is reported as an IOException.
            final ParsedLine header = lp.readLine();
            if (header == null) {
                throw new IOException("CSV data has no header line.");
            }
            final String[] hd = header.getData();

            final Column columns[] = new Column[hd.length];
            final IRdmTableNaturalColumn naturalColumns[] = new IRdmTableNaturalColumn[hd.length];
            // Columns are registered on this table in the loop below before ensureTmpTable is
            // called with it.
            final IRdmPersistenceLayer.IRdmPhysicalTable table = persistenceLayer.createTable("");
            for (int i = 0; i < hd.length; i++) {
                // columns[i] and naturalColumns[i] stay aligned with header field i, and the
                // insert loop relies on this when it pairs field text with its column.
                Column c = columns[i] = new Column(hd[i], dataSetConfig, table, serverMessages);
                naturalColumns[i] = c.nc;

            }

            persistenceLayer.ensureTmpTable(table, afterTableCreateSqlRunner);

            // All data lines are inserted within a single transaction run.
            persistenceLayer.createTransaction().run(new IRdmTransaction.IRdmTransactionRunner<Void>() {

                @Override
                public Void run(IRdmTransaction tran) {
                    IRdmBatchInsertStmt insert = tran.createInsert(table, naturalColumns, 1000);

                    try {
                        int lineNo = 0;
                        ParsedLine line;
                        while ((line = lp.readLine()) != null) {
                            lineNo++;
                            // A failure on one line is reported and the loop continues, so one bad
                            // line does not stop the load.
                            try {
                                Map<IRdmTableNaturalColumn, Object> col2values = new HashMap<>();

                                for (int i = 0 ; i < naturalColumns.length ; i++) {
                                    // A field that fails to parse is reported and left out of
                                    // col2values, and the rest of the line is still inserted. For
                                    // example, with a three-field header, the line "a;b" parses
                                    // fields 0 and 1; reading field 2 throws, is reported, and the
                                    // row is inserted with two values.
                                    try {
                                        col2values.put(naturalColumns[i], columns[i].deserialize(line.getData()[i], RdmConstantDataSetSourceConfig.this.format));
                                    } catch (Exception ie) {
                                        messageReporter.error("Reading line " + lineNo + " field '" + columns[i].name + "'.", ie);
                                    }
                                }
                                // Any exception from the insert is reported as a write error for
                                // this line.
                                insert.insert(col2values);

                            } catch (Exception le) {
                                messageReporter.error("Writing line " + lineNo + ".", le);
                            }
                        }


                    } catch (IOException e) {
                        // An I/O failure while reading stops the load, and the remaining lines are
                        // not read; it is rethrown as the unchecked RdmSqlException.
                        throw new RdmSqlException(e);
                    } finally {
                        // The insert statement is closed on every path, including after a read
                        // failure.
                        insert.close();
                    }

                    return null;
                }
            });

            // The anonymous source closes over table, naturalColumns and columns, so each query
            // reads the table loaded above.
            return new IRdmDataSetSource() {

                @Override
                public IRdmDataSetRowSet findRows(final int offset, final int pageSize, RdmTableFilter filter, RdmRowSelectionInfo selectionInfo, RdmSecurityFilter securityInfo, RdmSession session) {
                    // Binds the template variable table to the temporary table, which the $table$
                    // placeholder below refers to.
                    IRdmStatements.IRdmSqlSelectBuilder b = persistenceLayer.createSqlSelectBuilder(new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider(
                            new Object[]{"table", table}));

                    // Each natural column is registered so that getValue can later read row values
                    // through it.
                    for (IRdmTableNaturalColumn c : naturalColumns) {
                        b.registerColumn(c);
                    }

                    b.at("select * from $table$");
                    final IRdmSelect select = persistenceLayer.createSelect(b);
                    select.createFilter(offset, pageSize);

                    // A single-element array lets select write the total count out; getCount
                    // returns it.
                    final long[] outCount = new long[1];

                    // The page is fetched into a list before the cursor is returned, so close has
                    // nothing to release.
                    final List<IRdmRow> rows = select.select(outCount, new RdmNullMonitoring());

                    final Iterator<IRdmRow> rs = rows.iterator();

                    return new IRdmDataSetRowSet() {

                        @Override
                        public IRdmDataSetRow next() {
                            // After the last row, next returns null instead of throwing.
                            if (!rs.hasNext()) {
                                return null;
                            }

                            final IRdmRow row = rs.next();

                            return new IRdmDataSetRow() {
                                @Override
                                public Object getValue(String name) {
                                    // Linear scan over the columns in header order, matched by
                                    // configured name; a name that matches no column throws
                                    // IllegalStateException.
                                    for (Column c : columns) {
                                        if (c.hasName(name)) {
                                            return c.getValue(row);
                                        }
                                    }

                                    throw new IllegalStateException("Error when looked up for '" + name + "'.");
                                }
                            };
                        }

                        @Override
                        public long getCount() {
                            return outCount[0];
                        }

                        @Override
                        public void close() {
                        }
                    };
                }

                @Override
                public long countRows(RdmTableFilter filter, RdmRowSelectionInfo selectionInfo, RdmSecurityFilter securityInfo, RdmSession session) {
                    return 0;
                }

                @Override
                public IRdmDataSetRowSet findRows(RdmTableFilter filter,
                                                  RdmRowSelectionInfo selectionInfo,
                                                  RdmSecurityFilter securityInfo,
                                                  RdmSession session) {
                    throw new IllegalStateException("Not implemented.");
                }

                @Override
                public void appendSelect(IRdmStatements.IRdmSqlSelectBuilder b, long hcn) {
                    throw new IllegalStateException("Not implemented.");
                }

                @Override
                public RdmTable[] getAffectingTables() {
                    return new RdmTable[0];
                }

                @Override
                public boolean supportsIncrementalMode() {
                    return false;
                }
            };
        } catch (IOException | RdmException | SQLException e) {
            // IO, RDM and SQL failures from parsing, table setup or the transaction are all
            // rethrown as the unchecked RdmSqlException.
            throw new RdmSqlException(e);
        }
    }

    public String getCsvData() {
        return csvData;
    }

    public void setCsvData(String csvData) {
        this.csvData = csvData;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /**
     * A null or empty value becomes null; any other value is unescaped through StringEscapes, and
     * a malformed escape fails as a RuntimeException.
     */
    private static String adjustParam(String val) {
        try {
            if (val == null || val.length() == 0) {
                return null;
            }
            return StringEscapes.unescape(val);
        } catch (StringEscapes.EscapingException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void validate(ISimpleServerMessageReporter messageReporter) {
        // Only csvData is checked, and it is trimmed first, so a value of only whitespace counts
        // as missing.
        if (csvData == null || csvData.trim().isEmpty()) {
            messageReporter.error("Attribute csvData required.");
        }
    }
}
