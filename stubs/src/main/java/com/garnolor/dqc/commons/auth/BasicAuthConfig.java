// Replacement for the dqc-commons library auth config bean (com.garnolor.dqc.commons.auth): the basic
// authentication that AuthUtil makes.
package com.garnolor.dqc.commons.auth;

/**
 * Plain bean of a user name and password.
 */
public class BasicAuthConfig implements IBasicAuthConfig {

    private String user;
    private String password;

    public BasicAuthConfig() {
    }

    public BasicAuthConfig(String user, String password) {
        this.user = user;
        this.password = password;
    }

    @Override
    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    @Override
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
