package com.garnolor.rdm.manager.config.filters;

/**
 * Filter search SQL for entity
 */
public class RdmFilterSearchDefinitionsConfig {
    private RdmFilterEntityConfig[] entities;

    {
        // The empty default lets callers iterate over getEntities without a null check.
        entities = new RdmFilterEntityConfig[0];
    }

    /**
     * Filter search definitions for individual entity type
     */
    public RdmFilterEntityConfig[] getEntities() {
        return entities;
    }

    public void setEntities(final RdmFilterEntityConfig[] entities) {
        this.entities = entities;
    }
}
