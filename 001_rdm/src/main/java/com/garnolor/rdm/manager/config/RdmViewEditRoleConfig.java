package com.garnolor.rdm.manager.config;

/**
 * A role allowed to view (or edit) one entity, given by role name.
 */
public class RdmViewEditRoleConfig {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
