package com.garnolor.rdm.manager.config.security;

import com.garnolor.dqc.commons.util.AssertUtil;

/**
 * A column of an entity of a role, given by name.
 */
public class RdmRoleEntityColumnConfig {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void validate() {
        AssertUtil.assertNotNull(name, "Column name is null.");
    }
}
