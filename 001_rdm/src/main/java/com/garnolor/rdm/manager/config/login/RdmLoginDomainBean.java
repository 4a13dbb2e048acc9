package com.garnolor.rdm.manager.config.login;

/**
 * One sign-in domain offered at login: its name and the label shown for it.
 */
public class RdmLoginDomainBean {
    private String name;

    private String label;

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(final String label) {
        this.label = label;
    }
}
