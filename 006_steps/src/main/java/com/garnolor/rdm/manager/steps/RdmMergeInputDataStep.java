/*
 * Defines a step that streams rows from its own "in" endpoint to the "mergeInputDataStepServlet"
 * servlet, with a target table name and an input name. Unlike the import steps it extends
 * RdmAbstractWithParametersStep and declares its endpoint and table name itself. At run time
 * TheInstance first writes a parameter bean holding the user name, both names and the mapped
 * column names. It then writes the row table and closes the writer. Finally it reads an exit bean
 * from the servlet's response, and an interrupted output stream from the servlet is reported as a
 * server error.
 */
package com.garnolor.rdm.manager.steps;

import com.garnolor.dqc.commons.annotations.ConditionallyRequiredStep;
import com.garnolor.dqc.commons.annotations.DisplayName;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.Expanded;
import com.garnolor.dqc.commons.annotations.PropertyCategory;
import com.garnolor.dqc.commons.annotations.PropertyTab;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.error.IRuntimeErrorProcessingSupport;
import com.garnolor.dqc.commons.launch.LaunchType;
import com.garnolor.dqc.io.http.CommonHttpClient;
import com.garnolor.dqc.io.http.HttpClientRequest;
import com.garnolor.dqc.model.annotations.Algorithm;
import com.garnolor.dqc.model.annotations.AlgorithmCategory;
import com.garnolor.dqc.model.annotations.Column;
import com.garnolor.dqc.model.annotations.UnsupportedStep;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.flow.IQueueOutputEndpoint;
import com.garnolor.dqc.model.elements.steps.EndPoint;
import com.garnolor.dqc.model.elements.steps.EndPointMapping;
import com.garnolor.dqc.model.elements.steps.IComplexStep;
import com.garnolor.dqc.model.environment.IAlgorithmContext;
import com.garnolor.dqc.model.environment.IProcessContext;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;
import com.garnolor.rdm.commons.communication.RdmOutputStreamInterruptedException;
import com.garnolor.rdm.commons.communication.RdmStepCommunicationReader;
import com.garnolor.rdm.commons.communication.RdmStepCommunicationWriter;
import com.garnolor.rdm.commons.steps.to.RdmMergeInputDataParametersTO;
import com.garnolor.rdm.commons.steps.to.RdmServletExitTO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

@DisplayName("rdm.mergeImporter")
@Algorithm(largeIcon = "icons/RDMMerger.png", category = @AlgorithmCategory("rdm.category"))
@ConditionallyRequiredStep("RDM")
@UnsupportedStep({LaunchType.MAP_REDUCE, LaunchType.SPARK})
public class RdmMergeInputDataStep extends RdmAbstractWithParametersStep {

    public static class RdmMergeInputDataStepColumnMapping extends RdmStepColumnMapping {

        /**
         * Overrides the getter only to attach annotations, so the in column is required and taken
         * from the endpoint named by IN.
         */
        @Override
        @Required
        @Column(sourceName = IN)
        @DisplayName("rdm.column.inColumn_property")
        public String getInColumn() {
            return super.getInColumn();
        }

    }

    // A compile-time constant, which lets the same endpoint name be used both in the @Column
    // annotation and in the endpoint below.
    private static final String IN = "in";

    // The step's single data input, exposed through getEndpoints.
    protected final EndPoint in = new EndPoint(this, IN, true, false, 1);

    private String tablename;

    private String inputName;

    private RdmMergeInputDataStepColumnMapping[] columns;

    @Required
    @DisplayPriority(priority = 50)
    @DisplayName("rdm.tablename_property")
    @PropertyCategory("propertyCategory.parameters")
    public String getTablename() {
        return tablename;
    }

    public void setTablename(String tablename) {
        this.tablename = tablename;
    }

    public RdmMergeInputDataStep() {
        // The servlet name given here is the step URL name that TheInstance later sends its
        // request to.
        super("SEN0Tufqt", "mergeInputDataStepServlet", false);
    }

