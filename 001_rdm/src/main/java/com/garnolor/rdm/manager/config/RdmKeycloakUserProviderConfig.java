/*
 * Supplies the application's user list and each user's roles from a Keycloak admin client, loading
 * both lazily and caching them until refresh() clears the cache. providerUsers() and
 * provideRoles() each call loadFromKeycloak(). That method fetches users, optionally only those
 * holding the login role, builds the username-to-roles map in loadRoles(), then derives user
 * records from that map in mapToRdmUsers(). The users array and userRoles map are the state these
 * steps share. validate() runs on its own: it checks that the admin client and system group name
 * are set and that the group filter compiles.
 */
package com.garnolor.rdm.manager.config;

import com.garnolor.dqc.commons.util.MultiHashMap;
import com.garnolor.lib.authentication.api.AdminClient;
import com.garnolor.lib.authentication.api.Role;
import com.garnolor.lib.authentication.api.User;
import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.exceptions.RdmException;

import java.beans.ConstructorProperties;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class RdmKeycloakUserProviderConfig implements IRdmUsersProviderConfig {

    @Value("${" + RdmMainProps.APP_APP_LOGIN_ROLE + "}")
    public String appLoginRole;

    @Value("${" + RdmMainProps.APP_GROUP_REGEX_FILTER + "}")
    public String groupRegexFilter;

    @Value("${" + RdmMainProps.APP_SYSTEM_GROUP_NAME + "}")
    public String systemGroupName;

    /**
     * SpEL default chain: if the permissions group property is absent, the system group name
     * property is used, and if that is absent too, an empty value.
     */
    @Value("#{'${" + RdmMainProps.APP_PERMISSIONS_GROUP_NAME + ":${" + RdmMainProps.APP_SYSTEM_GROUP_NAME + ":}}'}")
    public String permissionsGroupName;

    private static final String[] EMPTY_STRINGS = new String[0];
    private static final RdmUserConfig[] EMPTY_USERS = new RdmUserConfig[0];

    /**
     * Maps each username to its role names; loadRoles() fills it, and provideRoles() and
     * mapToRdmUsers() read it.
     */
    private MultiHashMap<String, String> userRoles = new MultiHashMap<>();
    private RdmUserConfig[] users = EMPTY_USERS;

    private final AdminClient adminClient;

    private static String toKey(final User user) {
        return user.getUsername();
    }

    @Override
    public boolean providesRoles() {
        return true;
    }

    @Override
    public RdmUserConfig[] providerUsers() {
        loadFromKeycloak();
        return users;
    }

    @Override
    public String[] provideRoles(final String username) {
        loadFromKeycloak();
        // Keys are exact usernames from toKey(), so a name that Keycloak did not return gets the
        // empty array rather than null.
        final List<String> roles = userRoles.get(username);
        return roles != null
                ? roles.toArray(EMPTY_STRINGS)
                : EMPTY_STRINGS;
    }


    @Override
    public void validate(final IRdmServerMessages<RdmMessageTO> serverMessages) throws RdmException {
        final StringJoiner nullFields = new StringJoiner(",");
        final Object[] fields = {
                adminClient,
                systemGroupName
        };
        final String[] fieldNames = {
                "'adminClient'",
                "'systemGroupName'"
        };
        // Collects every unset field before failing, so one message names all of them; with both
        // null it reads 'adminClient','systemGroupName'.
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] == null) {
                nullFields.add(fieldNames[i]);
            }
        }

        if (nullFields.length() > 0) {
            throw new RdmException(serverMessages.paramIsNotSet(nullFields.toString()));
        }

        // Compiled here only to check the syntax, and a bad pattern is wrapped in RdmSqlException;
        // loadRoles() compiles it again for actual use.
        if (groupRegexFilter != null) {
            try {
                Pattern.compile(groupRegexFilter);
            } catch (Exception e) {
                throw new RdmSqlException(e);
            }
        }
    }

    @Override
    public void refresh() {
        users = EMPTY_USERS;
        // Clears the map in place, whereas loadFromKeycloak() replaces it; either way the next
        // provider call sees an empty cache and reloads.
        userRoles.clear();
    }

    private void loadFromKeycloak() {
        // The cache counts as loaded only when both users and roles are non-empty, so a load that
        // found no users, or no kept roles, is repeated on every call.
        if (userRoles.size() > 0 && users.length > 0) {
            // already loaded, cleared by refresh()
            return;
        }

        Collection<? extends User> keycloakUsers = getUsers(adminClient);
        if (keycloakUsers != null) {
            // Null entries are dropped once here, so both loadRoles() and mapToRdmUsers() can
            // dereference each user.
            keycloakUsers = keycloakUsers.stream()
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        }
        // Roles must be assigned before users, because mapToRdmUsers() reads the userRoles field
        // to set the system and permissions flags.
        userRoles = loadRoles(adminClient, keycloakUsers);
        users = mapToRdmUsers(keycloakUsers);
    }

    private List<User> getUsers(final AdminClient keycloak) {
        // Without a login role, every Keycloak user is returned; otherwise only users holding that
        // single role.
        if (appLoginRole == null) {
            return keycloak.getUsers();
        }
        return keycloak.getUsersWithRoles(Collections.singleton(appLoginRole));
    }

    private MultiHashMap<String, String> loadRoles(final AdminClient keycloak, final Iterable<? extends User> keycloakUsers) {
        final MultiHashMap<String, String> foundRoles = new MultiHashMap<>();
        if (keycloakUsers == null) {
            return foundRoles;
        }
        // asPredicate() matches anywhere in the name, so the filter RDM keeps both RDM_EDIT and
        // MY_RDM; with no filter, every role passes.
        final Predicate<String> rolesFilter = groupRegexFilter != null
                ? Pattern.compile(groupRegexFilter).asPredicate()
                : role -> true;

        for (final User keycloakUser : keycloakUsers) {
            // One admin-client call per user, looked up by id, while the resulting map is keyed by
            // username.
            final Collection<? extends Role> keycloakRoles = keycloak.getUserRoles(keycloakUser.getId());
            List<String> roles = Collections.emptyList();
            if (keycloakRoles != null) {
                roles = keycloakRoles.stream()
                        .filter(Objects::nonNull)
                        .map(Role::getName)
                        .filter(Objects::nonNull)
                        .filter(role -> role.equals(appLoginRole)
                                || role.equals(systemGroupName)
                                || rolesFilter.test(role))
                        .collect(Collectors.toList());
            }
            foundRoles.putAll(toKey(keycloakUser), roles);
        }
        return foundRoles;
    }

    private RdmUserConfig[] mapToRdmUsers(final Collection<? extends User> keycloakUsers) {
        if (keycloakUsers == null) {
            return EMPTY_USERS;
        }
        return keycloakUsers.stream()
                .map(user -> {
                                 final RdmUserConfig rdmUser = new RdmUserConfig();
                                 rdmUser.setEmail(user.getEmail());
                                 rdmUser.setName(user.getUsername());

                                 // Exact, case-sensitive match of the stored role names against
                                 // the configured group name.
                                 final boolean isSystem = userRoles.containsValue(toKey(user), systemGroupName);
                                 rdmUser.setSystem(isSystem);

                                 final boolean isPermissionsEditor = userRoles.containsValue(toKey(user), permissionsGroupName);
                                 rdmUser.setPermissionsEditor(isPermissionsEditor);
                                 return rdmUser;
                             }
                )
                .toArray(RdmUserConfig[]::new);
    }

    @Override
    public String getSystemGroupName() {
        return systemGroupName;
    }

    @ConstructorProperties("adminClient")
    public RdmKeycloakUserProviderConfig(AdminClient adminClient) {
        this.adminClient = adminClient;
    }
}
