/*
 * Mutable parameters for merging a named input into a table: table name, user, input name and the
 * list of column names involved. Both the constructor and setColumnNames store the list by
 * reference, so later edits to the caller's list show through getColumnNames.
 */
package com.garnolor.rdm.commons.steps.to;

import java.util.List;

public class RdmMergeInputDataParametersTO {

  private String tableName;
  private String username;
  private String inputName;
  private List<String> columnNames;

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public void setColumnNames(List<String> columnNames) {
    this.columnNames = columnNames;
  }

  public String getTableName() {
    return tableName;
  }

  public RdmMergeInputDataParametersTO() {
  }

  /**
   * Username comes first, before tableName.
   */
  public RdmMergeInputDataParametersTO(String username, String tableName, String inputName, List<String> columnNames) {
    this.username = username;
    this.tableName = tableName;
    this.inputName = inputName;
    this.columnNames = columnNames;
  }

  public String getUsername() {
    return username;
  }

  public List<String> getColumnNames() {
    return columnNames;
  }

  public String getInputName() {
    return inputName;
  }

  public void setInputName(String inputName) {
    this.inputName = inputName;
  }
}
