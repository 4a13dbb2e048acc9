// Replacement for the dqc-commons library type com.garnolor.dqc.commons.auth.IBasicAuthConfig.
package com.garnolor.dqc.commons.auth;

/**
 * HTTP basic authentication with a user name and password.
 */
public interface IBasicAuthConfig extends IAuthConfig {

    String getUser();

    String getPassword();
}
