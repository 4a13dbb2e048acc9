/*
 * ADMIN shows to administrators only, NONE hides, and ALL or null shows.
 */
package com.garnolor.rdm.manager.config.customizations;

@SuppressWarnings("unused")
public enum RdmVisibilityEnablement {
    ALL,
    ADMIN,
    NONE
}
