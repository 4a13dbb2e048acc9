/*
 * Supplies a partitioning that ignores the security manager and the username, so every user sees
 * the whole user list that was passed in.
 */
package com.garnolor.rdm.manager.config.partitioning;

import com.garnolor.rdm.manager.RdmSecurityManager;
import com.garnolor.rdm.manager.data.partitioning.IRdmUserPartitioning;

/** Users can see everything. */
public class RdmNoUserPartitioningConfig implements IRdmUserPartitioningConfig {
    @Override
    public IRdmUserPartitioning createInstance(final RdmSecurityManager securityManager) {
        return (username, allUsers) -> allUsers;
    }
}
