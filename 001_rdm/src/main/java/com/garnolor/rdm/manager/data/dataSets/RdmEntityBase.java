/*
 * Base for entities made of data set columns that keeps label, description and persistence layer,
 * finds columns by name and exports rows. Subclasses supply the columns, the export filter, the
 * export columns and the result set, and the two export methods combine them. The first export
 * opens and finishes its own transaction and writes Excel or delimited text to a stream. The
 * second writes into a step communication writer inside the caller's transaction, selecting rows
 * by tags or a history point. Expression compilation goes through the persistence layer, using the
 * subclass's natural data columns.
 */
package com.garnolor.rdm.manager.data.dataSets;

import com.garnolor.dqc.io.line.CsvWriter;
import com.garnolor.mdm.be.shared.sql.CSVUtils;
import com.garnolor.mdm.be.shared.sql.IRdmProgressMonitor;
import com.garnolor.mdm.be.shared.sql.RdmNullMonitoring;
import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.mdm.gwt.StringUtils;
import com.garnolor.mdm.shared.sql.SerializerFormat;
import com.garnolor.rdm.commons.communication.RdmStepCommunicationWriter;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.export.CsvExportDataProvider;
import com.garnolor.rdm.export.ExcelWriter;
import com.garnolor.rdm.export.IExportResultSet;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.data.IRdmEntityBase;
import com.garnolor.rdm.manager.data.RdmExportHeadersType;
import com.garnolor.rdm.manager.data.RdmExportType;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;
import com.garnolor.rdm.manager.data.RdmSecurityFilter;
import com.garnolor.rdm.manager.data.RdmTableFilter;
import com.garnolor.rdm.manager.data.export.GetExportColumnsMessenger;
import com.garnolor.rdm.manager.data.export.IRdmExportColumn;
import com.garnolor.rdm.manager.data.export.RdmExportIdColumn;
import com.garnolor.rdm.manager.data.setserializer.RdmSynchronizeException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.function.Function;

/**
 * Abstract entity implementation.
 *
 * @param <C>
 *          type of column definition
 */
public abstract class RdmEntityBase<C extends IRdmDataSetColumn>  implements IRdmEntityBase<C> {
  
    private final String label;

    private final String description;

    private final IRdmPersistenceLayer persistenceLayer;

    protected RdmEntityBase(String label, String description, IRdmPersistenceLayer persistenceLayer) {
        this.label = label;
        this.description = description;
        this.persistenceLayer = persistenceLayer;
    }

    /** {@inheritDoc} */
    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public C getColumn(String columnName) {
        // Linear scan of getColumns in order, returning the first column whose name equals
        // columnName exactly; null when none matches.
        for (C c: getColumns()) {
            if (c.getName().equals(columnName)) {
                return c;
            }
        }
        
        return null;
    }
    
    /**
     * Turns the user's filter into the one applied to the stream export, given the relation name
     * and parent gpk passed to export.
     */
    protected abstract RdmTableFilter exportFilter(RdmTableFilter userFilter, String relationName, Long parentGpk);
    
    protected abstract IExportResultSet createExportResultSet(IRdmTransaction tran, RdmTableFilter filter, RdmRowSelectionInfo si, RdmSecurityFilter securityFilter, RdmSession session, SerializerFormat serializerFormat) throws RdmException;
    
    /**
     * Resolves which columns are exported and their header labels; both export methods call it
     * before creating the result set.
     */
    protected abstract GetExportColumnsMessenger createExportColumns(RdmSecurityFilter securityFilter, RdmRowSelectionInfo si, RdmSession session, RdmExportHeadersType headersType, Collection<RdmExportIdColumn> exportedColumns, boolean isFullEntity, SerializerFormat format);

