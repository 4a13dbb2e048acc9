/*
 * Mutable holder of import-data settings: user, accepted edit states, move-to-edit action,
 * incremental flag and business date.
 */
package com.garnolor.rdm.commons.steps.to;

import com.garnolor.rdm.commons.types.RdmEditedState;
import com.garnolor.rdm.commons.types.RdmMoveToEditActionType;

import java.util.Date;

public class RdmImportDataParametersTO {

  private String username;

  /**
   * Defaults to an empty array, not to every state as in the import parameters holder; the setter
   * stores whatever array is passed, including null.
   */
  private RdmEditedState[] editStates = new RdmEditedState[0];

  /**
   * Stays EDIT unless replaced; incremental defaults to false, and username and business date
   * default to null.
   */
  private RdmMoveToEditActionType moveToEditActionType = RdmMoveToEditActionType.EDIT;

  private boolean incremental;

  private Date businessDate;

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public RdmEditedState[] getEditStates() {
    return editStates;
  }

  public void setEditStates(RdmEditedState[] editStates) {
    this.editStates = editStates;
  }

  public RdmMoveToEditActionType getMoveToEditActionType() {
    return moveToEditActionType;
  }

  public void setMoveToEditActionType(RdmMoveToEditActionType moveToEditActionType) {
    this.moveToEditActionType = moveToEditActionType;
  }

  public Date getBusinessDate() {
    return businessDate;
  }

  public void setBusinessDate(Date businessDate) {
    this.businessDate = businessDate;
  }

  public boolean isIncremental() {
    return incremental;
  }

  public void setIncremental(boolean incremental) {
    this.incremental = incremental;
  }

}
