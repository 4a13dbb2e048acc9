/*
 * Plain configuration pair naming a table and a system for a task, with getters and setters and no
 * validation.
 */
package com.garnolor.rdm.manager.config.tasks;

public class RdmTaskTableConfig {

    private String table;

    private String system;

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getSystem() {
        return system;
    }

    public void setSystem(String system) {
        this.system = system;
    }

}
