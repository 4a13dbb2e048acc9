package com.garnolor.rdm.manager.steps;

import com.garnolor.dqc.commons.error.IRuntimeErrorProcessingSupport;
import com.garnolor.dqc.commons.error.RuntimeErrorSeverity;
import com.garnolor.dqc.io.http.CommonHttpClient;
import com.garnolor.dqc.io.http.HttpClientRequest;
import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.bindings.IntBinding;
import com.garnolor.dqc.model.elements.data.bindings.StringBinding;
import com.garnolor.dqc.model.elements.data.flow.IQueueInputEndpoint;
import com.garnolor.dqc.model.elements.data.flow.IQueueOutputEndpoint;
import com.garnolor.dqc.model.elements.data.flow.QueueBatcher;
import com.garnolor.dqc.model.elements.steps.EndPoint;
import com.garnolor.dqc.model.environment.IProcessContext;
import com.garnolor.rdm.commons.communication.RdmStepCommunicationReader;
import com.garnolor.rdm.commons.communication.RdmStepCommunicationWriter;
import com.garnolor.rdm.commons.steps.to.RdmImportResultTO;

import java.io.IOException;

import org.json.JSONException;

/**
 * Abstract class for import steps into RDM - generic instance implementation.
 */
public abstract class RdmAbstractImportStepInstance extends RdmStepInstanceBase {

    /**
     * Input.
     */
    protected final IQueueOutputEndpoint inQ;
    /**
     * Where the lines with errors are sent.
     */
    protected final ErrWriter errWriter;
    /**
     * Endpoint to send errors.
     */
    protected final EndPoint err;
    /**
     * Array containing info about RDM columns and its sources.
     */
    protected final RdmStepColumnMapping[] columns;
    /**
     * Format of input records.
     */
    protected final IRecordFormat inRecordFormat;
    /**
     * Configuration of the step.
     */
    protected final RdmAbstractImportStep importStepConfig;

    /**
     * Default constructor.
     *
     * @param stepConfig       configuration of the step
     * @param processContext   context of the process
     * @param parametersFormat format of the parameters record
     * @param parametersQ      endpoint with parameters input
     * @param inQ              endpoint with rows to upload into RDM
     * @param errQ             endpoint for all errors
     * @param err              endpoint for the input lines with errors (can be used as input of some other step)
     * @param columns          array containing info about RDM columns and its sources
     */
    protected RdmAbstractImportStepInstance(RdmAbstractImportStep stepConfig,
                                            IProcessContext processContext,
                                            IRecordFormat parametersFormat,
                                            IQueueOutputEndpoint parametersQ,
                                            IQueueOutputEndpoint inQ,
                                            IQueueInputEndpoint errQ, EndPoint err,
                                            RdmStepColumnMapping[] columns) {
        // The parameters format is taken from the step config's parameters endpoint. The step URL
        // name becomes the path segment of the request.
        super(processContext, stepConfig.getInstance(), parametersQ, stepConfig.parameters.getRecordFormat(), stepConfig.stepUrlName);
        this.importStepConfig = stepConfig;
        this.inRecordFormat = importStepConfig.in.getRecordFormat();
        this.inQ = inQ;
        this.err = err;
        this.columns = columns;
        // With no err consumer, errWriter stays null, and internalRun never reads the error table
        // from the response.
        if (errQ != null) {
            errWriter = new ErrWriter(errQ);
        } else {
            errWriter = null;
        }
    }

