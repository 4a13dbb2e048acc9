// Part of the replacement of the expression library's compiled-expression model: logical,
// comparison and arithmetic operators. Comparison and arithmetic are handed on to Spring's SpEL.
package com.garnolor.dqc.expressions.model.elements;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.expressions.model.util.ExpressionConfigException;
import org.springframework.expression.Expression;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.SimpleEvaluationContext;

/**
 * Operator node. Null works as "unknown": and/or/not follow three-valued logic, "is [not] null"
 * tests it, and every other operator yields null when an operand is null. Comparisons and
 * arithmetic on non-null values are evaluated by SpEL, so numbers of different classes compare and
 * combine by value, and "+" with a string operand concatenates.
 */
public class OperatorExpression extends AbstractGeneralExpression {

    public enum Operator {
        AND("and", null),
        OR("or", null),
        NOT("not", null),
        IS_NULL("is null", null),
        IS_NOT_NULL("is not null", null),
        EQ("=", "#l == #r"),
        NE("<>", "#l != #r"),
        LT("<", "#l < #r"),
        LE("<=", "#l <= #r"),
        GT(">", "#l > #r"),
        GE(">=", "#l >= #r"),
        ADD("+", "#l + #r"),
        SUB("-", "#l - #r"),
        MUL("*", "#l * #r"),
        DIV("/", "#l / #r"),
        MOD("%", "#l % #r"),
        NEG("-", "-#l");

        private final String symbol;
        private final Expression spel;

        Operator(String symbol, String spel) {
            this.symbol = symbol;
            this.spel = spel == null ? null : new SpelExpressionParser().parseExpression(spel);
        }

        public String getSymbol() {
            return symbol;
        }
    }

    private final Operator operator;

    private OperatorExpression(Operator operator, DataTypeEnum type, AbstractGeneralExpression... operands) {
        super(type, operands);
        this.operator = operator;
    }

    public Operator getOperator() {
        return operator;
    }

    /**
     * Builds the node and checks its operand types.
     *
     * @param operands one operand for NOT, NEG, IS_NULL, IS_NOT_NULL; two for the others
     */
    public static OperatorExpression create(Operator operator, AbstractGeneralExpression... operands)
            throws ExpressionConfigException {
        String what = "operator '" + operator.getSymbol() + "'";
        DataTypeEnum type;
        switch (operator) {
            case AND:
            case OR:
            case NOT:
                for (AbstractGeneralExpression operand : operands) {
                    requireType(operand, what, DataTypeEnum.BOOLEAN);
                }
                type = DataTypeEnum.BOOLEAN;
                break;
            case IS_NULL:
            case IS_NOT_NULL:
                type = DataTypeEnum.BOOLEAN;
                break;
            case EQ:
            case NE:
            case LT:
            case LE:
            case GT:
            case GE:
                commonType(operands[0].getDataType(), operands[1].getDataType(), what);
                type = DataTypeEnum.BOOLEAN;
                break;
            case ADD:
                if (operands[0].getDataType() == DataTypeEnum.STRING || operands[1].getDataType() == DataTypeEnum.STRING) {
                    type = DataTypeEnum.STRING;
                    break;
                }
                // fall through: numeric addition
            case SUB:
            case MUL:
            case DIV:
            case MOD:
            case NEG:
                for (AbstractGeneralExpression operand : operands) {
                    requireType(operand, what, DataTypeEnum.INTEGER, DataTypeEnum.LONG, DataTypeEnum.FLOAT);
                }
                type = operands.length == 1 ? operands[0].getDataType()
                        : commonType(operands[0].getDataType(), operands[1].getDataType(), what);
                break;
            default:
                throw new IllegalStateException("unknown operator " + operator);
        }
        return new OperatorExpression(operator, type, operands);
    }

    @Override
    public Object evaluate(Object[] inputs) {
        switch (operator) {
            case AND: {
                Boolean l = (Boolean) evaluateOperand(0, inputs);
                if (Boolean.FALSE.equals(l)) {
                    return Boolean.FALSE;
                }
                Boolean r = (Boolean) evaluateOperand(1, inputs);
                if (Boolean.FALSE.equals(r)) {
                    return Boolean.FALSE;
                }
                return l == null || r == null ? null : Boolean.TRUE;
            }
            case OR: {
                Boolean l = (Boolean) evaluateOperand(0, inputs);
                if (Boolean.TRUE.equals(l)) {
                    return Boolean.TRUE;
                }
                Boolean r = (Boolean) evaluateOperand(1, inputs);
                if (Boolean.TRUE.equals(r)) {
                    return Boolean.TRUE;
                }
                return l == null || r == null ? null : Boolean.FALSE;
            }
            case NOT: {
                Boolean v = (Boolean) evaluateOperand(0, inputs);
                return v == null ? null : !v;
            }
            case IS_NULL:
                return evaluateOperand(0, inputs) == null;
            case IS_NOT_NULL:
                return evaluateOperand(0, inputs) != null;
            default:
                SimpleEvaluationContext spelContext = SimpleEvaluationContext.forReadOnlyDataBinding().build();
                for (int i = 0; i < getOperands().size(); i++) {
                    Object value = evaluateOperand(i, inputs);
                    if (value == null) {
                        return null;
                    }
                    spelContext.setVariable(i == 0 ? "l" : "r", value);
                }
                return coerce(operator.spel.getValue(spelContext), getDataType());
        }
    }

    @Override
    public String toString() {
        switch (operator) {
            case NOT:
            case NEG:
                return operator.getSymbol() + " " + getOperands().get(0);
            case IS_NULL:
            case IS_NOT_NULL:
                return getOperands().get(0) + " " + operator.getSymbol();
            default:
                return "(" + getOperands().get(0) + " " + operator.getSymbol() + " " + getOperands().get(1) + ")";
        }
    }
}
