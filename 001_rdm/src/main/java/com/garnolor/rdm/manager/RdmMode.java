/*
 * Enum with three constants, CONFIRM, EDIT and VIEW, carrying no data.
 */
package com.garnolor.rdm.manager;

public enum RdmMode {
    CONFIRM,
    EDIT,
    VIEW;

    private RdmMode() {
    }
}
