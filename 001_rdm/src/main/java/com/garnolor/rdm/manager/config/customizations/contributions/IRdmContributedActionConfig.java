package com.garnolor.rdm.manager.config.customizations.contributions;

import com.garnolor.rdm.commons.client.contributions.ContributedActionTO;
import com.garnolor.rdm.manager.customization.contributors.RdmContributorContext;

/**
 * Configuration of a contributed action.
 */
public interface IRdmContributedActionConfig {

    /**
     * @return a unique identifier
     */
    String getId();

    /**
     * Creates an action instance for the supplied contributor context.
     */
    ContributedActionTO createInstance(RdmContributorContext context);

}
