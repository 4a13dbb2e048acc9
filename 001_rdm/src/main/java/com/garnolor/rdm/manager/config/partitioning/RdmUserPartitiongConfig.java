/*
 * Holds the chosen user partitioning strategy. The field has no default, so getUserPartitioning
 * returns null until setUserPartitioning assigns one.
 */
package com.garnolor.rdm.manager.config.partitioning;

/**
 * Configuration for user partitioning.
 */
public class RdmUserPartitiongConfig {
    /** Rules for user partitioning. */
    private IRdmUserPartitioningConfig userPartitioning;

    public IRdmUserPartitioningConfig getUserPartitioning() {
        return userPartitioning;
    }

    public void setUserPartitioning(final IRdmUserPartitioningConfig userPartitioning) {
        this.userPartitioning = userPartitioning;
    }
}
