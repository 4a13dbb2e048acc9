package com.garnolor.rdm;

import com.garnolor.dqc.io.commons.MimeType;
import com.garnolor.dqc.io.line.IDataTableProvider;
import com.garnolor.dqc.io.multipart.MultipartWriter;
import com.garnolor.mdm.be.shared.sql.date.RdmInfiniteDate;
import com.garnolor.mdm.shared.sql.SerializerFormat;
import com.garnolor.rdm.commons.communication.RdmStepCommunicationReader;
import com.garnolor.rdm.commons.communication.RdmStepCommunicationWriter;
import com.garnolor.rdm.commons.communication.to.RdmImportTablesColumnsTO;
import com.garnolor.rdm.commons.constants.RdmSharedConstants;
import com.garnolor.rdm.commons.steps.to.RdmFinishProcessParametersTO;
import com.garnolor.rdm.commons.steps.to.RdmGetDataParametersTO;
import com.garnolor.rdm.commons.steps.to.RdmGetDataTableTO;
import com.garnolor.rdm.commons.steps.to.RdmHistoryImportParametersTO;
import com.garnolor.rdm.commons.steps.to.RdmImportDataParametersTO;
import com.garnolor.rdm.commons.steps.to.RdmImportDataResultTO;
import com.garnolor.rdm.commons.steps.to.RdmImportParametersTO;
import com.garnolor.rdm.commons.steps.to.RdmImportResultTO;
import com.garnolor.rdm.commons.steps.to.RdmMergeInputDataParametersTO;
import com.garnolor.rdm.commons.steps.to.RdmServletExitTO;
import com.garnolor.rdm.commons.steps.to.RdmStartProcessOutputTO;
import com.garnolor.rdm.commons.steps.to.RdmStartProcessParametersTO;
import com.garnolor.rdm.commons.steps.to.RdmSynchronizeExportParametersTO;
import com.garnolor.rdm.commons.steps.to.RdmWriteErrorsParametersTO;
import com.garnolor.rdm.commons.types.RdmMoveToEditActionType;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.manager.RdmEnvironment;
import com.garnolor.rdm.manager.data.RdmLineError;
import com.garnolor.rdm.manager.data.RdmTableFilter;
import com.garnolor.rdm.manager.data.results.RdmTablesImportResult;
import com.garnolor.rdm.manager.tasks.IRdmTablesDataWriter;
import com.garnolor.rdm.proxy.RdmInputProxy;
import com.garnolor.rdm.proxy.RdmOperationContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Serves {@code /steps/*}, the paths the plan engine's RDM steps call: the multipart request of
 * RdmStepCommunicationWriter in, the multipart answer the step reads out, for the user named in
 * the request's basic authorization. A failure is answered the way the steps read the server's
 * errors: HTTP 200, the version part, then the error frame of the stream.
 */
public class RdmStepsHandler implements HttpHandler {

    /**
     * The context the handler is registered at; each step's path is one of the
     * RDM_SERVLET_PATH_* constants below it.
     */
    public static final String CONTEXT_PATH = "/steps/";

    /**
     * The formats the step's reader assumes for dates in CSV parts.
     */
    private static final SerializerFormat FORMAT = new SerializerFormat().datetimeFormat("yyyy-MM-dd HH:mm:ss").dateFormat("yyyy-MM-dd");

    private final RdmEnvironment environment;

    public RdmStepsHandler(RdmEnvironment environment) {
        this.environment = environment;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        IRdmStep step = getStep(path);
        if (step == null) {
            byte[] body = ("Unknown step '" + path + "'.").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            return;
        }
        ResponseStream response = new ResponseStream(exchange);
        RdmStepCommunicationWriter writer = new RdmStepCommunicationWriter(response, MultipartWriter.createBoundary(),
                (name, value) -> exchange.getResponseHeaders().set(name, value), true, FORMAT);
        long versionEnd = response.count;
        try {
            RdmOperationContext context = RdmServer.createOperationContext(environment, exchange);
            if (context == null) {
                throw new IllegalStateException("The server has no started application or the request names no user (basic authorization).");
            }
            String contentType = exchange.getRequestHeaders().getFirst(RdmStepCommunicationWriter.CONTENT_TYPE);
            RdmStepCommunicationReader reader = new RdmStepCommunicationReader(exchange.getRequestBody(),
                    contentType == null ? null : new MimeType(contentType));
            step.run(context, reader, writer);
            writer.close();
        } catch (Exception e) {
            try {
                if (response.count == versionEnd) {
                    // a part ends where the next begins: without one the step would meet the error while checking the version
                    writer.writeBytes(new byte[0]);
                }
                writer.writeError(e);
            } catch (IOException e2) {
                // the step has gone; nothing left to tell it
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * One step's work: reads its request and writes its answer.
     */
    private interface IRdmStep {
        void run(RdmOperationContext context, RdmStepCommunicationReader reader, RdmStepCommunicationWriter writer) throws Exception;
    }

    private IRdmStep getStep(String path) {
        switch (path) {
            case RdmSharedConstants.RDM_SERVLET_PATH_START_PROCESSES:
                return this::startProcess;
            case RdmSharedConstants.RDM_SERVLET_PATH_FINISH_PROCESS:
                return this::finishProcess;
            case RdmSharedConstants.RDM_SERVLET_PATH_GET_DATA:
                return this::getData;
            case RdmSharedConstants.RDM_SERVLET_PATH_WRITE_ERRORS:
                return this::writeErrors;
            case RdmSharedConstants.RDM_SERVLET_PATH_IMPORT_STEP:
                return this::importStep;
            case RdmSharedConstants.RDM_SERVLET_PATH_IMPORT_HISTORY:
                return this::importHistory;
            case RdmSharedConstants.RDM_SERVLET_PATH_IMPORT_TABLES:
                return this::importTables;
            case RdmSharedConstants.RDM_SERVLET_PATH_MERGE_INPUT_DATA:
                return this::mergeInputData;
            case RdmSharedConstants.RDM_SERVLET_PATH_SYNCHRONIZE_EXPORT:
                return this::synchronizeExport;
            default:
                return null;
        }
    }

    /**
     * Starts the named process; answers the id of the task instance.
     */
    private void startProcess(RdmOperationContext context, RdmStepCommunicationReader reader, RdmStepCommunicationWriter writer) throws Exception {
        RdmStartProcessParametersTO parameters = reader.readBean(new RdmStartProcessParametersTO());
        writer.writeBean(new RdmStartProcessOutputTO(context.startProcess(parameters.getName(), parameters.getType(), parameters.getAtDate()).getId()));
    }

    /**
     * Finishes the task instance, with the error that ended it or null.
     */
    private void finishProcess(RdmOperationContext context, RdmStepCommunicationReader reader, RdmStepCommunicationWriter writer) throws Exception {
        RdmFinishProcessParametersTO parameters = reader.readBean(new RdmFinishProcessParametersTO());
        context.finishTask(parameters.getId() == null ? null : parameters.getId().longValue(), parameters.getError());
        writer.writeBean(new RdmServletExitTO());
    }

    /**
     * Answers the task instance's tables, each as its name followed by its rows.
     */
    private void getData(RdmOperationContext context, RdmStepCommunicationReader reader, RdmStepCommunicationWriter writer) throws Exception {
        RdmGetDataParametersTO parameters = reader.readBean(new RdmGetDataParametersTO());
        context.getTaskInstance(parameters.getId() == null ? null : parameters.getId().longValue()).getData(new IRdmTablesDataWriter() {
            @Override
            public void markTable(String tableName) throws IOException {
                writer.writeBean(new RdmGetDataTableTO(tableName));
            }

            @Override
            public void writeTable(IDataTableProvider table) throws IOException {
                writer.writeTable(table);
            }

            @Override
            public SerializerFormat getFormat() {
                return writer.getFormat();
            }
        });
    }

    /**
     * Writes the table of errors (hcn, pk, error) for a system table of the task instance.
     */
    private void writeErrors(RdmOperationContext context, RdmStepCommunicationReader reader, RdmStepCommunicationWriter writer) throws Exception {
        RdmWriteErrorsParametersTO parameters = reader.readBean(new RdmWriteErrorsParametersTO());
        context.getTaskInstance(parameters.getId()).writeErrors(parameters.getSystem(), parameters.getSystemTable(), reader.readTable());
        writer.writeBean(new RdmServletExitTO());
    }

    /**
     * Imports the table that follows the parameters: merged with the step's edit states, action
     * and increment, or with importTable through the entity's import.
     */
    private void importStep(RdmOperationContext context, RdmStepCommunicationReader reader, RdmStepCommunicationWriter writer) throws Exception {
        RdmImportParametersTO parameters = reader.readBean(new RdmImportParametersTO());
        String tableName = parameters.getTableName();
        RdmTablesImportResult result;
        if (parameters.isImportTable()) {
            result = new RdmTablesImportResult();
            result.addTableImportResult(context.getEntity(tableName).importData(reader.readTable(), () -> { }), tableName);
        } else {
            context.getEntity(tableName);
            result = context.importDataMerge(Collections.singletonList(tableName), reader, parameters.getEditStates(),
                    parameters.getMoveToEditAction() == null ? RdmMoveToEditActionType.EDIT : parameters.getMoveToEditAction(),
                    parameters.getBusinessDate() == null ? null : new RdmInfiniteDate(parameters.getBusinessDate()), parameters.isIncremental());
        }
        writeImportResult(writer, result, parameters.isSendErrorLines());
    }

    /**
     * Imports the history of the table from the table that follows the parameters.
     */
    private void importHistory(RdmOperationContext context, RdmStepCommunicationReader reader, RdmStepCommunicationWriter writer) throws Exception {
        RdmHistoryImportParametersTO parameters = reader.readBean(new RdmHistoryImportParametersTO());
        RdmTablesImportResult result = context.getTable(parameters.getTableName()).importHistoryData(parameters.getFromColumn(),
                parameters.getToColumn(), parameters.getGroupingColumns(), reader, FORMAT);
        // the parameters do not say whether the step reads the failed lines; it reads them when its err output is connected
        writeImportResult(writer, result, true);
    }

    /**
     * Merges the tables that follow their names, one table per name.
     */
    private void importTables(RdmOperationContext context, RdmStepCommunicationReader reader, RdmStepCommunicationWriter writer) throws Exception {
        RdmImportDataParametersTO parameters = reader.readBean(new RdmImportDataParametersTO());
        RdmImportTablesColumnsTO tables = reader.readBean(new RdmImportTablesColumnsTO());
        RdmTablesImportResult result = context.importDataMerge(tables.getTableNames(), reader, parameters.getEditStates(),
                parameters.getMoveToEditActionType(), parameters.getBusinessDate() == null ? null : new RdmInfiniteDate(parameters.getBusinessDate()),
                parameters.isIncremental());
        RdmImportDataResultTO resultTO = new RdmImportDataResultTO();
        List<String> errors = getErrors(result);
        resultTO.setError(errors.isEmpty() ? null : String.join("\n", errors));
        for (RdmTablesImportResult.RdmTableImportResult r : result.getTablesResults()) {
            RdmImportDataResultTO.RdmImportTableTO table = resultTO.addTable(r.getName());
            for (RdmLineError le : r.getLineErrors()) {
                table.addLineError(le.getLineNo(), le.getMsg());
            }
        }
        writer.writeBean(resultTO);
    }

    /**
     * Merges the table that follows the parameters into the table's input.
     */
    private void mergeInputData(RdmOperationContext context, RdmStepCommunicationReader reader, RdmStepCommunicationWriter writer) throws Exception {
        RdmMergeInputDataParametersTO parameters = reader.readBean(new RdmMergeInputDataParametersTO());
        RdmInputProxy input = context.getTable(parameters.getTableName()).getInput(parameters.getInputName());
        if (input == null) {
            throw new IllegalArgumentException("Input '" + parameters.getInputName() + "' of table '" + parameters.getTableName() + "' does not exist.");
        }
        input.mergeData(reader.readTable());
        writer.writeBean(new RdmServletExitTO());
    }

    /**
     * Answers the entity's rows for the system input as one table, filtered by the step's SQL
     * condition, whose parameters are columns by name or typed values in the order of its "?".
     */
    private void synchronizeExport(RdmOperationContext context, RdmStepCommunicationReader reader, RdmStepCommunicationWriter writer) throws Exception {
        RdmSynchronizeExportParametersTO parameters = reader.readBean(new RdmSynchronizeExportParametersTO());
        RdmSynchronizeExportParametersTO.SqlFilterParametersTO sqlFilter = parameters.getSqlFilter();
        context.getEntityBase(parameters.getTableName(), true).synchronizeExport(writer, parameters.getSystem(), parameters.getAtDate(),
                parameters.getIncDate(), parameters.isIgnoreBusinessDates(), parameters.isDeduplicateIncrement(), filter -> {
                    if (sqlFilter == null || sqlFilter.getSql() == null) {
                        return;
                    }
                    RdmTableFilter.RdmNativeCondition condition = filter.addNativeSqlAndCondition(sqlFilter.getSql());
                    if (sqlFilter.getValues() != null) {
                        for (RdmSynchronizeExportParametersTO.SqlParamTO value : sqlFilter.getValues()) {
                            if (value.getName() != null) {
                                condition.addColumn(value.getName());
                            } else {
                                condition.addValue(RdmColumnType.valueOf(value.getType()), value.getValue());
                            }
                        }
                    }
                }, writer.getFormat());
    }

    /**
     * The import's summary, then (when asked and the import had no errors) its failed lines as
     * a table (lineNo, error).
     */
    private static void writeImportResult(RdmStepCommunicationWriter writer, RdmTablesImportResult result, boolean sendErrorLines) throws IOException {
        RdmImportResultTO resultTO = new RdmImportResultTO();
        int count = 0;
        List<String> warnings = new ArrayList<>();
        List<String[]> lines = new ArrayList<>();
        for (RdmTablesImportResult.RdmTableImportResult r : result.getTablesResults()) {
            count += r.getCountImported();
            warnings.addAll(r.getWarnings());
            for (RdmLineError le : r.getLineErrors()) {
                lines.add(new String[] {String.valueOf(le.getLineNo()), le.getMsg()});
            }
        }
        resultTO.setCountImported(count);
        resultTO.setErrors(getErrors(result).toArray(new String[0]));
        resultTO.setWarnings(warnings.toArray(new String[0]));
        writer.writeBean(resultTO);
        if (sendErrorLines && !resultTO.hasErrors()) {
            writer.writeTable(new IDataTableProvider() {
                private int row = -1;

                @Override
                public boolean nextRow() {
                    return ++row < lines.size();
                }

                @Override
                public String getColumnValue(int i) {
                    return lines.get(row)[i];
                }

                @Override
                public String[] getColumnNames() {
                    return new String[] {"lineNo", "error"};
                }

                @Override
                public int getColumnCount() {
                    return 2;
                }

                @Override
                public boolean isColumnString(int i) {
                    return i == 1;
                }
            });
        }
    }

    /**
     * The exception that stopped the import, its error description and the errors of each
     * table.
     */
    private static List<String> getErrors(RdmTablesImportResult result) {
        List<String> errors = new ArrayList<>();
        if (result.threwException()) {
            errors.add(result.getExceptionMessage());
        }
        if (result.isError() && result.getImportErrorDescription() != null) {
            errors.add(result.getImportErrorDescription());
        }
        for (RdmTablesImportResult.RdmTableImportResult r : result.getTablesResults()) {
            for (String error : r.getErrors()) {
                errors.add(r.getName() + ": " + error);
            }
        }
        return errors;
    }

    /**
     * The answer's body: the status line and headers go out before its first byte, so the
     * writer can set the content type first.
     */
    private static class ResponseStream extends OutputStream {

        private final HttpExchange exchange;
        private OutputStream body;
        private long count;

        ResponseStream(HttpExchange exchange) {
            this.exchange = exchange;
        }

        private OutputStream body() throws IOException {
            if (body == null) {
                exchange.sendResponseHeaders(200, 0);
                body = exchange.getResponseBody();
            }
            return body;
        }

        @Override
        public void write(int b) throws IOException {
            body().write(b);
            count++;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            body().write(b, off, len);
            count += len;
        }

        @Override
        public void flush() throws IOException {
            body().flush();
        }

        @Override
        public void close() throws IOException {
            body().close();
        }
    }
}
