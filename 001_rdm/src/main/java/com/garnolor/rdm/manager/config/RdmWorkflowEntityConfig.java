/*
 * Groups the workflow edit actions configured for one named entity. It validates them against the
 * configuration model and tells whether any of them defines approval steps.
 */
package com.garnolor.rdm.manager.config;

import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.rdm.manager.RdmConfigurationModel;

public class RdmWorkflowEntityConfig {

  private String name;

  private RdmWorkflowEditActionConfig[] editActions = new RdmWorkflowEditActionConfig[0];

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public RdmWorkflowEditActionConfig[] getEditActions() {
    return editActions;
  }

  public void setEditActions(RdmWorkflowEditActionConfig[] editAction) {
    this.editActions = editAction;
  }

  public void validate(RdmConfigurationModel configurationModel, ISimpleServerMessageReporter reporter) {
    // Without a name nothing else is checked, because the name is the entity label that every
    // child message uses.
    if (name == null) {
      reporter.error("Name must not be null in workflow entity configuration.");
      return;
    }
    for (RdmWorkflowEditActionConfig a : editActions) {
      a.validate(configurationModel, name, reporter);
    }
  }

  /**
   * Returns true at the first action that has statement steps; an empty actions array gives false.
   */
  public boolean isWorkflowUsed() {
    for (RdmWorkflowEditActionConfig editAction : editActions) {
      if (editAction.isWorkflowUsed()) {
        return true;
      }
    }
    return false;
  }

}
