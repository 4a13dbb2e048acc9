package com.garnolor.rdm.manager.config;

import com.garnolor.rdm.manager.config.tasks.RdmTaskTableConfig;

/**
 * Config of one task (an integration process): its name and the system tables it synchronizes.
 */
public class RdmTaskConfig {
    /**
     * Name of the task.
     */
    private String name;

    /**
     * System tables of the task; empty by default.
     */
    private RdmTaskTableConfig[] tables = new RdmTaskTableConfig[0];

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name Sets the name.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the tables
     */
    public RdmTaskTableConfig[] getTables() {
        return tables;
    }

    /**
     * @param tables Sets the tables.
     */
    public void setTables(RdmTaskTableConfig[] tables) {
        this.tables = tables;
    }
}
