package com.garnolor.rdm.manager.config.partitioning;

import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.manager.RdmSecurityManager;
import com.garnolor.rdm.manager.data.partitioning.IRdmUserPartitioning;

import java.util.Collection;
import java.util.Collections;

/** User partitioning where a user sees only his own data, while system users see data of all users. */
public class RdmUsersListRestrictedUserPartitioningConfig implements IRdmUserPartitioningConfig {
    @Override
    public IRdmUserPartitioning createInstance(final RdmSecurityManager securityManager) {
        // The security manager is captured and asked on every call, so the system-user check is
        // never cached.
        return new IRdmUserPartitioning() {
            @Override
            public Collection<CaseCapableString> visibleUsers(final CaseCapableString username, final Collection<CaseCapableString> allUsers) {
                // if system user, return all users
                if (securityManager.isSystemUser(username)) {
                    return allUsers;
                }
                // A non-system user sees only himself, even when allUsers does not contain his
                // name.
                return Collections.singleton(username);
            }
        };
    }
}
