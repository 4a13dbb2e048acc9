/*
 * Names a table that a system table depends on, with its own full-on-increment flag. validate
 * requires the name, and checkTable then scans the tables for an exact, case-sensitive name match.
 * If no table matches, it throws IllegalStateException.
 */
package com.garnolor.rdm.manager.config.systems;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.rdm.manager.data.RdmTable;

public class RdmTableDependConfig {

    private String name;

    private boolean fullWhenIncrement = false;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void validate(RdmTable[] tables) {
        AssertUtil.assertNotNull(name, "Name of dependant table must not be null.");
        checkTable(tables);
    }

    private void checkTable(RdmTable[] tables) {
        for (RdmTable t : tables) {
            // Returns at the first match, so duplicate table names do not cause a failure.
            if (t.getName().equals(name)) { return; }
        }
        throw new IllegalStateException("Table '" + name + "' does not exist.");
    }

    public boolean isFullWhenIncrement() {
        return fullWhenIncrement;
    }

    public void setFullWhenIncrement(boolean fullWhenIncrement) {
        this.fullWhenIncrement = fullWhenIncrement;
    }
    
}
