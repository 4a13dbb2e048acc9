/*
 * Holds a URL configuration, a parameters queue, its record format and a URL resource support, and
 * forwards them on each call so that parameter rows are handled by IRdmUrlConfigInstance.
 */
package com.garnolor.rdm.manager.steps;

import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.flow.IQueueOutputEndpoint;
import com.garnolor.dqc.model.environment.contribution.IUrlResourceSupport;

import java.io.IOException;

public class RdmParameterRecordProcessor {
    private final IQueueOutputEndpoint parametersQ;
    private final IRdmUrlConfigInstance urlConfig;
    private final IUrlResourceSupport urlResourceSupport;
    private final IRecordFormat parametersFormat;
    private final String stepUrlName;

    public RdmParameterRecordProcessor(IRdmUrlConfigInstance urlConfig, IQueueOutputEndpoint parametersQ, IRecordFormat parametersFormat, String stepUrlName, IUrlResourceSupport urlResourceSupport) {
        this.urlConfig = urlConfig;
        this.parametersQ = parametersQ;
        this.parametersFormat = parametersFormat;
        this.stepUrlName = stepUrlName;
        this.urlResourceSupport = urlResourceSupport;
    }

    /**
     * Each call forwards the stored resource support, queue and format to urlConfig and returns
     * its Messenger result unchanged; stepUrlName is stored but not used in this delegation.
     */
    public IRdmUrlConfigInstance.Messenger processOneRowInput() throws InterruptedException, IOException {
        return this.urlConfig.processOneRowInput(urlResourceSupport, parametersQ, parametersFormat);
    }

}
