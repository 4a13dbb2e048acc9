package com.garnolor.rdm.manager.config.hierarchies;

import com.garnolor.rdm.manager.config.RdmEntityConfig;

/**
 * Configuration common for nonrecursive and recursive level.
 */
public class RdmHierarchyLevelBaseConfig {
    /** Ordering of the items on the given level. */
    private RdmEntityConfig.RdmColumnOrderConfig[] orders = new RdmEntityConfig.RdmColumnOrderConfig[0];

    /**
     * Never null by default: a level with no orders configured gets an empty array, though the
     * setter stores null as given.
     */
    public RdmEntityConfig.RdmColumnOrderConfig[] getOrders() {
        return orders;
    }

    public void setOrders(final RdmEntityConfig.RdmColumnOrderConfig[] orders) {
        this.orders = orders;
    }
}
