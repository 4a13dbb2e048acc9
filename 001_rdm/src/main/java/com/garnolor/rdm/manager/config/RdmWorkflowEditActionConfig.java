/*
 * Holds one workflow edit action of an entity: its edit type, the ordered approval steps, and
 * three lists of notification settings for the published, rejected and waiting-for-confirmation
 * outcomes. Validation is started by the owning RdmWorkflowEntityConfig, which passes its name
 * down so that every message can point at the entity. The action then forwards that name to each
 * notification and step it holds, all reporting into the same reporter.
 */
package com.garnolor.rdm.manager.config;

import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.rdm.manager.RdmConfigurationModel;

public class RdmWorkflowEditActionConfig {

  private RdmWorkflowEditActionTypeConfig type;

  /**
   * The array fields start empty rather than null, so validate can loop over them when the
   * configuration omits a section.
   */
  private RdmWorkflowStatementStepConfig[] statementSteps = new RdmWorkflowStatementStepConfig[0];

  private RdmPublishedEmailsConfig[] publishedNotifications = new RdmPublishedEmailsConfig[0];
  private RdmPublishedEmailsConfig[] rejectedNotifications = new RdmPublishedEmailsConfig[0];
  private RdmPublishedEmailsConfig[] waitingForConfirmNotifications = new RdmPublishedEmailsConfig[0];

  public RdmWorkflowEditActionTypeConfig getType() {
    return type;
  }

  public void setType(RdmWorkflowEditActionTypeConfig type) {
    this.type = type;
  }

  public RdmWorkflowStatementStepConfig[] getStatementSteps() {
    return statementSteps;
  }

  public void setStatementSteps(RdmWorkflowStatementStepConfig[] statementSteps) {
    this.statementSteps = statementSteps;
  }

  public void validate(RdmConfigurationModel configurationModel, String entityName,
                       ISimpleServerMessageReporter reporter) {
    // A missing type stops validation here, so the notifications and steps of a typeless action
    // are not checked or reported until the type is set.
    if (type == null) {
      reporter.error("Edit type in workflow for entity '" + entityName + "' can't be null.");
      return;
    }

    // Children report in this order: published, then waiting-for-confirmation, then rejected
    // notifications, then statement steps.
    for (RdmPublishedEmailsConfig e : publishedNotifications) {
      e.validate(configurationModel, entityName, reporter);
    }
    for (RdmPublishedEmailsConfig e : waitingForConfirmNotifications) {
      e.validate(configurationModel, entityName, reporter);
    }
    for (RdmPublishedEmailsConfig e : rejectedNotifications) {
      e.validate(configurationModel, entityName, reporter);
    }
    for (RdmWorkflowStatementStepConfig ss : statementSteps) {
      ss.validate(configurationModel, entityName, reporter);
    }
  }

  public RdmPublishedEmailsConfig[] getPublishedNotifications() {
    return publishedNotifications;
  }

  public void setPublishedNotifications(RdmPublishedEmailsConfig[] publishedNotifications) {
    this.publishedNotifications = publishedNotifications;
  }

  public RdmPublishedEmailsConfig[] getWaitingForConfirmNotifications() {
    return waitingForConfirmNotifications;
  }

  public void setWaitingForConfirmNotifications(RdmPublishedEmailsConfig[] waitingForConfirmNotifications) {
    this.waitingForConfirmNotifications = waitingForConfirmNotifications;
  }

  public RdmPublishedEmailsConfig[] getRejectedNotifications() {
    return rejectedNotifications;
  }

  public void setRejectedNotifications(RdmPublishedEmailsConfig[] rejectedNotifications) {
    this.rejectedNotifications = rejectedNotifications;
  }

  /**
   * True only when at least one statement step exists; notifications alone do not count, so an
   * action with three notification settings and zero steps returns false.
   */
  public boolean isWorkflowUsed() {
    return statementSteps != null && statementSteps.length > 0;
  }
}
