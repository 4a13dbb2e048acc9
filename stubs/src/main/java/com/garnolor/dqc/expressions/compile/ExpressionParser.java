// Part of the replacement of the expression library's compiler: parses expression text into the
// typed node tree of com.garnolor.dqc.expressions.model.elements.
package com.garnolor.dqc.expressions.compile;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.expressions.model.elements.AbstractGeneralExpression;
import com.garnolor.dqc.expressions.model.elements.ColumnValue;
import com.garnolor.dqc.expressions.model.elements.ConstantValue;
import com.garnolor.dqc.expressions.model.elements.FunctionCall;
import com.garnolor.dqc.expressions.model.elements.OperatorExpression;
import com.garnolor.dqc.expressions.model.elements.OperatorExpression.Operator;
import com.garnolor.dqc.expressions.model.util.ExpressionConfigException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Parser of the expression language. Keywords (and, or, not, is, null, true, false) and function
 * names are case-insensitive; from loosest to tightest binding:
 * <pre>
 * expr    := and ( "or" and )*
 * and     := not ( "and" not )*
 * not     := "not" not | compare
 * compare := sum [ ( "=" | "==" | "!=" | "&lt;&gt;" | "&lt;" | "&lt;=" | "&gt;" | "&gt;=" ) sum
 *                | "is" [ "not" ] "null" ]
 * sum     := product ( ( "+" | "-" ) product )*
 * product := unary ( ( "*" | "/" | "%" ) unary )*
 * unary   := "-" unary | primary
 * primary := number | 'string' | "true" | "false" | "null" | "(" expr ")"
 *          | function "(" [ expr ( "," expr )* ] ")" | column | source "." column
 * </pre>
 * Strings are in single quotes, a quote inside doubled ('O''Neil'). Integer literals are INTEGER
 * (LONG when they do not fit), literals with a decimal point FLOAT.
 */
public final class ExpressionParser {

    /**
     * Resolves column references against the compiler's sources.
     */
    public interface IColumnResolver {
        /**
         * @param sourceName source the expression names, null for an unqualified column
         * @return the column node
         * @throws ExpressionConfigException when there is no such source or column
         */
        ColumnValue resolve(String sourceName, String columnName) throws ExpressionConfigException;
    }

    private enum Kind { NUMBER, STRING, IDENT, SYMBOL, END }

    private static final class Token {
        final Kind kind;
        final String text;
        final int position;

        Token(Kind kind, String text, int position) {
            this.kind = kind;
            this.text = text;
            this.position = position;
        }
    }

    private final String text;
    private final IColumnResolver resolver;
    private final List<Token> tokens;
    private int next;

    private ExpressionParser(String text, IColumnResolver resolver) throws ExpressionConfigException {
        this.text = text;
        this.resolver = resolver;
        this.tokens = tokenize(text);
    }

    /**
     * Parses and type-checks an expression.
     */
    public static AbstractGeneralExpression parse(String text, IColumnResolver resolver) throws ExpressionConfigException {
        if (text == null) {
            throw new ExpressionConfigException("no expression given");
        }
        ExpressionParser parser = new ExpressionParser(text, resolver);
        AbstractGeneralExpression result = parser.parseOr();
        if (parser.peek().kind != Kind.END) {
            throw parser.error("unexpected '" + parser.peek().text + "'");
        }
        return result;
    }

    private AbstractGeneralExpression parseOr() throws ExpressionConfigException {
        AbstractGeneralExpression left = parseAnd();
        while (acceptKeyword("or")) {
            left = OperatorExpression.create(Operator.OR, left, parseAnd());
        }
        return left;
    }

    private AbstractGeneralExpression parseAnd() throws ExpressionConfigException {
        AbstractGeneralExpression left = parseNot();
        while (acceptKeyword("and")) {
            left = OperatorExpression.create(Operator.AND, left, parseNot());
        }
        return left;
    }

    private AbstractGeneralExpression parseNot() throws ExpressionConfigException {
        if (acceptKeyword("not")) {
            return OperatorExpression.create(Operator.NOT, parseNot());
        }
        return parseCompare();
    }

    private AbstractGeneralExpression parseCompare() throws ExpressionConfigException {
        AbstractGeneralExpression left = parseSum();
        if (acceptKeyword("is")) {
            boolean not = acceptKeyword("not");
            if (!acceptKeyword("null")) {
                throw error("'null' expected after 'is" + (not ? " not" : "") + "'");
            }
            return OperatorExpression.create(not ? Operator.IS_NOT_NULL : Operator.IS_NULL, left);
        }
        Operator op = null;
        switch (peek().kind == Kind.SYMBOL ? peek().text : "") {
            case "=":
            case "==":
                op = Operator.EQ;
                break;
            case "!=":
            case "<>":
                op = Operator.NE;
                break;
            case "<":
                op = Operator.LT;
                break;
            case "<=":
                op = Operator.LE;
                break;
            case ">":
                op = Operator.GT;
                break;
            case ">=":
                op = Operator.GE;
                break;
            default:
                return left;
        }
        next++;
        return OperatorExpression.create(op, left, parseSum());
    }

    private AbstractGeneralExpression parseSum() throws ExpressionConfigException {
        AbstractGeneralExpression left = parseProduct();
        while (true) {
            if (acceptSymbol("+")) {
                left = OperatorExpression.create(Operator.ADD, left, parseProduct());
            } else if (acceptSymbol("-")) {
                left = OperatorExpression.create(Operator.SUB, left, parseProduct());
            } else {
                return left;
            }
        }
    }