    @Override
    public void export(OutputStream os, RdmSecurityFilter allowedColumnNames, RdmTableFilter filter, RdmSession session, RdmRowSelectionInfo si, String relationName, Long parentGpk, RdmExportType exportType, RdmExportHeadersType headersType, Collection<RdmExportIdColumn> exportedColumns, boolean includeSystemColumns, SerializerFormat format, String lineSeparator) throws RdmException {
        // Headers are written for every headers type except NO_HEADERS; the same flag drives both
        // the CSV writer and the Excel writer.
        boolean writeHeader = !RdmExportHeadersType.NO_HEADERS.equals(headersType);
        // A null line separator falls back to CRLF.
        CsvWriter csvW = CSVUtils.createCSVWriter(writeHeader, StringUtils.nvl(lineSeparator, "\r\n"));

        OutputStreamWriter w = null;
        IExportResultSet exportRs = null;
        IRdmTransaction tran = null;
        // Read through the getter, so a subclass override of getPersistenceLayer is used here.
        IRdmPersistenceLayer persistenceLayer = getPersistenceLayer();
        try {
            // The transaction is opened first so that finally can finish it whatever fails
            // afterwards; the result set read in it is closed before the transaction is finished.
            tran = persistenceLayer.createTransaction();
            GetExportColumnsMessenger exportColumns = createExportColumns(allowedColumnNames, si, session, headersType, exportedColumns, includeSystemColumns, format);
            exportRs = createExportResultSet(tran, exportFilter(filter, relationName, parentGpk), si, allowedColumnNames, session, format);
            if (exportType == RdmExportType.EXCEL) {
                Function<IRdmExportColumn, ExcelWriter.ExcelColumnType> typesProvider;
                // Maps export column types to Excel cell types: all four numeric kinds become
                // DOUBLE, the three string kinds and MNREFERENCES become STRING, and any other
                // type throws IllegalStateException when the writer applies the function to that
                // column.
                typesProvider = exportColumn -> {
                    switch (exportColumn.getColumnType()) {
                        case BIG_INTEGER:
                        case FLOAT:
                        case INTEGER:
                        case LONG_INTEGER:
                            return ExcelWriter.ExcelColumnType.DOUBLE;

                        case BOOLEAN:
                            return ExcelWriter.ExcelColumnType.BOOLEAN;

                        case DATETIME:
                            return ExcelWriter.ExcelColumnType.DATETIME;

                        case DATE:
                            return ExcelWriter.ExcelColumnType.DATE;

                        case STRING:
                        case CASE_INSENSITIVE_STRING:
                        case CASE_SENSITIVE_STRING:
                        case MNREFERENCES:
                            return ExcelWriter.ExcelColumnType.STRING;

                        default:
                            throw new IllegalStateException("Internal error.");
                    }
                };
                ExcelWriter excelWriter = new ExcelWriter(exportColumns.getColumns(), exportColumns.getLabels(), typesProvider);
                // The stream is not closed on this path, since w stays null and only w is closed
                // in finally.
                excelWriter.write(os, exportRs, writeHeader);
            } else {
                // UTF-8 byte order mark
                os.write(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF });
                // The BOM bytes go straight to os before the writer wraps it, so they come first
                // in the output; every non-Excel type, CSV or not, takes this path, and the
                // provider's last argument is true only for CSV.
                w = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                CsvExportDataProvider dataProvider = new CsvExportDataProvider(exportRs, exportColumns.getColumns(), exportColumns.getLabels(), new RdmNullMonitoring(), exportType == RdmExportType.CSV);
                csvW.write(dataProvider, w);
            }
        } catch (UnsupportedEncodingException e) {
            // Caught before IOException because it is a subclass of it, so it becomes
            // IllegalStateException rather than RdmSqlException.
            throw new IllegalStateException("Internal error");
        } catch (IOException e) {
            // Other I/O failures while writing are wrapped in RdmSqlException.
            throw new RdmSqlException(e);
        } catch (RdmSynchronizeException e) {
            // Throws the RdmException carried by the synchronize exception instead of the wrapper.
            throw e.getRdmException();
        } finally {
            // Closing the writer flushes buffered text and also closes os; close errors are
            // ignored so the result set and transaction are still released.
            if (w != null) {
                try {
                    w.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
            // The nested finally makes the transaction finish even when closing the result set
            // throws.
            try {
                if (exportRs != null) {
                    exportRs.close();
                }
            } finally {
                if (tran != null) {
                    tran.finish();
                }
            }
        }
    }
    
    /**
     * Uses the caller's transaction and leaves it open; only the result set and the sub-progress
     * are closed here, and monitoring must not be null.
     */
    public void export(IRdmTransaction tran, RdmStepCommunicationWriter os, RdmSession session, RdmSecurityFilter securityFilter, Set<String> tags, Date historyPoint, IRdmProgressMonitor monitoring, SerializerFormat format) throws RdmException, IOException {
        RdmRowSelectionInfo si = new RdmRowSelectionInfo();
        // Tags take precedence: with tags, all history states are selected for those tags and
        // historyPoint is ignored. Without tags, a null historyPoint selects confirmed rows and a
        // date selects history as of that date.
        if (tags != null) {
            si.setState(RdmRowSelectionInfo.ALL_HISTORY);
            si.setTags(tags);
        } else {
            if (historyPoint == null) {
                si.setState(RdmRowSelectionInfo.CONFIRMED);
            } else {
                si.setState(RdmRowSelectionInfo.HISTORY);
                si.setDate(historyPoint);
            }
        }
        // Always a full-entity export with name headers and no list of exported columns, whatever
        // the caller wants.
        GetExportColumnsMessenger exportColumns = createExportColumns(securityFilter, si, session, RdmExportHeadersType.NAMES, null, true, format);
        IRdmProgressMonitor exportMonitoring = monitoring.createSubProgress("export of '" + getLabel() + "'.");
        try {
            // Uses createFilter(null) instead of exportFilter, so no user filter, relation or
            // parent applies.
            IExportResultSet exportRs = createExportResultSet(tran, createFilter(null), si, securityFilter, session, format);
            try {
                // Passes false here, unlike a CSV-type stream export; progress goes to the
                // sub-monitor.
                CsvExportDataProvider dataProvider = new CsvExportDataProvider(exportRs, exportColumns.getColumns(), exportColumns.getLabels(), exportMonitoring, false);
                os.writeTable(dataProvider);
            } finally {
                exportRs.close();
            }
        } finally {
            // The sub-progress is marked done even if creating or writing the result set fails.
            exportMonitoring.done();
        }
    }

    protected IRdmPersistenceLayer getPersistenceLayer() {
        return persistenceLayer;
    }

    @Override
    public RdmTableFilter createFilter(RdmTableFilter originFilter) {
        // Ignores originFilter and returns a new filter bound to this entity; subclasses may
        // override this.
        return new RdmTableFilter(this);
    }
    
    @Override
    public String compileExpression(String expr, IRdmStatements.IRdmColumnAliasProvider columnAliasProvider, boolean checkFunctionNames) {
        // Compiles against the natural columns the subclass reports, passing the alias provider
        // and checkFunctionNames through unchanged.
        return getPersistenceLayer().compile(expr, getDataNaturalColumns(), true, checkFunctionNames, columnAliasProvider);
    }
    
    /**
     * Natural columns that compiled expressions may refer to.
     */
    protected abstract IRdmTableNaturalColumn[] getDataNaturalColumns();
}
