/*
 * Configures one table of a system: its name, an optional input name, a flag for full loading on
 * increments, and optional dependent tables. validate checks this against the known tables. The
 * name must be set, a given input must be an input name of some table, and each dependency must
 * name an existing table.
 */
package com.garnolor.rdm.manager.config.systems;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.rdm.manager.data.RdmTable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class RdmSystemTableConfig {

    private String name;

    private String input;

    private boolean fullWhenIncrement = false;

    private RdmTableDependConfig[] depends;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInput() {
        return input;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public RdmTableDependConfig[] getDepends() {
        return depends;
    }

    public void setDepends(RdmTableDependConfig[] depends) {
        this.depends = depends;
    }

    public void validate(RdmTable[] tables) {
        AssertUtil.assertNotNull(name, "Input name is mandatory.");

        if (input != null) {
            // Input names of all tables are pooled into one set, so the input may belong to any
            // table. For example, tables with inputs [a, b] and [c] accept input c.
            Set<String> allInputNames = new HashSet<>();
            for (RdmTable t : tables) {
                allInputNames.addAll(Arrays.asList(t.getInputNames()));
            }
            AssertUtil.assertTrue(allInputNames.contains(input), "Input '" + input + "' does not exist.");
        }

        // depends has no default array, so null means no dependencies and that check is skipped.
        if (depends != null) {
            for (RdmTableDependConfig d : depends) {
                d.validate(tables);
            }
        }
    }

    public boolean isFullWhenIncrement() {
        return fullWhenIncrement;
    }

    public void setFullWhenIncrement(boolean fullWhenIncrement) {
        this.fullWhenIncrement = fullWhenIncrement;
    }
    
}
