// Replacement for the dqc-commons library type com.garnolor.dqc.commons.auth.IAuthConfig.
package com.garnolor.dqc.commons.auth;

/**
 * How a call to a URL authenticates. The kinds are the sub-interfaces.
 */
public interface IAuthConfig {
}
