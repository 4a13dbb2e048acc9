package com.garnolor.rdm.commons.steps.to;

/**
 * Parameters of a history import: rows are grouped by groupingColumns and each row is valid from
 * the value of fromColumn to the value of toColumn.
 */
public class RdmHistoryImportParametersTO {

  private String username;
  private String tableName;
  private String fromColumn;
  private String toColumn;
  private String[] groupingColumns;

  public RdmHistoryImportParametersTO() {
  }

  /**
   * The grouping array is stored as passed, not copied.
   */
  public RdmHistoryImportParametersTO(String username, String tableName, String fromColumn, String toColumn, String[] groupingColumns) {
    this.username = username;
    this.tableName = tableName;
    this.fromColumn = fromColumn;
    this.toColumn = toColumn;
    this.groupingColumns = groupingColumns;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getTableName() {
    return tableName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public String getFromColumn() {
    return fromColumn;
  }

  public void setFromColumn(String fromColumn) {
    this.fromColumn = fromColumn;
  }

  public String getToColumn() {
    return toColumn;
  }

  public void setToColumn(String toColumn) {
    this.toColumn = toColumn;
  }

  public String[] getGroupingColumns() {
    return groupingColumns;
  }

  public void setGroupingColumns(String[] groupingColumns) {
    this.groupingColumns = groupingColumns;
  }

}
