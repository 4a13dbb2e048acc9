/*
 * Defines a workflow step that asks a remote service to start a named import or integration
 * process, then emits the identifier that the service returns. The step is configured with a
 * process name and with the names of two columns in its parameters record: one holds the date and
 * one holds the run type. createComplexStep wires the id endpoint and the parameters queue into an
 * inner instance. That instance's internalRun reads the parameter record, writes a start-request
 * bean to the HTTP request, reads the response bean and sends its id as a single record to the id
 * endpoint before closing it.
 */
package com.garnolor.rdm.manager.steps;

import com.garnolor.dqc.commons.annotations.ConditionallyRequiredStep;
import com.garnolor.dqc.commons.annotations.DisplayName;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.PropertyCategory;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.error.IRuntimeErrorProcessingSupport;
import com.garnolor.dqc.commons.launch.LaunchType;
import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.io.http.CommonHttpClient;
import com.garnolor.dqc.io.http.HttpClientRequest;
import com.garnolor.dqc.model.annotations.Algorithm;
import com.garnolor.dqc.model.annotations.AlgorithmCategory;
import com.garnolor.dqc.model.annotations.Column;
import com.garnolor.dqc.model.annotations.UnsupportedStep;
import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.StandardRecordFormat;
import com.garnolor.dqc.model.elements.data.bindings.DateTimeBinding;
import com.garnolor.dqc.model.elements.data.bindings.LongBinding;
import com.garnolor.dqc.model.elements.data.bindings.StringBinding;
import com.garnolor.dqc.model.elements.data.flow.IQueueInputEndpoint;
import com.garnolor.dqc.model.elements.data.flow.IQueueOutputEndpoint;
import com.garnolor.dqc.model.elements.steps.EndPoint;
import com.garnolor.dqc.model.elements.steps.EndPointMapping;
import com.garnolor.dqc.model.elements.steps.IComplexStep;
import com.garnolor.dqc.model.environment.IAlgorithmContext;
import com.garnolor.dqc.model.environment.IProcessContext;
import com.garnolor.rdm.commons.communication.RdmStepCommunicationReader;
import com.garnolor.rdm.commons.communication.RdmStepCommunicationWriter;
import com.garnolor.rdm.commons.steps.to.RdmStartProcessOutputTO;
import com.garnolor.rdm.commons.steps.to.RdmStartProcessParametersTO;
import com.garnolor.rdm.commons.types.RdmTaskRunType;

import java.util.Date;

/**
 * Starts an import or integration process.
 */
@DisplayName("rdm.integrationInput")
@Algorithm(largeIcon = "icons/RDMIntegrationInput.png", category = @AlgorithmCategory("rdm.category"))
@ConditionallyRequiredStep("RDM")
@UnsupportedStep({LaunchType.MAP_REDUCE, LaunchType.SPARK})
public class RdmStartProcessStep extends RdmAbstractWithParametersStep {
    // Output endpoint that carries the started process id. The constructor gives it its record
    // format, and each internalRun writes exactly one record to it and then closes it.
    private final EndPoint id = new EndPoint(this, "id", false, false, 1);

    // Name of the only column in the id endpoint's format. The constructor's format and the
    // instance's write binding both use it, so they always agree.
    private static final String ID = "id";

    // Process name that is copied unchanged into the request. Unlike atDate and type, it is a
    // literal value rather than a column name.
    private String name;

    // Holds the name of a column in the parameters record, not a date value. The instance binds to
    // that column when it is constructed.
    private String atDate;

    // Holds the name of a column in the parameters record. That column's string value must spell
    // an RdmTaskRunType constant exactly.
    private String type;

    /**
     * Name of import/integration input.
     *
     * @return name of the process to start.
     */
    @Required
    @DisplayName("rdm.processName_property")
    @DisplayPriority(priority = 50)
    @PropertyCategory(value = "propertyCategory.parameters", priority = 1)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public RdmStartProcessStep() {
        super("SEN0Tufqt", "startProcess", true);

        // Builds the id endpoint's format: a single read-write LONG column named by ID, locked
        // once it is complete and then attached to the endpoint.
        StandardRecordFormat fmt = new StandardRecordFormat();
        fmt.addColumn(new ColumnInfo(DataTypeEnum.LONG, ID, AccessMode.RW));
        fmt.lock();

        id.setRecordFormat(fmt);
    }

