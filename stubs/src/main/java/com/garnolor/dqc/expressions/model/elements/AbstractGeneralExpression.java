// Part of the replacement of the expression library's compiled-expression model: base of the nodes
// of a compiled expression tree (ColumnValue, ConstantValue, OperatorExpression, FunctionCall).
package com.garnolor.dqc.expressions.model.elements;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.expressions.model.util.ExpressionConfigException;
import com.garnolor.dqc.expressions.model.util.IExpressionExecutionContext;
import com.garnolor.dqc.expressions.model.util.IExpressionTreeVisitor;
import com.garnolor.dqc.expressions.model.util.IGeneralExpression;
import org.springframework.util.NumberUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Node of a compiled expression. Its type is fixed at compile time; a null data type marks the
 * null literal, which fits any type. Values of the types are: STRING String, BOOLEAN Boolean,
 * INTEGER Integer, LONG BigInteger, FLOAT BigDecimal, DAY and DATETIME java.util.Date.
 */
public abstract class AbstractGeneralExpression implements IGeneralExpression {

    private final DataTypeEnum dataType;
    private final List<AbstractGeneralExpression> operands;

    protected AbstractGeneralExpression(DataTypeEnum dataType, AbstractGeneralExpression... operands) {
        this.dataType = dataType;
        this.operands = Collections.unmodifiableList(Arrays.asList(operands));
    }

    /**
     * @return the node's type, or null for the null literal
     */
    public DataTypeEnum getDataType() {
        return dataType;
    }

    /**
     * The null literal reports the type of the null value.
     */
    @Override
    public RuntimeDataType getType() {
        return RuntimeDataType.valueOf(dataType);
    }

    public List<AbstractGeneralExpression> getOperands() {
        return operands;
    }

    /**
     * Instances hold no state: the input objects are the whole input of an evaluation.
     */
    @Override
    public IGeneralExpressionInstance createInstance(IExpressionExecutionContext context) {
        return (objects, evaluationContext) -> evaluate(objects);
    }

    @Override
    public void acceptVisitor(IExpressionTreeVisitor visitor) {
        visitor.visitPreorder(this);
        for (AbstractGeneralExpression operand : operands) {
            operand.acceptVisitor(visitor);
        }
        visitor.visitPostorder(this);
    }

    /**
     * Evaluates this node.
     *
     * @param inputs one input per source order: IObject for general expressions, IRecord for
     *               record expressions; column nodes know how to read theirs
     */
    public abstract Object evaluate(Object[] inputs);

    protected Object evaluateOperand(int index, Object[] inputs) {
        return operands.get(index).evaluate(inputs);
    }

    static boolean isNumeric(DataTypeEnum type) {
        return type == DataTypeEnum.INTEGER || type == DataTypeEnum.LONG || type == DataTypeEnum.FLOAT;
    }

    static boolean isDate(DataTypeEnum type) {
        return type == DataTypeEnum.DAY || type == DataTypeEnum.DATETIME;
    }

    /**
     * Type that values of both types can be compared or combined as: the same type, the wider of
     * two numeric types (INTEGER, LONG, FLOAT), DATETIME for two date types; a null (literal) type
     * gives the other one.
     *
     * @param what the construct, for the error message
     */
    static DataTypeEnum commonType(DataTypeEnum a, DataTypeEnum b, String what) throws ExpressionConfigException {
        if (a == null || a == b) {
            return b;
        }
        if (b == null) {
            return a;
        }
        if (isNumeric(a) && isNumeric(b)) {
            return rank(a) >= rank(b) ? a : b;
        }
        if (isDate(a) && isDate(b)) {
            return DataTypeEnum.DATETIME;
        }
        throw new ExpressionConfigException(what + ": types " + a + " and " + b + " do not match");
    }

    private static int rank(DataTypeEnum numericType) {
        return numericType == DataTypeEnum.INTEGER ? 0 : numericType == DataTypeEnum.LONG ? 1 : 2;
    }

    static void requireType(AbstractGeneralExpression operand, String what, DataTypeEnum... allowed)
            throws ExpressionConfigException {
        if (operand.getDataType() == null) {
            return;
        }
        for (DataTypeEnum t : allowed) {
            if (t == operand.getDataType()) {
                return;
            }
        }
        throw new ExpressionConfigException(what + ": operand '" + operand + "' of type " + operand.getDataType()
                + " is not one of " + Arrays.toString(allowed));
    }

    /**
     * Converts a numeric value to the value class of a numeric type; other values pass unchanged.
     */
    static Object coerce(Object value, DataTypeEnum type) {
        if (!(value instanceof Number) || !isNumeric(type)) {
            return value;
        }
        Class<? extends Number> target = type == DataTypeEnum.INTEGER ? Integer.class
                : type == DataTypeEnum.LONG ? BigInteger.class : BigDecimal.class;
        return NumberUtils.convertNumberToTargetClass((Number) value, target);
    }
}
