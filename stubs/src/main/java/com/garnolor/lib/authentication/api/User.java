// Stand-in for the user directory admin client type com.garnolor.lib.authentication.api.User.
package com.garnolor.lib.authentication.api;

/**
 * A user of the directory.
 */
public class User {

    private final String id;
    private final String username;
    private final String email;

    public User(String id, String username, String email) {
        this.id = id;
        this.username = username;
        this.email = email;
    }

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }
}