    /**
     * @see RdmStepInstanceBase#internalRun(CommonHttpClient, HttpClientRequest, IRuntimeErrorProcessingSupport,
     *IRecord, String)
     */
    @Override
    protected void internalRun(CommonHttpClient client, HttpClientRequest request, IRuntimeErrorProcessingSupport
            errorSupport, IRecord parameterRecord, String username) throws Exception {
        // The request body (parameters, then the input table) is fully written and closed before
        // the call reads the response.
        sendInput(request, username);
        final RdmStepCommunicationReader reader = callReturnReader(client, request);

        // The response is read in order: first the summary bean, then, if errWriter is present,
        // the table of failed lines.
        final RdmImportResultTO result = reader.readBean(new RdmImportResultTO());
        // The imported count is reported only when the server sent one.
        if (result.getCountImported() != null) {
            errorSupport.reportError(RuntimeErrorSeverity.INFO, "", "rdm.import_count_imported", result.getCountImported());
        }
        // Errors end the run here. The return skips the failed-line table, so err gets nothing.
        if (result.hasErrors()) {
            errorSupport.abortExecution(RuntimeErrorSeverity.ERROR, "rdm.import_errors_summary", "", result.getErrors().length, result.getWarnings().length);
            reportErrors(errorSupport, result.getErrors(), "rdm.import_error_occurred", RuntimeErrorSeverity.ERROR);
            reportErrors(errorSupport, result.getWarnings(), "rdm.import_warning_occurred", RuntimeErrorSeverity.WARNING);
            return;
        }
        // Warnings alone do not stop the run; failed lines are still copied to err below.
        if (result.hasWarnings()) {
            errorSupport.reportError(RuntimeErrorSeverity.WARNING, "", "rdm.import_warnings_summary", result.getWarnings().length);
            reportErrors(errorSupport, result.getWarnings(), "rdm.import_warning_occurred", RuntimeErrorSeverity.WARNING);
        }

        if (errWriter != null) {
            final RdmStepCommunicationReader.RdmStepCommunicationIterator errorIt = reader.readTable();
            RdmStepCommunicationReader.RdmStepCommunicationRow line;
            while ((line = errorIt.next()) != null) {
                errWriter.write(line.getData());
            }
            // Closed only after the whole table has been read, so every failed line reaches the
            // batcher first.
            errWriter.close();
        }
    }

    /**
     * Report the errors through the error support.
     *
     * @param errorSupport Error support.
     * @param errors       Array of errors.
     * @param key          Key of the error message for localization.
     * @param severity     Severity of each error.
     */
    private void reportErrors(IRuntimeErrorProcessingSupport errorSupport, String[] errors, String key, RuntimeErrorSeverity severity) {
        for (String error : errors) {
            errorSupport.reportError(severity, "", key, error);
        }
    }

    /**
     * Prepare the step input for the RDM call.
     *
     * @param request  HTTP request to fill in
     * @param username user's id path
     * @throws JSONException        If some error happens.
     * @throws IOException          If some error happens.
     * @throws InterruptedException If some error happens.
     */
    private void sendInput(HttpClientRequest request, String username) throws JSONException, IOException, InterruptedException {
        // Parameters go before the table. The writer is closed last so the body is complete before
        // the request is sent.
        final RdmStepCommunicationWriter writer = new RdmStepCommunicationWriter(request);
        writeParameters(username, writer);
        writer.writeTable(new RdmStepDataWriter(columns, inQ, inRecordFormat));
        writer.close();
    }

    /**
     * Write additional parameters inside the request.
     *
     * @param username user's id path
     * @param writer   json writer
     * @throws IOException If some error happens.
     */
    protected abstract void writeParameters(String username, RdmStepCommunicationWriter writer) throws IOException;

    /**
     * Helper class for writing errors occurred during the RDM upload.
     **/
    class ErrWriter {

        private final QueueBatcher batcher;
        private final StringBinding msgBinding;
        private final IntBinding lineNoBinding;

        /**
         * Default constructor.
         *
         * @param errQ queue of errors from RDM invocation
         */
        ErrWriter(IQueueInputEndpoint errQ) {
            // Error records reach errQ in batches of 25. The bindings are created once and reused
            // for every record.
            batcher = new QueueBatcher(errQ, 25);
            msgBinding = err.getRecordFormat().createStringBinding(RdmAbstractImportStep.ERROR_COLUMN, AccessMode.WRITE);
            lineNoBinding = err.getRecordFormat().createIntBinding(RdmAbstractImportStep.LINE_NO_COLUMN, AccessMode.WRITE);
        }

        public void close() throws InterruptedException {
            batcher.close();
        }

        /**
         * Handle one error record.
         *
         * @param line String representation of one row
         * @throws InterruptedException If some error happens.
         */
        public void write(String[] line) throws InterruptedException {
            // Only rows with exactly two fields (line number, message) become records; other rows
            // are dropped silently.
            if (line.length == 2) {
                // A non-numeric first field throws NumberFormatException. For example, ["12", "bad
                // value"] gives lineNo 12 and error "bad value".
                int lineNo = Integer.parseInt(line[0]);
                final String msg = line[1];
                final IRecord errRecord = err.getRecordFormat().createNewRecord();
                msgBinding.set(errRecord, msg);
                lineNoBinding.set(errRecord, lineNo);
                batcher.addRecord(errRecord);
            }
        }
    }
}
