// Replacement for the dqc-commons library type com.garnolor.dqc.commons.auth.IOpenIdConnectAuthConfig.
package com.garnolor.dqc.commons.auth;

/**
 * OpenID Connect client-credentials authentication: a bearer token is fetched from the token end
 * point with the client id and secret.
 */
public interface IOpenIdConnectAuthConfig extends IAuthConfig {

    String getClientId();

    /**
     * @return the client secret as the caller keeps it (callers of the SOAP downloader pass it
     *         encrypted by SymmetricSecureUtils with "AES")
     */
    String getClientSecret();

    String getTokenEndPointUrl();
}
