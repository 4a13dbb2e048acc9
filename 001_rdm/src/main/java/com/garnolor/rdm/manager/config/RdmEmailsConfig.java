package com.garnolor.rdm.manager.config;

import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.rdm.manager.RdmConfigurationModel;

/**
 * User groups for e-mail notifications.
 *
 */
public class RdmEmailsConfig {

    /**
     * Starts with a default instance, so validate has a group to check even if setUsers is never
     * called. Passing null to setUsers would make validate throw NullPointerException.
     */
    private RdmUsersGroupConfig users = new RdmUsersGroupConfig();
    private String emailRef;

    /**
     * Get users for notification.
     *
     * @return users
     */
    public RdmUsersGroupConfig getUsers() {
        return users;
    }

    /**
     * Set users for notification.
     *
     * @param users
     */
    public void setUsers(RdmUsersGroupConfig users) {
        this.users = users;
    }

    /**
     * Get reference to target email configuration for notification.
     *
     * @return reference to email configuration
     */
    public String getEmailRef() {
        return emailRef;
    }

    /**
     * Set reference to target email configuration for notification.
     *
     * @param emailRef
     */
    public void setEmailRef(String emailRef) {
        this.emailRef = emailRef;
    }

    /**
     * Validate whole e-mail configuration.
     *
     * @param configurationModel
     * @param entityName
     * @param statementName
     * @param reporter
     */
    public void validate(RdmConfigurationModel configurationModel, String entityName, String statementName, ISimpleServerMessageReporter reporter) {
        // Only the user group is validated. emailRef is not resolved or checked here.
        users.validate(configurationModel, entityName, statementName, reporter);
    }
}