    private AbstractGeneralExpression parseProduct() throws ExpressionConfigException {
        AbstractGeneralExpression left = parseUnary();
        while (true) {
            if (acceptSymbol("*")) {
                left = OperatorExpression.create(Operator.MUL, left, parseUnary());
            } else if (acceptSymbol("/")) {
                left = OperatorExpression.create(Operator.DIV, left, parseUnary());
            } else if (acceptSymbol("%")) {
                left = OperatorExpression.create(Operator.MOD, left, parseUnary());
            } else {
                return left;
            }
        }
    }

    private AbstractGeneralExpression parseUnary() throws ExpressionConfigException {
        if (acceptSymbol("-")) {
            return OperatorExpression.create(Operator.NEG, parseUnary());
        }
        return parsePrimary();
    }

    private AbstractGeneralExpression parsePrimary() throws ExpressionConfigException {
        Token t = peek();
        switch (t.kind) {
            case NUMBER:
                next++;
                return number(t.text);
            case STRING:
                next++;
                return new ConstantValue(t.text, DataTypeEnum.STRING);
            case IDENT:
                next++;
                return identifier(t);
            case SYMBOL:
                if (acceptSymbol("(")) {
                    AbstractGeneralExpression inner = parseOr();
                    expectSymbol(")");
                    return inner;
                }
                throw error("unexpected '" + t.text + "'");
            default:
                throw error("unexpected end of expression");
        }
    }

    private AbstractGeneralExpression identifier(Token t) throws ExpressionConfigException {
        String name = t.text;
        if (name.equalsIgnoreCase("true") || name.equalsIgnoreCase("false")) {
            return new ConstantValue(Boolean.valueOf(name.toLowerCase()), DataTypeEnum.BOOLEAN);
        }
        if (name.equalsIgnoreCase("null")) {
            return new ConstantValue(null, null);
        }
        if (acceptSymbol("(")) {
            List<AbstractGeneralExpression> args = new ArrayList<>();
            if (!acceptSymbol(")")) {
                do {
                    args.add(parseOr());
                } while (acceptSymbol(","));
                expectSymbol(")");
            }
            return FunctionCall.create(name, args.toArray(new AbstractGeneralExpression[0]));
        }
        if (acceptSymbol(".")) {
            Token column = peek();
            if (column.kind != Kind.IDENT) {
                throw error("column name expected after '" + name + ".'");
            }
            next++;
            return resolve(name, column);
        }
        return resolve(null, t);
    }

    private ColumnValue resolve(String sourceName, Token column) throws ExpressionConfigException {
        try {
            return resolver.resolve(sourceName, column.text);
        } catch (ExpressionConfigException e) {
            throw new ExpressionConfigException(e.getMessage() + " at position " + column.position + " of '" + text + "'", e);
        }
    }

    private static AbstractGeneralExpression number(String literal) {
        if (literal.indexOf('.') >= 0) {
            return new ConstantValue(new BigDecimal(literal), DataTypeEnum.FLOAT);
        }
        BigInteger value = new BigInteger(literal);
        if (value.bitLength() < 32) {
            return new ConstantValue(value.intValue(), DataTypeEnum.INTEGER);
        }
        return new ConstantValue(value, DataTypeEnum.LONG);
    }

    private Token peek() {
        return tokens.get(next);
    }

    private boolean acceptKeyword(String keyword) {
        if (peek().kind == Kind.IDENT && peek().text.equalsIgnoreCase(keyword)) {
            next++;
            return true;
        }
        return false;
    }

    private boolean acceptSymbol(String symbol) {
        if (peek().kind == Kind.SYMBOL && peek().text.equals(symbol)) {
            next++;
            return true;
        }
        return false;
    }

    private void expectSymbol(String symbol) throws ExpressionConfigException {
        if (!acceptSymbol(symbol)) {
            throw error("'" + symbol + "' expected");
        }
    }

    private ExpressionConfigException error(String message) {
        return new ExpressionConfigException(message + " at position " + peek().position + " of '" + text + "'");
    }

    private static List<Token> tokenize(String text) throws ExpressionConfigException {
        List<Token> tokens = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
            } else if (Character.isDigit(c)) {
                while (i < text.length() && Character.isDigit(text.charAt(i))) {
                    i++;
                }
                if (i + 1 < text.length() && text.charAt(i) == '.' && Character.isDigit(text.charAt(i + 1))) {
                    i++;
                    while (i < text.length() && Character.isDigit(text.charAt(i))) {
                        i++;
                    }
                }
                tokens.add(new Token(Kind.NUMBER, text.substring(start, i), start));
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (true) {
                    if (i >= text.length()) {
                        throw new ExpressionConfigException("unterminated string at position " + start + " of '" + text + "'");
                    }
                    char s = text.charAt(i++);
                    if (s == '\'') {
                        if (i < text.length() && text.charAt(i) == '\'') {
                            i++;
                        } else {
                            break;
                        }
                    }
                    sb.append(s);
                }
                tokens.add(new Token(Kind.STRING, sb.toString(), start));
            } else if (Character.isJavaIdentifierStart(c)) {
                while (i < text.length() && Character.isJavaIdentifierPart(text.charAt(i))) {
                    i++;
                }
                tokens.add(new Token(Kind.IDENT, text.substring(start, i), start));
            } else {
                String two = i + 1 < text.length() ? text.substring(i, i + 2) : "";
                if (two.equals("==") || two.equals("!=") || two.equals("<>") || two.equals("<=") || two.equals(">=")) {
                    i += 2;
                } else if ("=<>+-*/%(),.".indexOf(c) >= 0) {
                    i++;
                } else {
                    throw new ExpressionConfigException("unexpected character '" + c + "' at position " + start + " of '" + text + "'");
                }
                tokens.add(new Token(Kind.SYMBOL, text.substring(start, i), start));
            }
        }
        tokens.add(new Token(Kind.END, "", text.length()));
        return tokens;
    }
}
