// Replacement for the dqc-commons library type com.garnolor.dqc.commons.auth.AuthUtil.
package com.garnolor.dqc.commons.auth;

/**
 * Makes auth configs from plain credentials.
 */
public final class AuthUtil {

    private AuthUtil() {
    }

    /**
     * @return basic authentication with the user and password, or null (no authentication) when
     *         the user is null or empty
     */
    public static IAuthConfig getAuthConfig(String user, String password) {
        if (user == null || user.isEmpty()) {
            return null;
        }
        return new BasicAuthConfig(user, password);
    }
}
