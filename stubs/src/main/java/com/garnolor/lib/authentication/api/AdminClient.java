// Stand-in for the user directory admin client com.garnolor.lib.authentication.api.AdminClient.
// It calls no server: users and roles come from the settings it is given.
package com.garnolor.lib.authentication.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Users and their roles read from settings:
 * <pre>
 * users = alice, bob
 * user.alice.email = alice@example.org
 * user.alice.roles = rdm_login, rdm_admin
 * </pre>
 * A user's id is its name. Users without an email or roles entry have none.
 */
public class AdminClient {

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, List<Role>> roles = new LinkedHashMap<>();

    /**
     * @param settings the keys above; null for no users
     */
    public AdminClient(Properties settings) {
        if (settings == null) {
            return;
        }
        for (String name : split(settings.getProperty("users"))) {
            users.put(name, new User(name, name, settings.getProperty("user." + name + ".email")));
            List<Role> list = new ArrayList<>();
            for (String role : split(settings.getProperty("user." + name + ".roles"))) {
                list.add(new Role(role));
            }
            roles.put(name, list);
        }
    }

    private static List<String> split(String value) {
        List<String> out = new ArrayList<>();
        if (value != null) {
            for (String s : value.split(",")) {
                if (!s.trim().isEmpty()) {
                    out.add(s.trim());
                }
            }
        }
        return out;
    }

    /**
     * @return every user, in the settings' order
     */
    public List<User> getUsers() {
        return new ArrayList<>(users.values());
    }

    /**
     * @return the users holding at least one of the roles
     */
    public List<User> getUsersWithRoles(Set<String> roleNames) {
        List<User> out = new ArrayList<>();
        for (User u : users.values()) {
            for (Role r : roles.get(u.getId())) {
                if (roleNames.contains(r.getName())) {
                    out.add(u);
                    break;
                }
            }
        }
        return out;
    }

    /**
     * @return the user's roles; empty for an unknown id
     */
    public Collection<Role> getUserRoles(String userId) {
        List<Role> list = roles.get(userId);
        return list == null ? Collections.emptyList() : Collections.unmodifiableList(list);
    }
}
