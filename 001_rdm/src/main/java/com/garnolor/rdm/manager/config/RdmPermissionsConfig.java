/*
 * Holds the permission entries, one per entity; the array is null until setEntities() runs.
 */
package com.garnolor.rdm.manager.config;

public class RdmPermissionsConfig {

    private RdmPermissionEntityConfig[] entities;

    public RdmPermissionEntityConfig[] getEntities() {
        return entities;
    }

    public void setEntities(RdmPermissionEntityConfig[] entities) {
        this.entities = entities;
    }
}
