package com.garnolor.rdm.manager.steps;

import com.garnolor.dqc.model.elements.steps.EndPoint;

/**
 * Parameters for the RDM URL.
 */
public interface IRdmUrlConfig {

    /**
     * Create an instance to config the URL.
     *
     * @param parameters          endPoint with parameters
     * @param paramsEndpointAdded {@code true} if the parameter endpoint have to be considered mandatory
     * @param step                the step instance
     * @return instance
     */
    IRdmUrlConfigInstance createInstance(EndPoint parameters, boolean paramsEndpointAdded, RdmAbstractStep step);

}
