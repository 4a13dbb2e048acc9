package com.garnolor.rdm.manager.tasks;

/**
 * Represents a difference of a row between local and remote.
 */
public enum RdmTaskRowStatus {
    /**
     * Both rows differ.
     */
    CHANGED,
    /**
     * Row exists only on local.
     */
    LOCAL_ONLY,
    /**
     * Row exists only on remote.
     */
    REMOTE_ONLY
}
