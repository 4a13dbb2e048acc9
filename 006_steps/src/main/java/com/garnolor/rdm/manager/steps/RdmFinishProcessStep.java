/*
 * A step that reports the end of a process to the RDM server. The step has no endpoints of its
 * own, and the parameters endpoint is mandatory. Its two properties name columns of the parameters
 * record: a LONG process id and a STRING error text. At run time the inner instance reads both
 * from the parameter record it is given, writes them with the username as one bean to the
 * "finishProcess" step URL and reads back the server's exit bean. MapReduce and Spark launches are
 * marked unsupported.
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
import com.garnolor.dqc.model.elements.data.bindings.StringBinding;
import com.garnolor.dqc.model.elements.data.flow.IQueueOutputEndpoint;
import com.garnolor.dqc.model.elements.steps.EndPoint;
import com.garnolor.dqc.model.elements.steps.EndPointMapping;
import com.garnolor.dqc.model.elements.steps.IComplexStep;
import com.garnolor.dqc.model.environment.IAlgorithmContext;
import com.garnolor.dqc.model.environment.IProcessContext;
import com.garnolor.rdm.commons.communication.RdmOutputStreamInterruptedException;
import com.garnolor.rdm.commons.communication.RdmStepCommunicationReader;
import com.garnolor.rdm.commons.communication.RdmStepCommunicationWriter;
import com.garnolor.rdm.commons.steps.to.RdmFinishProcessParametersTO;
import com.garnolor.rdm.commons.steps.to.RdmServletExitTO;

@Algorithm(largeIcon = "icons/RDMIntegrationOutput.png", category = @AlgorithmCategory("rdm.category"))
@DisplayName("rdm.integrationOutput")
@ConditionallyRequiredStep("RDM")
@UnsupportedStep({LaunchType.MAP_REDUCE, LaunchType.SPARK})
public class RdmFinishProcessStep extends RdmAbstractWithParametersStep {

    // Both fields hold column names in the parameters record, not values; the instance resolves
    // them into bindings.
    private String processId;
    private String error;

    @Column(sourceName = PARAMETERS, expectedColumnTypes = {DataTypeEnum.LONG})
    @Required
    @DisplayPriority(priority = 40)
    @DisplayName("rdm.processId_property")
    @PropertyCategory(value = "propertyCategory.general", priority = 101)
    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String id) {
        processId = id;
    }


    @Column(sourceName = PARAMETERS, expectedColumnTypes = DataTypeEnum.STRING)
    @Required
    @DisplayPriority(priority = 50)
    @DisplayName("rdm.error_property")
    @PropertyCategory(value = "propertyCategory.general", priority = 102)
    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }


    public RdmFinishProcessStep() {
        // True makes the parameters endpoint mandatory; "finishProcess" is the path segment that
        // completeUrl appends after "steps/".
        super("SEN0Tufqt", "finishProcess", true);
    }

    public IComplexStep createComplexStep(EndPointMapping[] epm, IAlgorithmContext context) throws Exception {
        // findOutParametersQueue returns null when the URL config instance reports no parameters
        // endpoint; the instance is still created.
        return new TheInstance(findOutParametersQueue(epm), context.getProcessContext());
    }


    /**
     * @see RdmAbstractWithParametersStep#getEndpoints()
     */
    @Override
    public EndPoint[] getEndpoints() {
        // Empty varargs: every endpoint comes from the URL config instance, and with no instance
        // the array is empty.
        return getEndpointsArr();
    }

    // Non-static inner class that reads the outer step's processId, error, parameters and
    // stepUrlName when it is constructed.
    private class TheInstance extends RdmStepInstanceBase {

        private final LongBinding idBinding;
        private final StringBinding errorBinding;

        TheInstance(IQueueOutputEndpoint parametersQ, IProcessContext processContext) {
            super(processContext, getInstance(), parametersQ, parameters.getRecordFormat(), stepUrlName);
            // Bindings are resolved once here, so later changes to the column-name properties do
            // not affect an instance that already exists.
            idBinding = parameters.getRecordFormat().createLongBinding(processId, AccessMode.READ);
            errorBinding = parameters.getRecordFormat().createStringBinding(error, AccessMode.READ);
        }

        /**
         * @see RdmStepInstanceBase#internalRun(CommonHttpClient, HttpClientRequest, IRuntimeErrorProcessingSupport,
         *IRecord, String)
         */
        @Override
        protected void internalRun(CommonHttpClient client, HttpClientRequest request, IRuntimeErrorProcessingSupport errorSupport, IRecord parameterRecord, String username) throws Exception {
            // The bean is written and the writer closed before callReturnReader is called and the
            // reply is read.
            final RdmStepCommunicationWriter writer = new RdmStepCommunicationWriter(request);

            // This local bean shadows the outer parameters endpoint inside this method.
            final RdmFinishProcessParametersTO parameters = new RdmFinishProcessParametersTO();
            parameters.setError(errorBinding.getString(parameterRecord));
            parameters.setId(idBinding.getLong(parameterRecord));
            parameters.setUsername(username);
            writer.writeBean(parameters);
            writer.close();

            RdmStepCommunicationReader reader = callReturnReader(client, request);
            try {
                // The exit bean is read and then discarded. An RdmOutputStreamInterruptedException
                // goes to reportServerError instead of leaving internalRun, while any other
                // exception propagates.
                reader.readBean(new RdmServletExitTO());
            } catch (RdmOutputStreamInterruptedException e) {
                reportServerError(e);
            }
        }
    }
}
