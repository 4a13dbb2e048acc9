package com.garnolor.rdm.manager.config.partitioning;

import com.garnolor.rdm.manager.RdmSecurityManager;
import com.garnolor.rdm.manager.data.partitioning.IRdmUserPartitioning;

/**
 * Strategy for partitioning of items by users.
 */
public interface IRdmUserPartitioningConfig {
    /**
     * Creates user partitioning rules for specified security manager.
     *
     * @param securityManager security manager
     * @return user partitioning rules
     */
    IRdmUserPartitioning createInstance(final RdmSecurityManager securityManager);
}
