/*
 * One named input of an entity, with its columns. validate asserts that name and columns are
 * present, then validates each column in order against the same entity.
 */
package com.garnolor.rdm.manager.config;

import com.garnolor.dqc.commons.util.AssertUtil;

public class RdmInputConfig {
    private String name;
    /**
     * Has no default, so it stays null until set, which validate's assertion checks for.
     */
    private RdmInputColumnConfig[] columns;

    public RdmInputColumnConfig[] getColumns() {
        return columns;
    }

    public void setColumns(RdmInputColumnConfig[] columns) {
        this.columns = columns;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void validate(RdmEntityConfig table) {
        AssertUtil.assertNotNull(name, "Name is required.");
        AssertUtil.assertNotNull(columns, "Columns are required.");

        for (RdmInputColumnConfig c : columns) {
            c.validate(table);
        }
    }
}
