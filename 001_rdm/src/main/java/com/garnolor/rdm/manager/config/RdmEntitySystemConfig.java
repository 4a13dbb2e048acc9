package com.garnolor.rdm.manager.config;

/**
 * A system named on an entity. Entities no longer keep their systems (systems list their tables,
 * see {@link RdmSystemConfig}), so RdmEntityConfig accepts and drops these.
 */
public class RdmEntitySystemConfig {
    /**
     * Name of the system.
     */
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
