package com.garnolor.rdm.sql.parser;

/**
 * A value bound to one '?' of the compiled SQL: a literal, a parameter, a computed date or (when
 * columns are parameters) the column object given to RdmSqlInput.addColumn.
 */
public class RdmParserValue {

    private final RdmExprType type;

    private final Object value;

    public RdmParserValue(RdmExprType type, Object value) {
        this.type = type;
        this.value = value;
    }

    public RdmExprType getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return type + ":" + value;
    }
}
