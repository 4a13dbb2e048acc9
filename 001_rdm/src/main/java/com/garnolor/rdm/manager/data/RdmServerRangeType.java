package com.garnolor.rdm.manager.data;

/**
 * Enumeration type to select data.
 * 
 */
public enum RdmServerRangeType {
    /** Default type. */
    ALL,
    /** Cart type. Only selected data are listed in range */
    CART;
}
