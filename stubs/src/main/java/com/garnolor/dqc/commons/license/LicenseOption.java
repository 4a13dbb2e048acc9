// Stand-in for the dqc-commons licence library type com.garnolor.dqc.commons.license.LicenseOption.
package com.garnolor.dqc.commons.license;

/**
 * A named feature that a licence may allow (e.g. "RDM/WebApp").
 */
public class LicenseOption {

    private final String name;

    public LicenseOption(String name) {
        this.name = name;
    }

    /**
     * @return the option's name
     */
    @Override
    public String toString() {
        return name;
    }
}
