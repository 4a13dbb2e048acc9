package com.garnolor.rdm.manager.config.entity;

/**
 * An entity, view or data set related to an entity, given by its name.
 */
public class RdmRelatedEntityConfig {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
