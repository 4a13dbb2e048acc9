// Stand-in for the dqc-commons licence library type com.garnolor.dqc.commons.license.ProductDescriptor.
package com.garnolor.dqc.commons.license;

/**
 * Product whose licence a LicenseManager looks for.
 */
public enum ProductDescriptor {
    RDM
}
