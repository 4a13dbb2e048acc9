package com.garnolor.rdm.commons.communication.to;

import java.util.List;

/**
 * Names of the tables of a multi-table import, in the order their CSV tables follow the bean.
 */
public class RdmImportTablesColumnsTO {

  private List<String> tableNames;

  public List<String> getTableNames() {
    return tableNames;
  }

  public void setTableNames(List<String> tableNames) {
    this.tableNames = tableNames;
  }

}
