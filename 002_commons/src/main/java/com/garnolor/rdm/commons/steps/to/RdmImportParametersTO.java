/*
 * Mutable parameters for importing one table: target table, user, whether to import, accepted edit
 * states, incremental and error-line flags, move-to-edit action and business date. Values are set
 * either one by one after the no-argument constructor, or all at once through the full
 * constructor, which leaves out the business date.
 */
package com.garnolor.rdm.commons.steps.to;

import com.garnolor.rdm.commons.types.RdmEditedState;
import com.garnolor.rdm.commons.types.RdmMoveToEditActionType;

import java.util.Date;

public class RdmImportParametersTO {

  private String tableName;
  private String username;
  private boolean importTable;
  /**
   * Defaults to a fresh array of every edit state, so a no-argument instance accepts all states
   * until setEditStates narrows them; the full constructor replaces it with the given array, even
   * null.
   */
  private RdmEditedState[] editStates = RdmEditedState.values();
  private boolean incremental;
  private boolean sendErrorLines;
  /**
   * Null unless set, since no default is given here.
   */
  private RdmMoveToEditActionType moveToEditAction;
  private Date businessDate;

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public void setSendErrorLines(boolean sendErrorLines) {
    this.sendErrorLines = sendErrorLines;
  }

  public void setBusinessDate(Date businessDate) {
    this.businessDate = businessDate;
  }

  public String getTableName() {
    return tableName;
  }
  
  public RdmImportParametersTO() {
  }

  /**
   * Argument order differs from field order: username comes before tableName, and sendErrorLines
   * before importTable; the business date can only be set afterwards through setBusinessDate.
   */
  public RdmImportParametersTO(String username, String tableName, boolean sendErrorLines, boolean importTable, RdmEditedState[] editStates,
      RdmMoveToEditActionType moveToEditAction, boolean incremental) {
    this.username = username;
    this.tableName = tableName;
    this.sendErrorLines = sendErrorLines;
    this.importTable = importTable;
    this.editStates = editStates;
    this.incremental = incremental;
    setMoveToEditAction(moveToEditAction);
  }

  public String getUsername() {
    return username;
  }

  public boolean isSendErrorLines() {
    return sendErrorLines;
  }

  public boolean isImportTable() {
    return importTable;
  }

  public void setImportTable(boolean importTable) {
    this.importTable = importTable;
  }

  public RdmEditedState[] getEditStates() {
    return editStates;
  }

  public void setEditStates(RdmEditedState[] editStates) {
    this.editStates = editStates;
  }

  public RdmMoveToEditActionType getMoveToEditAction() {
    return moveToEditAction;
  }

  public void setMoveToEditAction(RdmMoveToEditActionType moveToEditAction) {
    this.moveToEditAction = moveToEditAction;
  }
  
  public Date getBusinessDate() {
    return businessDate;
  }
  
  public boolean isIncremental() {
    return incremental;
  }

  public void setIncremental(boolean incremental) {
    this.incremental = incremental;
  }

}
