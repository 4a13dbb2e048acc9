package com.garnolor.rdm.manager.filters;

import com.garnolor.rdm.manager.data.dataSets.IRdmDataSetColumn;

/**
 * Definition of the filter column.
 *
 */
public class RdmFilterSearchColumnDefinition {
    // column to search for
    private final IRdmDataSetColumn column;
    // value to search for
    private final Object value;
    // operator used for matching value
    private final String operator;
    // does value match ignoring or using case sensitivity
    private boolean caseSensitive;

    /**
     * Package-private, so instances come only from RdmFilterSearchDefinitions, which passes the
     * value already deserialized into the column's own type.
     */
    RdmFilterSearchColumnDefinition(IRdmDataSetColumn column, Object value, String operator, boolean caseSensitive) {
        super();
        this.column = column;
        this.value = value;
        this.operator = operator;
        this.caseSensitive = caseSensitive;
    }

    /**
     * Column of the entity the filter belongs to; never null when built from configuration.
     */
    public IRdmDataSetColumn getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }

    public String getOperator() {
        return operator;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }
}
