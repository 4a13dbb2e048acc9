// Stand-in of the plan engine's AccessMode: how a step may use a record column.
package com.garnolor.dqc.model.elements.data;

/**
 * Access to a record column.
 */
public enum AccessMode {
    READ,
    WRITE,
    RW
}
