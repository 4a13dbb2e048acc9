// Stand-in for the dqc-commons licence library type com.garnolor.dqc.commons.license.EffectiveLicense.
package com.garnolor.dqc.commons.license;

/**
 * A licence found valid. The stand-in LicenseManager never finds one, so no instance is ever
 * made; the type exists for the callers that test a licence's options.
 */
public final class EffectiveLicense {

    private EffectiveLicense() {
    }

    /**
     * @return false: this stand-in allows no option
     */
    public boolean allowsOption(LicenseOption option) {
        return false;
    }
}
