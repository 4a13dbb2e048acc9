/*
 * Holds one user's session data: the username, a profile that is never null, and the security
 * manager that supplies group users. Both constructors go through the three-argument one, which
 * passes the profile through ensureProfile, so callers of getProfile need no null check.
 * getUsersProvider hands out a function that turns a users-group config into usernames through
 * that same security manager.
 */
package com.garnolor.rdm.manager;

import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.manager.config.RdmUsersGroupConfig;
import com.garnolor.rdm.manager.profile.IRdmProfileManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.Function;

/**
 * Holder of user's session data
 */
public class RdmSession {

    private final CaseCapableString username;
    private final IRdmProfileManager.IRdmProfile profile;
    private final RdmSecurityManager securityManager;

    public RdmSession(CaseCapableString username, RdmSecurityManager securityManager) {
        this(username, null, securityManager);
    }

    public RdmSession(CaseCapableString username, IRdmProfileManager.IRdmProfile profile, RdmSecurityManager securityManager) {
        this.username = username;
        this.profile = ensureProfile(profile);
        this.securityManager = securityManager;
    }

    public CaseCapableString getUsername() {
        return username;
    }

    public String getUsernameAsString() {
        // A null username gives null rather than a string, so callers must handle both results.
        return username != null ? username.toString() : null;
    }

    public IRdmProfileManager.IRdmProfile getProfile() {
        return profile;
    }

    /**
     * A null profile is replaced by an anonymous one whose canRunOperations and
     * canImportCountOfRows return null for any count; a non-null profile is kept as it is.
     */
    private IRdmProfileManager.IRdmProfile ensureProfile(IRdmProfileManager.IRdmProfile origProfile) {
        if (origProfile == null) {
            return new IRdmProfileManager.IRdmProfile() {
                @Override
                public Integer canRunOperations(int actualOperationsCount) {
                    return null;
                }

                @Override
                public Integer canImportCountOfRows(int actualCount) {
                    return null;
                }
            };
        }
        return origProfile;
    }

    public Function<RdmUsersGroupConfig, Collection<CaseCapableString>> getUsersProvider() {
        // The security manager is queried each time the function is applied, not when the provider
        // is created, and Arrays.asList wraps the returned array in a fixed-size list.
        return usersGroupConfig -> Arrays.asList(securityManager.getUsers(usersGroupConfig));
    }

    public RdmSecurityManager getSecurityManager() {
        return securityManager;
    }
}
