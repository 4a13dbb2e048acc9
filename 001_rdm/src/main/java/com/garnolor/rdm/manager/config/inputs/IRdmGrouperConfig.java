/*
 * Describes a named grouper source whose factory method returns a creator that builds IRdmGrouper
 * instances on demand.
 */
package com.garnolor.rdm.manager.config.inputs;

import com.garnolor.rdm.manager.data.inputs.IRdmGrouper;

public interface IRdmGrouperConfig {
    public interface IRdmGrouperCreator {
        public IRdmGrouper createGrouper();
    }

    public IRdmGrouperCreator createGrouper();

    public String getName();
}
