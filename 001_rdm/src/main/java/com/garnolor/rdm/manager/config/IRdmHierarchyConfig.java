package com.garnolor.rdm.manager.config;

/**
 * Interface for hierarchy configuration. It allows to validate hierarchy.
 * 
 */
public interface IRdmHierarchyConfig {
    
    /**
     * Checks this hierarchy against the given entities and relationships.
     */
    void validate(RdmEntityConfig[] entities, RdmRelationshipConfig[] relationships );

    /**
     * @return name
     */
    String getName();

}
