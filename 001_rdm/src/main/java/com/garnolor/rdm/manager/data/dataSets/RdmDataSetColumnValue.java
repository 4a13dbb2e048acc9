/*
 * Immutable holder for a single column value, which may be null.
 */
package com.garnolor.rdm.manager.data.dataSets;

/**
 * Column value container.
 *
 */
public class RdmDataSetColumnValue {

    private final Object value;

    public RdmDataSetColumnValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

}
