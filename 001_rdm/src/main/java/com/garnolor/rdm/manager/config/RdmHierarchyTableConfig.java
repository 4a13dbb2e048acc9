package com.garnolor.rdm.manager.config;

import com.garnolor.dqc.commons.util.AssertUtil;

/**
 * The table entity of a simple hierarchy, given by entity name.
 */
public class RdmHierarchyTableConfig {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Only the name is checked; RdmSimpleTableConfig looks the entity up afterwards.
     */
    public void validate() {
        AssertUtil.assertNotNull(name, "Entity name is null.");
    }
}
