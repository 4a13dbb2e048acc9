package com.garnolor.rdm.manager.config;

/**
 * RDM systems config.
 */
public class RdmSystemsConfig {
    /**
     * Array of rdm systems.
     */
    private RdmSystemConfig[] systems = new RdmSystemConfig[0];
    
    /**
     * @param systems Sets the array of systems.
     */
    public void setSystems(RdmSystemConfig[] systems) {
        // Defaults to an empty array. The setter stores whatever it is given, including null, and
        // the getter returns that same reference.
        this.systems = systems;
    }
    
    /**
     * @return the systems.
     */
    public RdmSystemConfig[] getSystems() {
        return systems;
    }
}
