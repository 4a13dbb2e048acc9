/*
 * Maps the columns of one input table onto an RdmTable and loads rows from a step-communication
 * iterator into that input's physical tables. The constructor splits the given input columns into
 * mapped and unmapped lists and passes the input SPI's key columns to the physical description.
 * mergeData clears the temporary table, fills it row by row and has the input SPI merge it, all
 * under the local lock. importData instead deletes and refills the data table inside a
 * caller-supplied transaction, collecting warnings and per-line parse errors in an import result.
 * Both loaders number rows with the order sequence, so createSequence must run before either one.
 */
package com.garnolor.rdm.manager.data;

import com.garnolor.dqc.commons.serialize.IStringSerializer;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.mdm.be.shared.sql.IRdmProgressMonitor;
import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.mdm.shared.sql.RdmSerializerType;
import com.garnolor.mdm.shared.sql.SerializerFormat;
import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.communication.RdmStepCommunicationReader;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.dblayer.persistence.IRdmBatchInsertStmt;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmInsertStmt;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmPhysicalTable;
import com.garnolor.rdm.dblayer.persistence.sequence.IRdmSequence;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.data.inputs.IRdmGrouper;
import com.garnolor.rdm.manager.data.results.RdmTablesImportResult;
import com.garnolor.rdm.manager.persistence.IRdmInputTableSpi;
import com.garnolor.rdm.manager.persistence.IRdmTableSpi;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForInput;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForUserInput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Input describes mapping of input table columns to
 * RdmTable columns. Can fill input temporary table.
 */
public class RdmTableInput {

    /**
     * Header names longer than this are cut by StringUtil.shorten before they appear in a "not
     * found" warning.
     */
    private static final int MAX_COLUMN_LENGTH_TO_PRINT = 50;
    /**
     * Natural columns of every input column, mapped or not, in the order of inputColumns;
     * allColumns and addToGrouper read them.
     */
    private final List<IRdmTableNaturalColumn> columns;
    /**
     * Local manager created from the parent lock manager for this instance; mergeData runs its
     * whole transaction through it.
     */
    private final RdmLockManager.RdmLocalLockManager<RdmTableInput> lockManager;
    private final IRdmPersistenceLayer persistanceLayer;
    private final IRdmInputTableSpi inputTableSpi;
    private final IRdmServerMessages<RdmMessageTO> serverMessages;
    private final RdmTable table;
    /**
     * The list passed to the constructor, stored and returned as is, so callers of getInputColumns
     * share it with this input.
     */
    private final List<RdmInputColumn> inputColumns;
    /**
     * Input columns with a non-null mapped column; together with notMappedInputColumns it splits
     * inputColumns, keeping its order.
     */
    private final List<RdmInputColumn> mappedInputColumns;
    private final List<RdmInputColumn> notMappedInputColumns;
    /** Source rows sequence */
    private IRdmSequence sequence;
    /**
     * Describes the data table and temporary table of this input with their primary, order and
     * edit state columns; the RdmPhysicalDescriptionsForUserInput subtype also carries a username
     * column.
     */
    private final RdmPhysicalDescriptionsForInput physicalTable;

    /**
     * Constructs the table input.
     *
     * @param inputColumns input columns
     * @param lockManager parent lock manager
     * @param persistenceLayer persistence layer
     * @param tableSpi bridge between this class and persistence engine
     * @param serverMessages generator for server messages
     */
    public RdmTableInput(RdmPhysicalDescriptionsForInput physicalTable, RdmTable table,
            List<RdmInputColumn> inputColumns,
            RdmLockManager lockManager,
            IRdmPersistenceLayer persistenceLayer,
            IRdmInputTableSpi tableSpi,
            IRdmServerMessages<RdmMessageTO> serverMessages) {
        this.physicalTable = physicalTable;
        this.table = table;
        this.inputColumns = inputColumns;

        this.persistanceLayer = persistenceLayer;
        this.inputTableSpi = tableSpi;
        this.serverMessages = serverMessages;
        columns = new ArrayList<>();
        mappedInputColumns = new ArrayList<>();
        notMappedInputColumns = new ArrayList<>();

        // Each column gets a back reference to this input before it is sorted, so later calls on
        // the column can reach this input.
        for (RdmInputColumn c : inputColumns) {
            c.setInput(this);
            columns.add(c.getNaturalColumn());
            if (c.getMappedColumn() != null) {
                mappedInputColumns.add(c);
            } else {
                notMappedInputColumns.add(c);
            }
        }

        // set input pk
        physicalTable.setKeyColumns(inputTableSpi.getKeyColumns());

        // The local lock manager is bound to this instance, so the lock covers this input's tables
        // only.
        this.lockManager = lockManager.createLocalManager(this);
    }

