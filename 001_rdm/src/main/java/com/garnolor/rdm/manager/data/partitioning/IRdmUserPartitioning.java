package com.garnolor.rdm.manager.data.partitioning;

import com.garnolor.mdm.shared.sql.CaseCapableString;

import java.util.Collection;

/**
 * Partitioning of data rows according to who created them.
 */
public interface IRdmUserPartitioning {
    /**
     * Gets users whose data will be visible.
     *
     * @param user the testing user
     * @param users all users configured for partitioning
     * @return users whose data are visible
     */
    public Collection<CaseCapableString> visibleUsers(CaseCapableString user, Collection<CaseCapableString> users);
}
