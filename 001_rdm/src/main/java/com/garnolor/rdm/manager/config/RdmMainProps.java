/*
 * Property key names for the application, built by concatenation from APP_PREFIX and used in
 * @Value expressions such as those in RdmKeycloakUserProviderConfig.
 */
package com.garnolor.rdm.manager.config;

public class RdmMainProps {

    public static final String APP_PREFIX = "garnolor.one.rdm";
    public static final String APP_PREFIX_DATASOURCE = APP_PREFIX + ".datasource";

    /**
     * Private building block for the three static-config keys; APP_STATIC_CONFIG_USE_WATCHDOG, for
     * example, resolves to garnolor.one.rdm.static-config.use-watchdog.
     */
    private static final String APP_STATIC_CONFIG = APP_PREFIX + ".static-config";
    public static final String APP_STATIC_CONFIG_USERNAME_CASE = APP_STATIC_CONFIG + ".username-case-insensitive";
    public static final String APP_STATIC_CONFIG_USE_WATCHDOG = APP_STATIC_CONFIG + ".use-watchdog";
    public static final String APP_STATIC_CONFIG_START_EMPTY = APP_STATIC_CONFIG + ".start-empty";

    public static final String APP_APP_LOGIN_ROLE = APP_PREFIX + ".app-login-role";
    public static final String APP_GROUP_REGEX_FILTER = APP_PREFIX + ".group-regex-filter";
    public static final String APP_SYSTEM_GROUP_NAME = APP_PREFIX + ".system-group-name";
    public static final String APP_PERMISSIONS_GROUP_NAME = APP_PREFIX + ".permissions-group-name";

    /**
     * The Keycloak admin client keys use their own prefix rather than APP_PREFIX.
     */
    public static final String CLIENT_ID = "garnolor.authentication.keycloak.admin.client-id";
    public static final String CLIENT_SECRET = "garnolor.authentication.keycloak.admin.secret";

    public static final String SERVER_URL = "garnolor.one.rdm.server.url";

    /**
     * Spring Boot's standard key for the servlet context path.
     */
    public static final String SERVER_SERVLET_CONTEXTPATH = "server.servlet.context-path";

}
