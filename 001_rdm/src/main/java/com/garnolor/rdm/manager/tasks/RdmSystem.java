package com.garnolor.rdm.manager.tasks;

import com.garnolor.rdm.manager.data.RdmTable;
import com.garnolor.rdm.manager.data.RdmTableInput;
import com.garnolor.rdm.manager.data.systems.RdmSystemTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * One cross system environment for an RDM table.
 */
public class RdmSystem {
    private final String name;
    private final List<RdmSystemTable> systemTables = new ArrayList<>();

    /**
     * Creates new system.
     * @param name name of the system
     */
    public RdmSystem(String name) {
        super();
        this.name = name;

    }

    /**
     * Gets name of the system.
     * @return name of the system
     */
    public String getName() {
        return name;
    }

    /**
     * Adds a system table belonging to this system.
     * @param systemTable the table
     */
    public void addSystemTable(RdmSystemTable systemTable) {
        getSystemTables().add(systemTable);
    }

    /**
     * Gets all system tables belonging to this system.
     * @return list of system tables
     */
    public List<RdmSystemTable> getSystemTables() {
        // Returns the live list, so changes made through it alter this system.
        return systemTables;
    }

    /**
     * Linear search by exact name. Returns the first match, or null when no table has that name.
     */
    public RdmSystemTable getSystemTable(String systemTableName) {
        for (RdmSystemTable table : systemTables) {
            if (table.getName().equals(systemTableName)) {
                return table;
            }
        }
        return null;
    }

    /**
     * Collects the input tables of this system's tables that read from the given table. System
     * tables without an input table are skipped. The HashSet collapses duplicates.
     */
    public Collection<RdmTableInput> getSystemInputTables(RdmTable table) {
        Collection<RdmTableInput> inputTables = new HashSet<>();
        for (RdmSystemTable st : systemTables) {
            RdmTableInput it = st.getInputTable();
            if (it == null) {
                continue;
            }
            if (it.getTable().equals(table)) {
                inputTables.add(it);
            }
        }
        return inputTables;
    }

}
