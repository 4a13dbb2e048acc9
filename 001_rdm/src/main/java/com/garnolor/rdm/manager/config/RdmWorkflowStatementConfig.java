/*
 * One statement within a workflow step: an optional condition, a flag for notification-only use,
 * and the users section that validation requires.
 */
package com.garnolor.rdm.manager.config;

import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.rdm.manager.RdmConfigurationModel;

public class RdmWorkflowStatementConfig {

  /**
   * Defaults to false when the configuration leaves the flag out.
   */
  private boolean onlyNotification = false;
  private String condition;
  private RdmEmailsConfig users;

  public boolean isOnlyNotification() {
    return onlyNotification;
  }

  public void setOnlyNotification(boolean onlyNotification) {
    this.onlyNotification = onlyNotification;
  }


  /**
   * statementName is the name of the enclosing step, passed in by RdmWorkflowStatementStepConfig.
   * Only the users section is checked; the condition is not looked at here.
   */
  public void validate(RdmConfigurationModel configurationModel, String entityName, String statementName,
                       ISimpleServerMessageReporter reporter) {
    if (users == null) {
      reporter.error("Missing users section in workflow statement '" + statementName + "' for entity '" + entityName + "'");
      return;
    }
    getUsers().validate(configurationModel, entityName, statementName, reporter);
  }

  public RdmEmailsConfig getUsers() {
    return users;
  }

  public void setUsers(RdmEmailsConfig emails) {
    this.users = emails;
  }


  public String getCondition() {
    return condition;
  }

  public void setCondition(String condition) {
    this.condition = condition;
  }
}
