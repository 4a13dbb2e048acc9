/*
 * Top-level container holding the profile definitions and the users-profile entries as two
 * independent arrays. Both arrays start out empty rather than null, so getters return a usable
 * array until a setter is passed null.
 */
package com.garnolor.rdm.manager.config.profile;

public class RdmProfileManagerConfig {
    private RdmProfileConfig[] profiles = new RdmProfileConfig[0];
    private RdmProfileUsersConfig[] usersProfiles = new RdmProfileUsersConfig[0];


    public RdmProfileConfig[] getProfiles() {
        return profiles;
    }

    public void setProfiles(RdmProfileConfig[] profiles) {
        this.profiles = profiles;
    }

    public RdmProfileUsersConfig[] getUsersProfiles() {
        return usersProfiles;
    }

    public void setUsersProfiles(RdmProfileUsersConfig[] profiles) {
        this.usersProfiles = profiles;
    }

}
