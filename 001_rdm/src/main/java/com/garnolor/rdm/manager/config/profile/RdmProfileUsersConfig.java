package com.garnolor.rdm.manager.config.profile;

import com.garnolor.rdm.manager.config.RdmUsersGroupConfig;

/**
 * Assigns the profile with the given name to a group of users.
 */
public class RdmProfileUsersConfig {
    private String profile;
    private RdmUsersGroupConfig users = new RdmUsersGroupConfig();

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public RdmUsersGroupConfig getUsers() {
        return users;
    }

    public void setUsers(RdmUsersGroupConfig users) {
        this.users = users;
    }
}