    /**
     * Returns the name of input table.
     *
     * @return the name of input table.
     */
    public String getName() {
        // The name comes from the data table's physical table, not from the RdmTable; nameEquals,
        // toString and addToGrouper use it.
        return physicalTable.getTable().getPhysicalTable().getName();
    }

    /**
     * Returns the input columns of this input table.
     *
     * @param onlyMapped true - only columns that have mapped opposite column,
     * false - all columns
     * @return input columns of this input table
     */
    public List<RdmInputColumn> getInputColumns(boolean onlyMapped) {
        // Returns the internal lists themselves, so a change made by the caller changes this
        // input.
        if (onlyMapped) {
            return mappedInputColumns;
        }
        return inputColumns;
    }

    /**
     * Returns not mapped input columns.
     * @return not mapped columns
     */
    public List<RdmInputColumn> getNotMappedInputColumns() {
        return notMappedInputColumns;
    }

    /**
     * Returns the same as getInputColumns(false)
     * @return the same as getInputColumns(false)
     */
    public List<RdmInputColumn> getInputColumns() {
        return getInputColumns(false);
    }

    /**
     * Creates the source-row sequence with the order columns of both the data table and the
     * temporary table; until this runs, sequence is null and mergeData and importData fail on
     * their first row.
     */
    protected void createSequence(IRdmPersistenceLayer persistanceLayer) {
        sequence = persistanceLayer.createSequence(new IRdmPersistenceLayer.RdmSequenceCreatorParameters(
                                                         getPhysicalTable().getTable().getPhysicalTable(),
                                                         new IRdmPersistenceLayer.RdmTableColumn[]{
                                                         new IRdmPersistenceLayer.RdmTableColumn(getPhysicalTable().getTable().getOrderColumn(),
                                                                                                 getPhysicalTable().getTable().getPhysicalTable()),
                                                         new IRdmPersistenceLayer.RdmTableColumn(getPhysicalTable().getTmpTable().getOrderColumn(),
                                                                                                 getPhysicalTable().getTmpTable().getPhysicalTable())}));
    }

    /**
     * Same two tables as getSqlTables, data table first, mapped to their physical tables.
     */
    protected Stream<IRdmPersistenceLayer.IRdmPhysicalTable> getPhysicalTables() {
        return getSqlTables().stream().map(RdmPhysicalTable::getPhysicalTable);
    }

    /**
     * Builds a new list on each call holding exactly the data table and then the temporary table.
     */
    public List<RdmPhysicalTable> getSqlTables() {
        List<RdmPhysicalTable> out = new ArrayList<>();
        out.add(physicalTable.getTable());
        out.add(physicalTable.getTmpTable());
        return out;
    }

