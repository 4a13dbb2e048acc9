// Stand-in for the dqc-commons licence library type com.garnolor.dqc.commons.license.ProductType.
package com.garnolor.dqc.commons.license;

/**
 * Kind of product a licence is issued for.
 */
public enum ProductType {
    PORTAL("Portal");

    private final String label;

    ProductType(String label) {
        this.label = label;
    }

    /**
     * @return the name shown in messages
     */
    public String getLabel() {
        return label;
    }
}
