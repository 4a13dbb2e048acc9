/*
 * Holds one role's name and its per-entity access settings. validate checks the name and then
 * validates each entity in array order, so the first failing assertion stops the walk.
 */
package com.garnolor.rdm.manager.config.security;

import com.garnolor.dqc.commons.util.AssertUtil;

public class RdmRoleConfig {

    private String name;

    /**
     * Defaults to an empty array, so a role with no entities configured passes validation on the
     * name check alone.
     */
    private RdmRoleEntityConfig[] entities = new RdmRoleEntityConfig[0];

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public RdmRoleEntityConfig[] getEntities() {
        return entities;
    }

    public void setEntities(RdmRoleEntityConfig[] entities) {
        this.entities = entities;
    }

    public void validate() {
        AssertUtil.assertNotNull(name, "Name is null.");
        for (RdmRoleEntityConfig entity : entities) {
            entity.validate();
        }
    }

}
