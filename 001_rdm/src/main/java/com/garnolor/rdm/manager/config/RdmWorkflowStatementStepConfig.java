/*
 * Describes one named step of an edit action's workflow: its condition, the statements whose users
 * take part, extra columns, emails for finishing and rejecting, and an optional expiry in days.
 * Validation first requires the name. It then hands the step name, together with the entity name,
 * to every statement and column so that their messages can say where they sit. The condition, both
 * email sections and the expiry are stored but not checked by validate.
 */
package com.garnolor.rdm.manager.config;

import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.rdm.manager.RdmConfigurationModel;

public class RdmWorkflowStatementStepConfig {

  private String name;
  private String condition;
  private RdmEmailsConfig finishEmails;
  private RdmEmailsConfig rejectEmails;
  /**
   * Boxed, so an unset value is null rather than zero.
   */
  private Integer expiresAfterDays;

  /**
   * Both arrays start empty, so the validation loops run zero times when the configuration omits
   * them.
   */
  private RdmWorkflowColumnConfig[] columns = new RdmWorkflowColumnConfig[0];

  private RdmWorkflowStatementConfig[] statements = new RdmWorkflowStatementConfig[0];

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public RdmWorkflowStatementConfig[] getStatements() {
    return statements;
  }

  public void setStatements(RdmWorkflowStatementConfig[] statements) {
    this.statements = statements;
  }

  public void validate(RdmConfigurationModel configurationModel, String entityName,
                       ISimpleServerMessageReporter reporter) {
    // A nameless step stops here; its statements and columns are not validated, since their
    // messages need the step name.
    if (name == null) {
      reporter.error("Name must not be null in workflow statement step config for entity '" + entityName + "'.");
      return;
    }

    for (RdmWorkflowStatementConfig s : statements) {
      s.validate(configurationModel, entityName, name, reporter);
    }
    for (RdmWorkflowColumnConfig c : columns) {
      c.validate(configurationModel, entityName, name, reporter);
    }
  }

  public String getCondition() {
    return condition;
  }

  public void setCondition(String condition) {
    this.condition = condition;
  }

  public RdmEmailsConfig getFinishEmails() {
    return finishEmails;
  }

  public void setFinishEmails(RdmEmailsConfig finishEmails) {
    this.finishEmails = finishEmails;
  }

  public Integer getExpiresAfterDays() {
    return expiresAfterDays;
  }

  public void setExpiresAfterDays(Integer expiresAfterDays) {
    this.expiresAfterDays = expiresAfterDays;
  }

  public RdmWorkflowColumnConfig[] getColumns() {
    return columns;
  }

  public void setColumns(RdmWorkflowColumnConfig[] columns) {
    this.columns = columns;
  }

  public RdmEmailsConfig getRejectEmails() {
    return rejectEmails;
  }

  public void setRejectEmails(RdmEmailsConfig rejectEmails) {
    this.rejectEmails = rejectEmails;
  }
}
