package com.garnolor.rdm.manager.config;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.rdm.manager.config.systems.RdmSystemTableConfig;
import com.garnolor.rdm.manager.data.RdmTable;

/**
 * System config object.
 */
public class RdmSystemConfig {
    /**
     * Name of the system.
     */
    private String name;
    
    /**
     * System users.
     */
    private RdmUserReferenceInSystemConfig[] users;
    
    /**
     * System tables (entities).
     */
    private RdmSystemTableConfig[] tables = new RdmSystemTableConfig[0];
    
    /**
     * @param name Sets the name of the system.
     */
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * @return the name.
     */
    public String getName() {
        return name;
    }

    /**
     * Users have no default and may be null. validate does not check them.
     */
    public void setUsers(RdmUserReferenceInSystemConfig[] users) {
        this.users = users;
    }

    public RdmUserReferenceInSystemConfig[] getUsers() {
        return users;
    }

    /**
     * @return the tables.
     */
    public RdmSystemTableConfig[] getTables() {
        return tables;
    }

    /**
     * @param tables the tables to set
     */
    public void setTables(RdmSystemTableConfig[] tables) {
        this.tables = tables;
    }

    /**
     * Validates this system definition.
     *
     * @param rdmTables the rdm tables
     */
    public void validate(RdmTable[] rdmTables) {
        // The name is checked before any table, so a nameless system fails before table errors
        // appear.
        AssertUtil.assertNotNull(name, "System must have a name.");

    	// Tables default to an empty array, but the setter may store null. Null is treated as
    	// having no tables.
    	if (tables != null) {
    		for (RdmSystemTableConfig tc : tables) {
    			tc.validate(rdmTables);
    		}
    	}
    }
}
