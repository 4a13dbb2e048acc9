package com.garnolor.rdm.manager.config;

import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.rdm.manager.RdmConfigurationModel;

/**
 * Group of users given by user names, by roles and by systems (the owners of a system). The
 * security manager resolves the group to the users it stands for.
 */
public class RdmUsersGroupConfig {

    /**
     * All three arrays start empty, so a group that is not configured stands for no user.
     */
    private String[] usernames = new String[0];
    private String[] roles = new String[0];
    private String[] systems = new String[0];

    public String[] getUsernames() {
        return usernames;
    }

    public void setUsernames(String[] usernames) {
        this.usernames = usernames;
    }

    public String[] getRoles() {
        return roles;
    }

    public void setRoles(String[] roles) {
        this.roles = roles;
    }

    public String[] getSystems() {
        return systems;
    }

    public void setSystems(String[] systems) {
        this.systems = systems;
    }

    /**
     * Validates the group of a workflow statement.
     */
    public void validate(RdmConfigurationModel configurationModel, String entityName, String statementName,
                         ISimpleServerMessageReporter reporter) {
        validateGroup(configurationModel, "entity '" + entityName + "', statement '" + statementName + "'", reporter);
    }

    /**
     * Validates the group of an entity. Every listed system must exist; user names must not be
     * null. Roles are not checked, since they may come from the users provider.
     */
    public void validate(RdmConfigurationModel configurationModel, String entityName,
                         ISimpleServerMessageReporter reporter) {
        validateGroup(configurationModel, "entity '" + entityName + "'", reporter);
    }

    private void validateGroup(RdmConfigurationModel configurationModel, String where, ISimpleServerMessageReporter reporter) {
        for (String username : usernames) {
            if (username == null) {
                reporter.error("User name in users group can't be null (" + where + ").");
            }
        }
        for (String system : systems) {
            if (!configurationModel.existsSystem(system)) {
                reporter.error("System '" + system + "' in users group does not exist (" + where + ").");
            }
        }
    }
}
