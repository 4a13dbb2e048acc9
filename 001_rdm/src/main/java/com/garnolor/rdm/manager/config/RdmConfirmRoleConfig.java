package com.garnolor.rdm.manager.config;

/**
 * A role allowed to confirm the changes of one entity, given by role name.
 */
public class RdmConfirmRoleConfig {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
