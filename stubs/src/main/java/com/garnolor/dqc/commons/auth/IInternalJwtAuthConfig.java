// Replacement for the dqc-commons library type com.garnolor.dqc.commons.auth.IInternalJwtAuthConfig.
package com.garnolor.dqc.commons.auth;

/**
 * Authentication by a token the platform issues itself for the named user.
 */
public interface IInternalJwtAuthConfig extends IAuthConfig {

    String getUsername();
}
