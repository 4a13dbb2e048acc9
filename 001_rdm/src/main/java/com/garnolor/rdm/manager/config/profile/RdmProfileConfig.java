/*
 * Mutable bean for one named profile with two optional integer settings, rows per table and
 * operations. The Integer fields stay null until set, so callers must handle an unset value.
 */
package com.garnolor.rdm.manager.config.profile;

public class RdmProfileConfig {
    private String name;
    /**
     * Set through setImportedRowsPerTable, whose parameter is named differently from the field.
     */
    private Integer importedRowsPerTable;
    private Integer operations;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getImportedRowsPerTable() {
        return importedRowsPerTable;
    }

    public void setImportedRowsPerTable(Integer importedRows) {
        this.importedRowsPerTable = importedRows;
    }

    public Integer getOperations() {
        return operations;
    }

    public void setOperations(Integer operations) {
        this.operations = operations;
    }


}
