package com.garnolor.rdm.manager;

/**
 * Permission for column.
 */
public enum RdmColumnPermissionsEnum {
    /**
     * Ordinals follow declaration order, so reordering changes ordinal() and compareTo results.
     */
    EDITABLE, READONLY, NONE
}
