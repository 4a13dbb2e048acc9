/*
 * Email settings for published changes of one entity: three references for new, edited and deleted
 * rows, plus the user group that receives them. validate() hands the whole check to that user
 * group, passing along the same model, entity name and reporter.
 */
package com.garnolor.rdm.manager.config;

import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.rdm.manager.RdmConfigurationModel;

public class RdmPublishedEmailsConfig {

    // new item bull
    private String newEmailRef;
    // generic update bull
    private String editedEmailRef;
    // delete row bull
    private String deletedEmailRef;

    /**
     * Starts non-null, so validate() works without setUsers(); setUsers() must not be given null,
     * since validate() calls through this field.
     */
    private RdmUsersGroupConfig users = new RdmUsersGroupConfig();

    public String getNewEmailRef() {
        return newEmailRef;
    }

    public void setNewEmailRef(String newEmailRef) {
        this.newEmailRef = newEmailRef;
    }

    public String getEditedEmailRef() {
        return editedEmailRef;
    }

    public void setEditedEmailRef(String editedEmailRef) {
        this.editedEmailRef = editedEmailRef;
    }

    public String getDeletedEmailRef() {
        return deletedEmailRef;
    }
    public void setDeletedEmailRef(String deletedEmailRef) {
        this.deletedEmailRef = deletedEmailRef;
    }

    public RdmUsersGroupConfig getUsers() {
        return users;
    }

    public void setUsers(RdmUsersGroupConfig users) {
        this.users = users;
    }

    public void validate(final RdmConfigurationModel configurationModel,
                         final String entityName,
                         final ISimpleServerMessageReporter reporter) {
        users.validate(configurationModel, entityName, reporter);
    }
}
