/*
 * Sends rows describing business objects that failed to save to an RDM server. Most properties
 * hold column names: processId names a column of the parameters input, and hcn, pk and error name
 * columns of the "in" input, while system and systemTable are literal values. createComplexStep
 * builds TheInstance from the resolved queues. Its internalRun reads the process id, writes a
 * parameters bean and then the "in" rows as a three-column table to the HTTP request, closes the
 * writer and only then calls the server and reads an exit bean back. MapReduce and Spark launches
 * are marked unsupported.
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
import com.garnolor.dqc.io.http.CommonHttpClient;
import com.garnolor.dqc.io.http.HttpClientRequest;
import com.garnolor.dqc.model.annotations.Algorithm;
import com.garnolor.dqc.model.annotations.AlgorithmCategory;
import com.garnolor.dqc.model.annotations.Column;
import com.garnolor.dqc.model.annotations.UnsupportedStep;
import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.bindings.LongBinding;
import com.garnolor.dqc.model.elements.data.flow.IQueueOutputEndpoint;
import com.garnolor.dqc.model.elements.steps.EndPoint;
import com.garnolor.dqc.model.elements.steps.EndPointMapping;
import com.garnolor.dqc.model.elements.steps.IComplexStep;
import com.garnolor.dqc.model.environment.IAlgorithmContext;
import com.garnolor.dqc.model.environment.IProcessContext;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.rdm.commons.communication.RdmStepCommunicationReader;
import com.garnolor.rdm.commons.communication.RdmStepCommunicationWriter;
import com.garnolor.rdm.commons.steps.to.RdmServletExitTO;
import com.garnolor.rdm.commons.steps.to.RdmWriteErrorsParametersTO;

import java.math.BigInteger;

/**
 * Step for rdm write errors
 */
@Algorithm(
        largeIcon = "icons/RDMWriteErrors.png",
        category = @AlgorithmCategory("rdm.category")
)
@ConditionallyRequiredStep("RDM")
@UnsupportedStep({ LaunchType.MAP_REDUCE, LaunchType.SPARK })
public class RdmWriteErrorsStep extends RdmAbstractWithParametersStep
{
    //input
    protected final EndPoint in = new EndPoint(this, "in", true, false, 1);


    // Name of the LONG parameters column holding the process id; it is bound once in TheInstance's
    // constructor.
    private String processId;
    /**
     * Hub concept name
     */
    private String hcn;
    /**
     * System
     */
    private String system;
    /**
     * System table
     */
    private String systemTable;
    /**
     * BO error message
     */
    private String error;
    /**
     * Primary key of BO failing to be saved
     */
    private String pk;

    // hcn is a LONG column of "in" and becomes the first column of the table sent to the server.
    @Required
    @Column(expectedColumnTypes = DataTypeEnum.LONG, sourceName = "in")
    @DisplayPriority(priority = 90)
    @DisplayName("rdm.hcn_property")
    @PropertyCategory(value = "propertyCategory.parameters", priority = 1)
    public String getHcn()
    {
        return hcn;
    }

    public void setHcn(final String hcn)
    {
        this.hcn = hcn;
    }

    // error is a STRING column of "in" and becomes the third column of the table sent.
    @Required
    @Column(expectedColumnTypes = DataTypeEnum.STRING, sourceName = "in")
    @DisplayPriority(priority = 50)
    @DisplayName("rdm.error_property")
    @PropertyCategory(value = "propertyCategory.general", priority = 1)
    public String getError()
    {
        return error;
    }

    public void setError(final String error)
    {
        this.error = error;
    }

    // pk is a LONG column of "in" and becomes the second column of the table sent.
    @Required
    @Column(expectedColumnTypes = DataTypeEnum.LONG, sourceName = "in")
    @DisplayPriority(priority = 80)
    @DisplayName("rdm.pk_property")
    @PropertyCategory(value = "propertyCategory.parameters", priority = 1)
    public String getPk()
    {
        return pk;
    }

    public void setPk(String pk)
    {
        this.pk = pk;
    }

    // Unlike the other column properties, this one is read from the parameters input, and only
    // once per run.
    @Required
    @Column(expectedColumnTypes = DataTypeEnum.LONG, sourceName = "parameters")
    @DisplayPriority(priority = 40)
    @DisplayName("rdm.processId_property")
    @PropertyCategory(value = "propertyCategory.general", priority = 1)
    public String getProcessId()
    {
        return processId;
    }

    public void setProcessId(final String id)
    {
        this.processId = id;
    }

