package com.garnolor.rdm.manager.steps;

import com.garnolor.dqc.commons.url.IUrlResource;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.flow.IQueueOutputEndpoint;
import com.garnolor.dqc.model.elements.steps.EndPoint;
import com.garnolor.dqc.model.environment.contribution.IUrlResourceSupport;

import java.io.IOException;
import java.util.Collection;

/**
 * Instance for the URL configuration.
 */
public interface IRdmUrlConfigInstance {

    /**
     * Complete given endPoints.
     *
     * @param endPoints endpoints to expand
     * @return expanded endpoints
     */
    EndPoint[] getEndPoints(EndPoint... endPoints);

    /**
     * Complete given endPoints.
     *
     * @param endPoints endpoints to expand
     * @return expanded endpoints
     */
    EndPoint[] getEndPoints(Collection<EndPoint> endPoints);

    /**
     * Whether the parameters endpoint is used.
     *
     * @return {@code true} if the parameters endpoint is used
     */
    boolean hasParametersEndPoint();

    /**
     * Expand the URL with all technical information needed and authorization.
     *
     * @param urlResourceSupport URL support
     * @param parametersQ        parameters queue
     * @param parametersFormat   RDM format
     * @return messenger
     * @throws InterruptedException is thrown
     * @throws IOException          is thrown
     */
    Messenger processOneRowInput(IUrlResourceSupport urlResourceSupport, IQueueOutputEndpoint parametersQ,
                                 IRecordFormat parametersFormat) throws InterruptedException, IOException;

    /**
     * Immutable pair returned by processOneRowInput: the resolved URL resource and the single
     * parameter row read from the queue.
     */
    class Messenger {
        private final IUrlResource urlResource;
        private final IRecord record;

        public IUrlResource getUrlResource() {
            return urlResource;
        }

        public IRecord getRecord() {
            return record;
        }

        public Messenger(IUrlResource urlResource, IRecord record) {
            this.urlResource = urlResource;
            this.record = record;
        }
    }

}
