/*
 * Spring component that derives token-authentication settings once, in the constructor, from the
 * node properties. It holds the OpenID Connect token endpoint under the Keycloak server and realm,
 * the client secret encrypted with AES, the client id and the server URL. All fields are final, so
 * later property changes are not picked up.
 */
package com.garnolor.rdm.manager.config.security;

import com.garnolor.dqc.commons.util.secure.SymmetricSecureUtils;
import com.garnolor.rdm.main.configuration.IRdmNodeProperties;
import com.garnolor.rdm.main.configuration.IRdmNodeSetup;

import org.springframework.stereotype.Component;

@Component
public class RdmTokenAuthConfig {
    private final String keycloakTokenUrl;
    private final String clientSecretEncrypted;
    private final String clientId;
    private final String serverUrl;

    public RdmTokenAuthConfig(IRdmNodeSetup nodeConfiguration) {
        IRdmNodeProperties properties = nodeConfiguration.getProperties();
        // For server S and realm R this gives S/realms/R/protocol/openid-connect/token.
        this.keycloakTokenUrl = properties.getKeycloakServerUrl() + "/realms/" + properties.getKeycloakRealm() + "/protocol/openid-connect/token";
        // Only the encrypted form is kept; getClientSecretEncrypted hands it out and no field
        // holds the plain secret.
        this.clientSecretEncrypted = SymmetricSecureUtils.encryptString(properties.getClientSecret(), "AES");
        this.clientId = properties.getClientId();
        this.serverUrl = properties.getServerUrl();
    }

    public String getKeycloakTokenUrl() {
        return keycloakTokenUrl;
    }

    public String getClientSecretEncrypted() {
        return clientSecretEncrypted;
    }

    public String getClientId() {
        return clientId;
    }

    public String getServerUrl() {
        return serverUrl;
    }
}
