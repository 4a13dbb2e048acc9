/*
 * Holds the configured login domains as an array, which stays null until setDomains assigns one.
 */
package com.garnolor.rdm.manager.config.login;

public class RdmLoginConfigBean {
    private RdmLoginDomainBean[] domains;

    public RdmLoginDomainBean[] getDomains() {
        return domains;
    }

    public void setDomains(final RdmLoginDomainBean[] domains) {
        this.domains = domains;
    }
}
