package com.garnolor.rdm.manager.data.workflow;

import com.garnolor.rdm.manager.data.RdmTable;

/**
 * Provides {@link RdmTable.IRdmUserSecurityInfoProvider} for each mod.
 */
public interface IRdmUserSecurityInfoProvidersProvider {
    /**
     * Returns the user security info provider for the given mod name.
     */
    RdmTable.IRdmUserSecurityInfoProvider getProvider(String modName);
}
