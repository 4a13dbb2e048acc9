// Part of the replacement of the expression library's compiled-expression model: a literal
// (string, number, true/false, null).
package com.garnolor.dqc.expressions.model.elements;

import com.garnolor.dqc.commons.type.DataTypeEnum;

/**
 * Literal value; the null literal has no data type.
 */
public class ConstantValue extends AbstractGeneralExpression {

    private final Object value;

    public ConstantValue(Object value, DataTypeEnum type) {
        super(type);
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public Object evaluate(Object[] inputs) {
        return value;
    }

    @Override
    public String toString() {
        if (value instanceof String) {
            return "'" + ((String) value).replace("'", "''") + "'";
        }
        return String.valueOf(value);
    }
}
