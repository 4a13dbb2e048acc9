package com.garnolor.rdm.manager.config;

/**
 * Column of a unique key, given by the name of an entity column.
 */
public class RdmKeyColumnConfig {
    /**
     * The column name.
     */
    private String name;

    /**
     * @return the column name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name Sets the column name.
     */
    public void setName(String name) {
        this.name = name;
    }
}