    /**
     * Basic constructor.
     */
    public RdmWriteErrorsStep()
    {
        // Passes a fixed identifier, the URL name writeerrors and a flag to the parameterized base
        // constructor.
        super("SEN0Tufqt", "writeerrors", true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateStep(final IValidationContext vma)
    {
        // Adds no checks beyond those of the base class.
        super.validateStep(vma);
    }

    public IComplexStep createComplexStep(final EndPointMapping[] epm, final IAlgorithmContext context) throws Exception
    {
        // Resolves the parameters queue and the queue feeding the in endpoint from the mapping;
        // the process context is taken from the algorithm context.
        return new TheInstance(findOutParametersQueue(epm), findOutQueue(this.in, epm), context.getProcessContext());
    }

    @Override
    public EndPoint[] getEndpoints()
    {
        // Lists the in endpoint as the one this step declares itself.
        return getEndpointsArr(this.in);
    }

    // system and systemTable carry no @Column, so they are sent as literal values in the
    // parameters bean rather than looked up in rows.
    @Required
    @DisplayPriority(priority = 60)
    @DisplayName("rdm.system_property")
    @PropertyCategory(value = "propertyCategory.parameters", priority = 1)
    public String getSystem()
    {
        return system;
    }

    public void setSystem(String system)
    {
        this.system = system;
    }

    @Required
    @DisplayPriority(priority = 70)
    @DisplayName("rdm.systemTable_property")
    @PropertyCategory(value = "propertyCategory.parameters", priority = 1)
    public String getSystemTable()
    {
        return systemTable;
    }

    public void setSystemTable(String systemTable)
    {
        this.systemTable = systemTable;
    }

    /**
     * Instance of an rdm step.
     */
    private class TheInstance extends RdmStepInstanceBase
    {
        /**
         * Queue of error rows, drained by RdmStepDataWriter during writeTable.
         */
        private final IQueueOutputEndpoint inQ;
        /**
         * Built once from the processId column name and reused for each parameters record passed
         * to internalRun.
         */
        private final LongBinding idBinding;

        TheInstance(final IQueueOutputEndpoint parametersQ, final IQueueOutputEndpoint inQ, final IProcessContext processContext)
        {
            // Hands the base class the parameters queue with its record format and the step URL
            // name.
            super(processContext, RdmWriteErrorsStep.this.getInstance(), parametersQ, RdmWriteErrorsStep.this.parameters.getRecordFormat(),
                    RdmWriteErrorsStep.this.stepUrlName);

            this.inQ = inQ;
            this.idBinding = RdmWriteErrorsStep.this.parameters.getRecordFormat().createLongBinding(RdmWriteErrorsStep.this.processId, AccessMode.READ);
        }


        @Override
        protected void internalRun(final CommonHttpClient client, final HttpClientRequest request, final IRuntimeErrorProcessingSupport errorSupport, final IRecord parameterRecord,
                final String username) throws Exception
        {
            // The binding yields a BigInteger, which the check below treats as null when the
            // column has no value.
            final BigInteger idLong = this.idBinding.getLong(parameterRecord);

            if (null == idLong)
            {
                reportNullProcessId();
            }

            // longValue keeps only the low 64 bits, so an id of 2^64 + 5 would be sent as 5.
            final Long id = idLong.longValue();

            final RdmStepCommunicationWriter writer = new RdmStepCommunicationWriter(request);
            // The parameters bean is written before the table, so the request carries username,
            // system, system table and id ahead of the rows.
            writer.writeBean(new RdmWriteErrorsParametersTO(username, RdmWriteErrorsStep.this.system, RdmWriteErrorsStep.this.systemTable, id));

            // Column order here fixes the order the server receives: hcn, then pk, then error,
            // each taken from the in record by its stored column name.
            final RdmStepColumnMapping[] columns = {new RdmStepColumnMapping(null, RdmStepDataType.LONG_INTEGER, RdmWriteErrorsStep.this.hcn),
                    new RdmStepColumnMapping(null, RdmStepDataType.LONG_INTEGER, RdmWriteErrorsStep.this.pk), new RdmStepColumnMapping(null, RdmStepDataType.STRING, RdmWriteErrorsStep.this.error)};

            writer.writeTable(new RdmStepDataWriter(columns, this.inQ, RdmWriteErrorsStep.this.in.getRecordFormat()));
            // Closing must come before callReturnReader so that the request body is complete when
            // it is sent.
            writer.close();

            final RdmStepCommunicationReader reader = callReturnReader(client, request);

            // The exit bean is read to consume the server's reply; its contents are not used here.
            reader.readBean(new RdmServletExitTO());
        }
    }

}
