// Replacement for the expression library's ColumnValue: the node of a compiled expression that
// reads one column (attribute) of one input source.
package com.garnolor.dqc.expressions.model.elements;

import com.garnolor.dqc.commons.type.DataTypeEnum;

import java.util.function.Function;

/**
 * Reference to a column: "column" (default source) or "source.column".
 */
public class ColumnValue extends AbstractGeneralExpression {

    private final String sourceName;
    private final String columnName;
    private final int sourceOrder;
    private final Function<Object, Object> reader;

    /**
     * @param sourceName  name the expression used for the source, null for the default source
     * @param sourceOrder index of the source's input in an evaluation
     * @param reader      reads the column's value from that input
     */
    public ColumnValue(String sourceName, String columnName, DataTypeEnum type, int sourceOrder,
            Function<Object, Object> reader) {
        super(type);
        this.sourceName = sourceName;
        this.columnName = columnName;
        this.sourceOrder = sourceOrder;
        this.reader = reader;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getSourceName() {
        return sourceName;
    }

    public int getSourceOrder() {
        return sourceOrder;
    }

    /**
     * A missing input reads as null.
     */
    @Override
    public Object evaluate(Object[] inputs) {
        Object input = inputs != null && sourceOrder >= 0 && sourceOrder < inputs.length ? inputs[sourceOrder] : null;
        return input == null ? null : reader.apply(input);
    }

    @Override
    public String toString() {
        return sourceName == null ? columnName : sourceName + "." + columnName;
    }
}
