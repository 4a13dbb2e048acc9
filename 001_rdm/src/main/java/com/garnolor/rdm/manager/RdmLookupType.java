/*
 * Enum with two constants, COMBO and WINDOW, carrying no data.
 */
package com.garnolor.rdm.manager;

public enum RdmLookupType {
    COMBO,
    WINDOW;

    private RdmLookupType() {
    }
}
