package com.garnolor.rdm.manager.config;

/**
 * A user of a system (an owner of the system), given by user name.
 */
public class RdmUserReferenceInSystemConfig {
    /**
     * The user name.
     */
    private String name;

    /**
     * @return the user name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name Sets the user name.
     */
    public void setName(String name) {
        this.name = name;
    }
}