    /**
     * Merges the input data into the data table.
     *
     * @param iterator input iterator
     * @throws RdmException
     */
    public void mergeData(RdmStepCommunicationReader.RdmStepCommunicationIterator iterator) throws IOException, RdmException {
        final RdmStepCommunicationReader.RdmStepCommunicationIterator data = iterator;
        final String[] headers = data.getHeader();
        // Candidate columns in a fixed order: primary column, username column when present, then
        // each input column's natural column.
        IRdmTableNaturalColumn[] allColumns = allColumns();
        final List<IRdmTableNaturalColumn> insertColumns = new ArrayList<>();
        final List<RdmColumnDataWriter> writers = new ArrayList<>();
        SerializerFormat format = new SerializerFormat().datetimeFormat(data.getDatetimeFormat()).dateFormat(data.getDateFormat());
        // Only columns whose name equals a header entry get a writer, which keeps that header
        // index; e.g. headers ["code","name"] against columns code, name, descr give writers at 0
        // and 1, and descr is left out.
        for (IRdmTableNaturalColumn c : allColumns) {
            int headerIndex = isColInHeader(headers, c);
            if (headerIndex >= 0) {
                writers.add(new RdmColumnDataWriter(c, headerIndex, c.createSerializer(RdmSerializerType.TXT, format)));
                insertColumns.add(c);
            } // table input does not contain all columns, ok
        }
        // Checked before the order column is added, so a header matching no column fails here
        // before any lock or transaction is taken.
        AssertUtil.assertTrue(insertColumns.size() > 0, "No columns mapped.");
        // The order column is appended after the check because its value comes from the sequence,
        // not from the file.
        insertColumns.add(physicalTable.getOrderColumn());
        lockManager.run(new RdmLockManager.IRdmLockManagerRunner<Void>() {
            @Override
            public Void run() throws RdmException {
                // Stays false unless every step below completes, so tran.finish gets false
                // whenever an exception leaves the block.
                boolean ok = false;
                IRdmTransaction tran = persistanceLayer.createTransaction();
                try {
                    // delete everything from tmp table
                    tran.createExecute(tran.createSqlBuilder(physicalTable.getTmpTable()).at("delete from $tmpTable$")).execute();

                    // Insert columns are the header-matched columns plus the order column, the
                    // same keys each row's map receives.
                    IRdmInsertStmt tmpInsert = tran.createInsert(physicalTable.getTmpTable().getPhysicalTable(), insertColumns.toArray(new IRdmTableNaturalColumn[0]));
                    RdmStepCommunicationReader.RdmStepCommunicationRow row;
                    // A fresh map per row; each writer fills its own column from its header index,
                    // then the sequence gives the order value.
                    while ((row = data.next()) != null) {
                        Map<IRdmTableNaturalColumn, Object> col2values = new HashMap<>();
                        for (RdmColumnDataWriter w : writers) {
                            w.write(row, col2values);
                        }
                        col2values.put(physicalTable.getOrderColumn(), sequence.next());
                        tmpInsert.insert(col2values);
                    }
                    // The SPI merge runs in the same transaction and only after every row is in
                    // the temporary table.
                    inputTableSpi.mergeData(tran, serverMessages);
                    ok = true;
                } catch (IOException e) {
                    throw new RdmSqlException(e);
                } finally {
                    tran.finish(ok);
                }
                return null;
            }
        });
    }

