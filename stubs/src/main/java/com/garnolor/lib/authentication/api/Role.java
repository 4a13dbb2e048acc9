// Stand-in for the user directory admin client type com.garnolor.lib.authentication.api.Role.
package com.garnolor.lib.authentication.api;

/**
 * A role (group) of the directory.
 */
public class Role {

    private final String name;

    public Role(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
