/*
 * Holds the node's settings in one Properties object given at construction and reads each key
 * again on every getter call, so later changes to that object show through. The same instance
 * serves as the setup and, through getProperties, as its own property view, so both share the
 * settings. validate checks only the two required keys; the other getters return null for an unset
 * key, except the context path.
 */
package com.garnolor.rdm.main.configuration;

import com.garnolor.mdm.be.shared.messages.IMessageAppender;
import com.garnolor.mdm.be.shared.messages.IServerMessage;
import com.garnolor.rdm.manager.config.RdmMainProps;
import com.garnolor.rdm.manager.startup.SemanticLoggerAppender;

import java.util.Collection;
import java.util.Collections;
import java.util.Properties;

/**
 * The node setup read from the server's settings file. Server messages go to the semantic logger.
 */
public class RdmNodeSetup implements IRdmNodeSetup, IRdmNodeProperties {

    public static final String APPLICATION_ID = RdmMainProps.APP_PREFIX + ".application-id";
    public static final String MODEL_REPO = RdmMainProps.APP_PREFIX + ".model-repo";
    public static final String APPLICATION_URL = RdmMainProps.APP_PREFIX + ".application-url";
    public static final String LICENSE_FOLDER = RdmMainProps.APP_PREFIX + ".license-folder";
    /**
     * The two Keycloak keys are full names, not built from RdmMainProps.APP_PREFIX like the keys
     * above.
     */
    public static final String KEYCLOAK_SERVER_URL = "garnolor.authentication.keycloak.server-url";
    public static final String KEYCLOAK_REALM = "garnolor.authentication.keycloak.realm";

    private final Properties settings;

    public RdmNodeSetup(Properties settings) {
        this.settings = settings;
    }

    @Override
    public IRdmNodeProperties getProperties() {
        return this;
    }

    @Override
    public Collection<IMessageAppender<IServerMessage>> getMessageAppenders() {
        // Each call builds a new appender inside a fixed-size, immutable one-element list.
        return Collections.singletonList(new SemanticLoggerAppender());
    }

    /**
     * The application id and the model repository are required.
     */
    @Override
    public void validate() {
        // Keys are checked in this order and the first missing one throws, so with both unset the
        // message names only the application id. Only null counts as missing; a blank value
        // passes.
        for (String key : new String[] {APPLICATION_ID, MODEL_REPO}) {
            if (settings.getProperty(key) == null) {
                throw new IllegalStateException("Setting '" + key + "' is missing.");
            }
        }
    }

    @Override
    public String getApplicationId() {
        return settings.getProperty(APPLICATION_ID);
    }

    @Override
    public String getModelRepo() {
        return settings.getProperty(MODEL_REPO);
    }

    @Override
    public String getApplicationUrl() {
        return settings.getProperty(APPLICATION_URL);
    }

    @Override
    public String getLicenseFolder() {
        return settings.getProperty(LICENSE_FOLDER);
    }

    @Override
    public String getContextPath() {
        // Unlike the other getters, this one has a default, so it never returns null and callers
        // can use it without a null check.
        return settings.getProperty(RdmMainProps.SERVER_SERVLET_CONTEXTPATH, "");
    }

    @Override
    public String getServerUrl() {
        return settings.getProperty(RdmMainProps.SERVER_URL);
    }

    @Override
    public String getClientId() {
        return settings.getProperty(RdmMainProps.CLIENT_ID);
    }

    @Override
    public String getClientSecret() {
        return settings.getProperty(RdmMainProps.CLIENT_SECRET);
    }

    @Override
    public String getKeycloakServerUrl() {
        return settings.getProperty(KEYCLOAK_SERVER_URL);
    }

    @Override
    public String getKeycloakRealm() {
        return settings.getProperty(KEYCLOAK_REALM);
    }
}
