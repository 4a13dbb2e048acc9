// Part of the replacement of the expression library's compiled-expression model: calls of the
// built-in functions (string functions, nvl, iif).
package com.garnolor.dqc.expressions.model.elements;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.expressions.model.util.ExpressionConfigException;

import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Call of a built-in function. Names are case-insensitive. Positions are 0-based. Except for nvl
 * and iif, a null argument gives a null result.
 * <ul>
 * <li>upper(s), lower(s), trim(s): string</li>
 * <li>length(s): integer</li>
 * <li>left(s, n), right(s, n): the first / last n characters (all of s when shorter)</li>
 * <li>substr(s, begin [, count]): characters from begin on (count of them)</li>
 * <li>indexOf(s, part): position of the first occurrence of part in s, null when there is none</li>
 * <li>nvl(a, b): a, or b when a is null</li>
 * <li>iif(condition, a, b): a when condition is true, else b</li>
 * </ul>
 */
public class FunctionCall extends AbstractGeneralExpression {

    public enum Function {
        UPPER(1, 1), LOWER(1, 1), TRIM(1, 1), LENGTH(1, 1), LEFT(2, 2), RIGHT(2, 2), SUBSTR(2, 3),
        INDEXOF(2, 2), NVL(2, 2), IIF(3, 3);

        private final int minArgs;
        private final int maxArgs;

        Function(int minArgs, int maxArgs) {
            this.minArgs = minArgs;
            this.maxArgs = maxArgs;
        }
    }

    private final Function function;

    private FunctionCall(Function function, DataTypeEnum type, AbstractGeneralExpression... arguments) {
        super(type, arguments);
        this.function = function;
    }

    public Function getFunction() {
        return function;
    }

    /**
     * Builds the call and checks its arguments.
     */
    public static FunctionCall create(String name, AbstractGeneralExpression... args) throws ExpressionConfigException {
        Function function;
        try {
            function = Function.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new ExpressionConfigException("unknown function '" + name + "'");
        }
        String what = "function '" + name + "'";
        if (args.length < function.minArgs || args.length > function.maxArgs) {
            throw new ExpressionConfigException(what + " takes " + function.minArgs
                    + (function.maxArgs > function.minArgs ? " to " + function.maxArgs : "") + " arguments");
        }
        DataTypeEnum type;
        switch (function) {
            case NVL:
                type = commonType(args[0].getDataType(), args[1].getDataType(), what);
                break;
            case IIF:
                requireType(args[0], what, DataTypeEnum.BOOLEAN);
                type = commonType(args[1].getDataType(), args[2].getDataType(), what);
                break;
            default:
                requireType(args[0], what, DataTypeEnum.STRING);
                for (int i = 1; i < args.length; i++) {
                    if (function == Function.INDEXOF) {
                        requireType(args[i], what, DataTypeEnum.STRING);
                    } else {
                        requireType(args[i], what, DataTypeEnum.INTEGER, DataTypeEnum.LONG);
                    }
                }
                type = function == Function.LENGTH || function == Function.INDEXOF ? DataTypeEnum.INTEGER : DataTypeEnum.STRING;
        }
        return new FunctionCall(function, type, args);
    }

    @Override
    public Object evaluate(Object[] inputs) {
        if (function == Function.IIF) {
            Object condition = evaluateOperand(0, inputs);
            return coerce(evaluateOperand(Boolean.TRUE.equals(condition) ? 1 : 2, inputs), getDataType());
        }
        if (function == Function.NVL) {
            Object value = evaluateOperand(0, inputs);
            return coerce(value != null ? value : evaluateOperand(1, inputs), getDataType());
        }
        Object[] values = new Object[getOperands().size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = evaluateOperand(i, inputs);
            if (values[i] == null) {
                return null;
            }
        }
        String s = (String) values[0];
        switch (function) {
            case UPPER:
                return s.toUpperCase();
            case LOWER:
                return s.toLowerCase();
            case TRIM:
                return s.trim();
            case LENGTH:
                return s.length();
            case LEFT:
                return s.substring(0, clamp(intArg(values, 1), s));
            case RIGHT:
                return s.substring(s.length() - clamp(intArg(values, 1), s));
            case SUBSTR: {
                int begin = clamp(intArg(values, 1), s);
                int end = values.length > 2 ? clamp(begin + Math.max(0, intArg(values, 2)), s) : s.length();
                return s.substring(begin, end);
            }
            case INDEXOF: {
                int i = s.indexOf((String) values[1]);
                return i < 0 ? null : i;
            }
            default:
                throw new IllegalStateException("unknown function " + function);
        }
    }

    private static int intArg(Object[] values, int index) {
        return ((Number) values[index]).intValue();
    }

    private static int clamp(int position, String s) {
        return Math.max(0, Math.min(position, s.length()));
    }

    @Override
    public String toString() {
        return function.name().toLowerCase(Locale.ROOT) + "("
                + getOperands().stream().map(String::valueOf).collect(Collectors.joining(", ")) + ")";
    }
}
