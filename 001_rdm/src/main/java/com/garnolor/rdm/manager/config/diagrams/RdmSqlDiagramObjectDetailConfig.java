/*
 * Holds two settings for a diagram object's detail: the gpk column name and the entity name, both
 * plain properties with no defaults.
 */
package com.garnolor.rdm.manager.config.diagrams;

public class RdmSqlDiagramObjectDetailConfig {

    private String gpkColumnName;

    private String entityName;

    public String getGpkColumnName() {
        return gpkColumnName;
    }

    public void setGpkColumnName(String gpkColumnName) {
        this.gpkColumnName = gpkColumnName;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }
}
