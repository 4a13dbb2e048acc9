/*
 * Resolves per-user limits for row imports and operations from profile configuration. The
 * constructor links each user-group entry to every profile whose name matches. getProfile returns
 * a view that, on each call, asks the security manager which of those groups the user belongs to.
 * It then collects their profiles and compares the largest configured limit with the requested
 * count.
 */
package com.garnolor.rdm.manager.profile;

import com.garnolor.dqc.commons.util.MultiHashMap;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.manager.RdmSecurityManager;
import com.garnolor.rdm.manager.config.RdmUsersGroupConfig;
import com.garnolor.rdm.manager.config.profile.RdmProfileConfig;
import com.garnolor.rdm.manager.config.profile.RdmProfileManagerConfig;
import com.garnolor.rdm.manager.config.profile.RdmProfileUsersConfig;

import java.util.Collection;
import java.util.HashSet;

public class RdmProfileManager implements IRdmProfileManager {

    private interface IValueGetter {
        Integer getValue(RdmProfileConfig profile);
    }

    private final RdmSecurityManager securityManager;
    /**
     * One group can map to several profiles; a group whose profile name matches no configured
     * profile gets no entry.
     */
    private final MultiHashMap<RdmUsersGroupConfig, RdmProfileConfig> usersToProfiles;

    public RdmProfileManager(RdmSecurityManager securityManager, RdmProfileManagerConfig profileManagerConfig) {
        this.securityManager = securityManager;
        this.usersToProfiles = new MultiHashMap<>();
        for (final RdmProfileUsersConfig ugc : profileManagerConfig.getUsersProfiles()) {
            for (RdmProfileConfig profileConfig : profileManagerConfig.getProfiles()) {
                // Profiles are matched by exact name equality; a users entry naming an unknown
                // profile is dropped without error.
                if (ugc.getProfile().equals(profileConfig.getName())) {
                    usersToProfiles.put(ugc.getUsers(), profileConfig);
                }
            }
        }
    }

    @Override
    public IRdmProfile getProfile(final CaseCapableString username) {
        return new IRdmProfile() {
            @Override
            public Integer canImportCountOfRows(int actualCount) {
                return getMaxValue(RdmProfileConfig::getImportedRowsPerTable, actualCount);
            }

            private Integer getMaxValue(final IValueGetter valueGetter, int actualCount) {
                // A set, so a profile reached through several groups is evaluated only once.
                Collection<RdmProfileConfig> profiles = new HashSet<>();
                for (RdmUsersGroupConfig ugc : securityManager.getUsers(username, usersToProfiles.keySet())) {
                    profiles.addAll(usersToProfiles.get(ugc));
                }
                Integer maxValue = null;
                for (RdmProfileConfig profile : profiles) {
                    Integer profileValue = valueGetter.getValue(profile);
                    // Any profile with no limit set lifts the limit entirely, so null (everything
                    // allowed) is returned at once.
                    if (profileValue == null) {
                        return null;
                    }
                    if (maxValue == null) {
                        maxValue = profileValue;
                    } else if (maxValue < profileValue) {
                        maxValue = profileValue;
                    }
                }
                // Example: with profile limits 100 and 500, a request of 300 gives null because
                // 300 < 500, while a request of 600 returns 500. A request of exactly 500 also
                // returns 500. A user with no profiles gets null.
                return maxValue == null || actualCount < maxValue ? null :maxValue;
            }

            @Override
            public Integer canRunOperations(int actualOperationsCount) {
                return getMaxValue(RdmProfileConfig::getOperations, actualOperationsCount);
            }

        };
    }
}