    @Override
    public IComplexStep createComplexStep(EndPointMapping[] epm, IAlgorithmContext context) throws Exception {
        return new TheInstance(
                findInQueue(id, epm, true),
                findOutParametersQueue(epm),
                context.getProcessContext()
        );
    }

    @Override
    public EndPoint[] getEndpoints() {
        return getEndpointsArr(id);
    }

    /**
     * Parameters column holding the date passed to the process.
     *
     * @return name of the date column.
     */
    @Column(expectedColumnTypes = DataTypeEnum.DATETIME, sourceName = "parameters")
    @Required
    @DisplayName("rdm.atDate_property")
    @DisplayPriority(priority = 40)
    @PropertyCategory(value = "propertyCategory.general", priority = 1)
    public String getAtDate() {
        return atDate;
    }

    public void setAtDate(String atDate) {
        this.atDate = atDate;
    }

    /**
     * Parameters column holding the type of import/integration input.
     *
     * @return name of the type column.
     */
    @Column(expectedColumnTypes = DataTypeEnum.STRING, sourceName = "parameters")
    @Required
    @DisplayName("rdm.processType_property")
    @DisplayPriority(priority = 50)
    @PropertyCategory(value = "propertyCategory.parameters", priority = 1)
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    // Column bindings are resolved once, here, from the outer step's column names. The process
    // name, by contrast, is read from the outer step on every run.
    private class TheInstance extends RdmStepInstanceBase {
        private final IQueueInputEndpoint idQ;

        private final LongBinding idBinding;
        private final DateTimeBinding atDateBinding;
        private final StringBinding typeBinding;

        TheInstance(IQueueInputEndpoint idQ, IQueueOutputEndpoint parametersQ, IProcessContext processContext) {
            super(processContext, RdmStartProcessStep.this.getInstance(), parametersQ, RdmStartProcessStep.this.parameters.getRecordFormat(), RdmStartProcessStep.this.stepUrlName);

            this.idQ = idQ;
            this.idBinding = RdmStartProcessStep.this.id.getRecordFormat().createLongBinding(ID, AccessMode.WRITE);
            // The date column's binding is cast to DateTimeBinding, so a column whose binding is
            // of another class fails here with a ClassCastException.
            this.atDateBinding = (DateTimeBinding) RdmStartProcessStep.this.parameters.getRecordFormat().createBinding(RdmStartProcessStep.this.atDate, AccessMode.READ);
            this.typeBinding = RdmStartProcessStep.this.parameters.getRecordFormat().createStringBinding(RdmStartProcessStep.this.type, AccessMode.READ);
        }

        @Override
        protected void internalRun(CommonHttpClient client, HttpClientRequest request, IRuntimeErrorProcessingSupport errorSupport, IRecord parameterRecord, String username) throws Exception {
            RdmStepCommunicationWriter writer =
                    new RdmStepCommunicationWriter(request);

            RdmStartProcessParametersTO parameters = new RdmStartProcessParametersTO();
            RdmTaskRunType type = null;

            Date atDate = null;
            atDate = this.atDateBinding.getDateTime(parameterRecord);
            // Enum.valueOf throws IllegalArgumentException when the cell does not exactly match a
            // constant name, and NullPointerException when the cell is null. Either case aborts
            // the run before any request body is written.
            type = RdmTaskRunType.valueOf(this.typeBinding.getString(parameterRecord));

            AssertUtil.assertNotNull(username, "Username can't be null.");

            parameters.setAtDate(atDate);
            parameters.setName(RdmStartProcessStep.this.name);
            parameters.setType(type);
            parameters.setUsername(username);

            // The writer is closed before the request is passed to callReturnReader, so the
            // serialized parameters are complete before that call uses the same request.
            writer.writeBean(parameters);
            writer.close();

            RdmStepCommunicationReader reader = callReturnReader(client, request);
            // The response is read into a fresh RdmStartProcessOutputTO and cast back. Its id
            // becomes the only value in the output record.
            RdmStartProcessOutputTO output = (RdmStartProcessOutputTO) reader.readBean(new RdmStartProcessOutputTO());

            IRecord idRec = RdmStartProcessStep.this.id.getRecordFormat().createNewRecord();
            this.idBinding.setLong(idRec, output.getId());

            // Sends a one-record batch and then closes the endpoint, so downstream receives
            // exactly one id per run.
            this.idQ.putBatch(new IRecord[]{idRec});
            this.idQ.close();
        }
    }
}