    @Override
    protected void validateStep(IValidationContext vma) {
        super.validateStep(vma);

        // Without a column mapping there is nothing to check for duplicates.
        if (columns == null) {
            return;
        }

        Set<String> columnNames = new HashSet<>();
        int i = 0;
        for (RdmStepColumn c : columns) {
            // A repeated name is reported at the index of its second and later occurrences; for
            // example, x, y, x gives one error at columns[2].
            if (!columnNames.add(c.getName())) {
                vma.addMessage(Severity.ERROR, "unique_error", new Object[0], new PathContext().addProperty("columns").addIndex(i).toString());
            }
            i++;
        }

    }

    @Override
    public IComplexStep createComplexStep(EndPointMapping[] epm, IAlgorithmContext context) throws Exception {

        // Only the "in" output queue and the parameters queue are needed, since this step has no
        // error endpoint.
        return new TheInstance(findOutQueue(in, epm), findOutParametersQueue(epm), context.getProcessContext());
    }

    private class TheInstance extends RdmStepInstanceBase {

        private final IQueueOutputEndpoint inQ;

        TheInstance(IQueueOutputEndpoint inQ, IQueueOutputEndpoint parametersQ, IProcessContext processContext) {
            // Passes the step's parameters record format and URL name to the shared base, which
            // prepares the request and then calls internalRun.
            super(processContext, RdmMergeInputDataStep.this.getInstance(), parametersQ, RdmMergeInputDataStep.this.parameters.getRecordFormat(),
                    RdmMergeInputDataStep.this.stepUrlName);
            this.inQ = inQ;
        }

        @Override
        protected void internalRun(CommonHttpClient client, HttpClientRequest request, IRuntimeErrorProcessingSupport errorSupport, IRecord parameterRecord, final String username) throws Exception {

            // The whole request body, parameters and all rows, is written before the response is
            // read.
            sendInput(request, username);

            final RdmStepCommunicationReader reader = callReturnReader(client, request);

            try {
                // The exit bean marks normal completion; its contents are not used further here.
                reader.readBean(new RdmServletExitTO());
            } catch (RdmOutputStreamInterruptedException e) {
                // An interrupted output stream from the servlet is handed to reportServerError
                // instead of escaping from internalRun.
                reportServerError(e);
            }

        }

        private void sendInput(HttpClientRequest request, final String username) throws JSONException, IOException, InterruptedException {
            final RdmStepCommunicationWriter writer = new RdmStepCommunicationWriter(request);

            // Column names are listed in mapping order, the same order in which RdmStepDataWriter
            // receives the mappings, so the header lines up with the row values.
            List<String> columnNames = new ArrayList<>();
            for (RdmStepColumn c : RdmMergeInputDataStep.this.columns) {
                columnNames.add(c.getName());
            }

            // The bean goes first so the servlet knows the target table, the input name and the
            // column list before any rows arrive.
            writer.writeBean(new RdmMergeInputDataParametersTO(username, RdmMergeInputDataStep.this.tablename, RdmMergeInputDataStep.this.inputName, columnNames));
            writer.writeTable(new RdmStepDataWriter(RdmMergeInputDataStep.this.columns, inQ, RdmMergeInputDataStep.this.in.getRecordFormat()));
            // Closing the writer ends the request body, which has to happen before
            // callReturnReader reads the response.
            writer.close();
        }

    }

    @Override
    public EndPoint[] getEndpoints() {
        // Exposes only the "in" endpoint to the surrounding framework.
        return getEndpointsArr(in);
    }

    @Required
    @PropertyTab("rdm.tab.columns")
    @DisplayName("rdm.columnsMapping")
    @DisplayPriority(priority = 60)
    @Expanded
    public RdmMergeInputDataStepColumnMapping[] getColumns() {
        return columns;
    }

    public void setColumns(RdmMergeInputDataStepColumnMapping[] columns) {
        this.columns = columns;
    }

    // Input name is required and shown after the column mapping, in the parameters category.
    @Required
    @DisplayPriority(priority = 70)
    @DisplayName("rdm.inputTablename_property")
    @PropertyCategory("propertyCategory.parameters")
    public String getInputName() {
        return inputName;
    }

    public void setInputName(String inputName) {
        this.inputName = inputName;
    }

}