    /**
     * Returns the index of the first header entry exactly equal to the column name,
     * case-sensitively, or -1 when none matches.
     */
    private int isColInHeader(String[] headers, IRdmTableNaturalColumn c) {
        for (int i = 0; i < headers.length; i++) {
            if (c.getName().equals(headers[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds the candidate column array: primary, optional username, then the input columns in
     * order.
     */
    private IRdmTableNaturalColumn[] allColumns() {
        List<IRdmTableNaturalColumn> insertColumns = new ArrayList<>();
        insertColumns.add(physicalTable.getPrimaryColumn());
        if (getUsernameColumn() != null) {
            insertColumns.add(getUsernameColumn());
        }
        insertColumns.addAll(columns);
        return insertColumns.toArray(new IRdmTableNaturalColumn[0]);
    }

    /**
     * Returns the table of this input.
     *
     * @return object table
     */
    public RdmTable getTable() {
        return table;
    }

    /**
     * Imports data from given iterator into the data table of this input.
     *
     * @param iterator input iterator
     * @param session session
     * @param securityFilter security filter
     * @param joinedKey unique key
     * @param inputTableSpi table spi
     * @param tran transaction
     * @param monitoring progress monitor
     * @param defaultValues default values of columns missing in the input
     * @return import result
     */
    public RdmTablesImportResult.RdmTableImportResult importData(RdmStepCommunicationReader.RdmStepCommunicationIterator iterator, RdmSession session,
            RdmSecurityFilter securityFilter,
            RdmUniqueKey joinedKey,
            IRdmTableSpi inputTableSpi,
            IRdmTransaction tran,
            IRdmProgressMonitor monitoring,
            RdmDefaultColumnValues defaultValues) throws IOException, RdmException {

        // The try/finally makes monitoring.done run on every exit, including both early returns
        // and any thrown exception.
        try {
            RdmTablesImportResult.RdmTableImportResult result = new RdmTablesImportResult.RdmTableImportResult(table.getName());

            // A missing or empty header ends with an error result before anything is deleted from
            // the data table.
            if (iterator.getHeader() == null || iterator.getHeader().length == 0) {
                result.appendError("No columns found in the header of the file.");
                return result;
            }
            SerializerFormat format = new SerializerFormat().datetimeFormat(iterator.getDatetimeFormat()).dateFormat(iterator.getDateFormat());
            GetImportedColumnsMessenger importedColumns = getImportedColumns(iterator.getHeader(), defaultValues, securityFilter, format);

            // Header names that matched no input column, or were blocked by the security filter,
            // only produce warnings.
            for (String hn : importedColumns.getHeaderColumnsNotMatched()) {
                result.appendWarning("Column '" + formatColumnForMessage(hn) + "' not found.");
            }

            // Only input columns count here; a header whose only match is the edit state column
            // still ends with this error, again before any delete.
            if (importedColumns.noColumnMatched()) {
                result.appendError("No column in the header matches any column in the imported table.");
                return result;
            }
            // The delete below removes only the current user's rows when a username column exists,
            // else every row, and insertRows then fills the table in the same transaction.
            final RdmPhysicalDescriptionsForInput.RdmPhysicalIdTableForInput insertTable = physicalTable.getTable();

            // delete data from data table (only rows of current user if there is a username column)
            delete(tran, session);

            // insert to data table
            int importedCount = insertRows(iterator, session, tran, monitoring, result, importedColumns, insertTable.getPhysicalTable(), format);

            // The limit is checked after all rows are in the insert statement; a non-null return
            // is taken as the maximum and reported as exceeded by throwing, leaving the
            // transaction to the caller.
            Integer maxImportedRowsCount = session.getProfile().canImportCountOfRows(importedCount);
            if (maxImportedRowsCount != null) {
                throw new RdmException(serverMessages.importCountIsGreaterThan(maxImportedRowsCount));
            }
            result.setCountImported(importedCount);

            return result;
        } finally {
            // finish progress in any case
            monitoring.done();
        }
    }

    /**
     * Keeps warnings readable when a header cell holds a very long value.
     */
    private String formatColumnForMessage(String hn) {
        return StringUtil.shorten(hn, MAX_COLUMN_LENGTH_TO_PRINT);
    }

    private int insertRows(RdmStepCommunicationReader.RdmStepCommunicationIterator iterator, RdmSession session, IRdmTransaction tran,
            IRdmProgressMonitor monitoring, RdmTablesImportResult.RdmTableImportResult result, GetImportedColumnsMessenger importedColumns,
            IRdmPersistenceLayer.IRdmPhysicalTable insertTable, SerializerFormat format) throws IOException {
        // The column list from getImportedColumns fixes which keys each row's map must carry:
        // header matches, default-valued columns, username and order.
        IRdmBatchInsertStmt insert = tran.createInsert(insertTable, importedColumns.columns, 1000);
        // Counts every row the iterator returns, including rows that fail, so parse errors give
        // the row's 1-based position in the data.
        int lineNo = 0;
        int importedCount = 0;

        IStringSerializer[] serializers = new IStringSerializer[importedColumns.importedColumns.length];
        RdmRowSelectionInfo si = new RdmRowSelectionInfo();
        si.setState(RdmRowSelectionInfo.RdmViewMode.EDIT);

        for (int i = 0; i < importedColumns.importedColumns.length; i++) {
            serializers[i] = importedColumns.importedColumns[i].createSerializer(format);
        }

        RdmStepCommunicationReader.RdmStepCommunicationRow row;
        try {
        while ((row = iterator.next()) != null) {
            lineNo++;
            try {
                Map<IRdmTableNaturalColumn, Object> columns2Values = new HashMap<>();

                // A failing column is reported and simply absent from columns2Values; the other
                // columns are still read and the row is still inserted, e.g. 'abc' for a number
                // column gives "Could not parse 'abc' as number for column …".
                for (IImportColumnReader cr : importedColumns.getColumnReaders()) {
                    try {
                        IImportColumnReader.Messenger read = cr.read(columns2Values, row, result);
                        if (read.isError()) {
                            read.addParseError(lineNo, result);
                        }
                    } catch (Exception e) {
                        result.addParseError(lineNo, "Column '" + cr.getName() + "' :" + e.getMessage());
                    }
                }

                // put username
                if (getUsernameColumn() != null) {
                    columns2Values.put(getUsernameColumn(), session.getUsername());
                }

                columns2Values.put(physicalTable.getOrderColumn(), sequence.next());

                insert.insert(columns2Values);
                // Counted and reported to the monitor only when insert.insert returns normally; a
                // failure there is reported under the same line number instead.
                importedCount++;
                monitoring.inc(1);
            } catch (Exception e) {
                result.addParseError(lineNo, e.getMessage());
            }
        }
        } finally {
            // IOException from iterator.next is not caught in the loop; the statement is closed
            // either way.
            insert.close();
        }
        return importedCount;
    }

    /**
     * Result of matching the header: matched input columns, the insert column list, unmatched
     * header names and the column readers in header order followed by the default-value readers.
     */
    private static class GetImportedColumnsMessenger {
        private final RdmInputColumn[] importedColumns;
        private final IRdmTableNaturalColumn[] columns;
        private final String[] headerColumnsNotMatched;
        private final List<IImportColumnReader> columnReaders;

        GetImportedColumnsMessenger(RdmInputColumn[] importedColumns, IRdmTableNaturalColumn[] columns,
                String[] headerColumnsNotMatched, List<IImportColumnReader> columnReaders) {
            this.importedColumns = importedColumns;
            this.columns = columns;
            this.headerColumnsNotMatched = headerColumnsNotMatched;
            this.columnReaders = columnReaders;
        }

        /**
         * Looks only at matched input columns; edit state and default-valued columns do not count.
         */
        public boolean noColumnMatched() {
            return importedColumns.length == 0;
        }

        public String[] getHeaderColumnsNotMatched() {
            return headerColumnsNotMatched;
        }

        public List<IImportColumnReader> getColumnReaders() {
            return columnReaders;
        }
    }

    /**
     * One reader per inserted column that takes its value from the file or from a default; read
     * puts the value into the map and reports the outcome.
     */
    private interface IImportColumnReader {
        Messenger read(Map<IRdmTableNaturalColumn, Object> columns2Values, RdmStepCommunicationReader.RdmStepCommunicationRow row, RdmTablesImportResult.RdmTableImportResult result);

        String getName();

        /**
         * Outcome of one column read; the error flag is set only by the five-argument constructor.
         */
        static class Messenger {
            private final String errorMessage;
            private final boolean error;
            private final Object inputValue;
            private final ErrorType errorType;
            private final IRdmTableNaturalColumn column;
            private final String input;

            /** No error row constructor */
            public Messenger(IRdmTableNaturalColumn column) {
                this.column = column;
                this.errorMessage = null;
                this.error = false;
                this.inputValue = null;
                this.errorType = null;
                input = null;
            }

            /**
             * Does nothing for a successful read, so callers may pass any Messenger here.
             */
            public void addParseError(int lineNo, RdmTablesImportResult.RdmTableImportResult result) {
                if (!error) {
                    return;
                }
                result.addParseError(lineNo, createMessage());
            }

            /**
             * NUMBER_FORMAT leaves out the exception text because ImportColumnReader passes null
             * for it; GENERIC includes the exception message and the raw input.
             */
            private String createMessage() {
                switch (errorType) {
                    case GENERIC:
                        return "Parse error '" + errorMessage + "' when parsing input value '" + input + "' for column '" + column.getName() + "'";
                    case NUMBER_FORMAT:
                        return "Could not parse '" + input + "' as number for column '" + column.getName() + "'";
                    default:
                        return null;
                }
            }

            public Messenger(IRdmTableNaturalColumn column, Object inputValue, String input, ErrorType errorType, String errorMessage) {
                this.column = column;
                this.inputValue = inputValue;
                this.input = input;
                this.errorType = errorType;
                this.errorMessage = errorMessage;
                this.error = true;
            }

            public boolean isError() {
                return error;
            }

            public String getErrorMessage() {
                return errorMessage;
            }

            /**
             * The readers here pass null as inputValue, so for them this yields an empty string.
             */
            public String inputValueToString() {
                if (inputValue == null) {
                    return "";
                }
                return inputValue.toString();
            }

            public ErrorType getErrorType() {
                return errorType;
            }

            public static enum ErrorType {
                NUMBER_FORMAT,
                GENERIC
            }
        }
    }

    /**
     * Supplies a fixed default for an input column missing from the header; it ignores the row and
     * never reports an error.
     */
    private static class DefaultValueImportColumnReader implements IImportColumnReader {
        private final IRdmTableNaturalColumn column;
        private final Object defaultValue;

        DefaultValueImportColumnReader(IRdmTableNaturalColumn column, Object defaultValue) {
            this.column = column;
            this.defaultValue = defaultValue;
        }

        @Override
        public Messenger read(Map<IRdmTableNaturalColumn, Object> columns2Values, RdmStepCommunicationReader.RdmStepCommunicationRow row, RdmTablesImportResult.RdmTableImportResult result) {
            columns2Values.put(column, defaultValue);
            return new Messenger(column);
        }

        @Override
        public String getName() {
            return column.getName();
        }

    }

    /**
     * Reads the cell at its header index, deserializes it with the column's serializer and
     * normalizes it by the column type.
     */
    private static class ImportColumnReader implements IImportColumnReader {
        private final int indexInHeader;
        private final IStringSerializer serializer;
        private final IRdmTableNaturalColumn column;

        ImportColumnReader(IStringSerializer serializer, int indexInHeader, IRdmTableNaturalColumn column) {
            this.serializer = serializer;
            this.indexInHeader = indexInHeader;
            this.column = column;
        }

        @Override
        public Messenger read(Map<IRdmTableNaturalColumn, Object> columns2Values, RdmStepCommunicationReader.RdmStepCommunicationRow row, RdmTablesImportResult.RdmTableImportResult result) {
            // Read outside the try, so a failure here reaches the per-column catch in insertRows
            // rather than becoming a Messenger.
            String input = row.get(indexInHeader);
            try {
                columns2Values.put(column, column.getType().normalizeValue(serializer.deserialize(input)));
            } catch (NumberFormatException e) {
                return new Messenger(column, null, input, Messenger.ErrorType.NUMBER_FORMAT, null);
            } catch (Exception e) {
                return new Messenger(column, null, input, Messenger.ErrorType.GENERIC, e.getMessage());
            }
            return new Messenger(column);
        }

        @Override
        public String getName() {
            return column.getName();
        }

    }

    /**
     * Callback handed to the grouper so it can set the primary key of the input row whose order
     * value is spk.
     */
    public static interface IRdmTableInputMappingsUpdater {

        void updatePk(IRdmTransaction tran, Long spk, Long pk, RdmSession session);

    }

    /**
     * Walks the header keeping i equal to the cell position; e.g. ["code","foo","region"] with
     * region mapped to a column outside the security filter gives a reader for code at 0, while
     * foo and region go to the unmatched list.
     */
    private GetImportedColumnsMessenger getImportedColumns(String[] header,
            RdmDefaultColumnValues defaultValues,
            RdmSecurityFilter securityFilter, SerializerFormat format) {

        List<RdmInputColumn> importedColumns = new ArrayList<>();
        List<IRdmTableNaturalColumn> importedNaturalColumns = new ArrayList<>();
        List<String> headerColumnsNotMatched = new ArrayList<>();
        List<IImportColumnReader> columnReaders = new ArrayList<>();
        int i = 0;
        for (String columnName : header) {
            RdmInputColumn importedColumn = getInputColumn(columnName);
            if (importedColumn == null) {
                // test if the edit state column is on input
                if (physicalTable.getEditStateColumn().getName().equals(columnName)) {
                    importedNaturalColumns.add(physicalTable.getEditStateColumn());
                    columnReaders.add(new ImportColumnReader(physicalTable.getEditStateColumn().createSerializer(RdmSerializerType.TXT, format), i, physicalTable.getEditStateColumn()));
                } else {
                    headerColumnsNotMatched.add(columnName);
                }

            } else {
                // Unmapped input columns are always accepted; a mapped one only when the security
                // filter contains its mapped column's name.
                if (importedColumn.getMappedColumn() == null || securityFilter.contains(importedColumn.getMappedColumn().getName())) {
                    importedColumns.add(importedColumn);
                    importedNaturalColumns.add(importedColumn.getNaturalColumn());
                    columnReaders.add(new ImportColumnReader(importedColumn.createSerializer(format), i, importedColumn.getNaturalColumn()));
                } else {
                    headerColumnsNotMatched.add(columnName);
                }
            }
            i++;
        }
        // default values
        for (RdmInputColumn c : inputColumns) {
            if (!importedColumns.contains(c)) {
                Object defaultValue = defaultValues.getImportDefaultValue(c.getMappedColumn());
                if (defaultValue != null) {
                    columnReaders.add(new DefaultValueImportColumnReader(c.getNaturalColumn(), defaultValue));
                    importedNaturalColumns.add(c.getNaturalColumn());
                }
            }
        }
        // Username and order columns come last, matching the values insertRows puts into each
        // row's map.
        if (getUsernameColumn() != null) {
            importedNaturalColumns.add(getUsernameColumn());
        }
        // order
        importedNaturalColumns.add(physicalTable.getOrderColumn());
        return new GetImportedColumnsMessenger(
                importedColumns.toArray(new RdmInputColumn[0]),
                importedNaturalColumns.toArray(new IRdmTableNaturalColumn[0]),
                headerColumnsNotMatched.toArray(new String[0]),
                columnReaders);
    }

    /**
     * Returns the first input column whose name equals the given name exactly, or null.
     */
    private RdmInputColumn getInputColumn(String columnName) {
        for (RdmInputColumn c : inputColumns) {
            if (c.getName().equals(columnName)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Limits the delete to the current user's rows whenever a username column exists.
     */
    private void delete(IRdmTransaction tran, RdmSession session) {
        delete(tran, session, "table", getPhysicalTable().getTable().getPhysicalTable(), getUsernameColumn());
    }

    /**
     * Clears the whole temporary table; no username condition is applied.
     */
    private void deleteTmp(IRdmTransaction tran, RdmSession session) {
        delete(tran, session, "tmpTable", getPhysicalTable().getTmpTable().getPhysicalTable(), null);
    }

    private static void delete(IRdmTransaction tran, RdmSession session, String tableVariableName, IRdmPersistenceLayer.IRdmPhysicalTable table,
            IRdmTableNaturalColumn usernameColumn) {
        IRdmExecute deleteStmt;
        // With a username column the only parameter, number 1, is bound to the session username
        // using the column's type.
        if (usernameColumn != null) {
            // delete only rows of username
            IRdmSqlBuilder b = tran.createSqlBuilder(new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider(new Object[]{"table", table, "usernameColumn", usernameColumn}));
            b.at("delete from $table$ where $usernameColumn$ = ?");
            deleteStmt = tran.createExecute(b);
            deleteStmt.setValue(1, session.getUsername(), usernameColumn.getType());
        } else {
            // delete everything
            IRdmSqlBuilder b = tran.createSqlBuilder(new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider(new Object[]{"table", table}));
            b.at("delete from $table$");
            deleteStmt = tran.createExecute(b);
        }
        deleteStmt.execute();
    }

    /**
     * Returns first InputColumn with mapped column equal to
     * given argument.
     *
     * @param col given argument
     * @return InputColumn
     */
    public RdmInputColumn getMappedColumn(IRdmTableNaturalColumn col) {
        // A null argument returns null; otherwise the first input column, in inputColumns order,
        // whose mapped column's natural form equals the argument.
        if (col == null) {
            return null;
        }
        for (RdmInputColumn c : inputColumns) {
            if (c.getMappedColumn() != null && col.equals(c.getMappedColumn().asNaturalColumn())) {
                return c;
            }
        }
        return null;
    }

    /**
     * Returns the username natural column.
     * @return the username natural column if any
     */
    public IRdmTableNaturalColumn getUsernameColumn() {
        // Non-null only for user inputs; null switches off the per-user delete, the username
        // values on import and the username condition in joinedRowId.
        return physicalTable instanceof RdmPhysicalDescriptionsForUserInput
                ? ((RdmPhysicalDescriptionsForUserInput) physicalTable).getTable().getUsernameColumn()
                : null;
    }

    /**
     * Returns the edit state column.
     * @return edit state column
     */
    public IRdmTableNaturalColumn getEditStateColumn() {
        return physicalTable.getEditStateColumn();
    }

    /**
     * Returns the order column.
     * @return the order column
     */
    public IRdmTableNaturalColumn getOrderColumn() {
        return physicalTable.getOrderColumn();
    }

    /**
     * Sets the joined row id to rows of input table,
     * whose IDs are present in collection given as arguments
     * (initialInputRowsIds).
     *
     * @param joinedRowId newly created row ID
     * @param initialInputRowsIds initial rows of inputs that has been joined
     * @param username username
     */
    public void joinedRowId(Long joinedRowId, Collection<Long> initialInputRowsIds, CaseCapableString username) {
        // A null or empty collection skips the update; this also avoids building an empty "in ()"
        // list.
        if (initialInputRowsIds == null || initialInputRowsIds.size() == 0) {
            return;
        }

        // Builds one placeholder per id: with 3 ids the statement ends "in (?,?,?)", parameter 1
        // is joinedRowId, 2 to 4 the ids and 5 the username when present; it runs through the
        // persistence layer, not a caller transaction.
        IRdmSqlBuilder b = persistanceLayer.createSqlBuilder();
        b.append("update ").append(physicalTable.getTable()).append(" set ").append(physicalTable.getPrimaryColumn()).append(" = ? where ");
        b.append(physicalTable.getOrderColumn()).append(" in (");
        for (int i = 0; i < initialInputRowsIds.size(); i++) {
            if (i > 0) {
                b.append(",");
            }
            b.append("?");
        }
        b.append(")");
        IRdmTableNaturalColumn usernameColumn = getUsernameColumn();
        if (usernameColumn != null) {
            b.append(" and ").append(usernameColumn).append(" = ? ");
        }
        IRdmExecute update = persistanceLayer.createExecute(b);
        int i = 1;
        update.setValue(i++, joinedRowId, physicalTable.getPrimaryColumn().getType());
        for (Long inputId : initialInputRowsIds) {
            update.setValue(i++, inputId, physicalTable.getOrderColumn().getType());
        }
        if (usernameColumn != null) {
            update.setValue(i++, username, usernameColumn.getType());
        }
        update.execute();
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        // Only groups that have columns are appended.
        b.append("name:'").append(getName()).append("'");
        b.append(" table name:'").append(table.getName()).append("'");
        if (mappedInputColumns.size() > 0) {
            b.append(" mapped columns:'");
            b.append(mappedInputColumns);
        }
        if (notMappedInputColumns.size() > 0) {
            b.append(" not mapped columns:'");
            b.append(notMappedInputColumns);
        }
        return b.toString();
    }

    /**
     * Adds the mapped columns data of this input to grouper.
     *
     * @param grouper grouper
     */
    public void addToGrouper(IRdmGrouper grouper) {
        // Registers the data table and all natural columns as a grouper source; the two mappers
        // translate between input columns and the target columns they map to.
        grouper.addSourceSql(getPhysicalTable().getTable(), columns.toArray(new IRdmTableNaturalColumn[0]),
                  new IRdmGrouper.IRdmGrouperColumnMapper() {
                        @Override
                        public IRdmTableNaturalColumn getSourceColumn(IRdmTableNaturalColumn col) {
                            // Matches a target column to an input column by mapped column name and
                            // returns the first match's natural column, or null.
                            for (RdmInputColumn ic : mappedInputColumns) {
                                if (ic.getMappedColumn().getName().equals(col.getName())) {
                                    return ic.getNaturalColumn();
                                }
                            }
                            return null;
                        }

                        @Override
                        public IRdmTableNaturalColumn getRepresentantColumn(
                                IRdmTableNaturalColumn sourceColumn) {
                            // Inverse of getSourceColumn: from an input natural column to its
                            // mapped target column, by equality.
                            for (RdmInputColumn ic : mappedInputColumns) {
                                if (sourceColumn.equals(ic.getNaturalColumn())) {
                                    return ic.getMappedColumn().asNaturalColumn();
                                }
                            }
                            return null;
                        }
            }, new IRdmTableInputMappingsUpdater() {
                @Override
                public void updatePk(IRdmTransaction tran,
                        Long spk, Long pk, RdmSession session) {
                    // spk is matched against the order column, so it must be a value the sequence
                    // gave that row on import.
                    IRdmSqlBuilder b = tran.createSqlBuilder(physicalTable.getTable());
                    IRdmExecute update = tran.createExecute(b.at("update $table$ set $pk$ = ? where ? = $orderKeyColumn$"));
                    int i = 1;
                    update.setValue(i++, pk, physicalTable.getPrimaryColumn().getType());
                    update.setValue(i++, spk, physicalTable.getOrderColumn().getType());
                    update.execute();
            }
        }, getUsernameColumn(), getName());
    }

    /**
     * Update pk of all rows in the input table to null, so it is possible
     * to perform correct sources mapping.
     *
     * @param tran transaction
     */
    public void clearBeforeGrouping(IRdmTransaction tran) {
        // No username condition, so every row in the data table loses its primary key, not only
        // the current user's.
        IRdmSqlBuilder b = tran.createSqlBuilder(physicalTable.getTable());
        tran.createExecute(b.at("update $table$ set $pk$ = null")).execute();
    }

    public RdmPhysicalDescriptionsForInput getPhysicalTable() {
        return physicalTable;
    }

    /**
     * Checks if the input name is equal to name of this input.
     * @return is the input name is equal to name of this input
     */
    public boolean nameEquals(String inputName) {
        // False for a null argument, because getName() is the receiver of equals.
        return getName().equals(inputName);
    }

    /**
     * Returns the count of rows.
     * @return count
     */
    public long count() {
        // Counts the data table's rows with no username condition, through a select over the data
        // table with the order column registered.
        IRdmStatements.IRdmSqlSelectBuilder b = persistanceLayer
                .createSqlSelectBuilder(new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider(new Object[]{"", physicalTable.getTable()}));
        b.registerColumn(physicalTable.getOrderColumn());
        b.at("select * from $table$");

        return persistanceLayer.createSelect(b).count();
    }
}
