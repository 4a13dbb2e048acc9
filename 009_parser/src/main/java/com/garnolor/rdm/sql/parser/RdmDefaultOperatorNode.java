package com.garnolor.rdm.sql.parser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.antlr.runtime.tree.Tree;

/**
 * The operators of a condition: and, or, not, comparisons, is [not] null, [not] in, [not] between,
 * [not] like and parentheses. The operands are the children in the order written.
 */
public class RdmDefaultOperatorNode extends RdmDefaultNode {

    /**
     * The kinds of operator with their SQL; a comparison writes its own operator.
     */
    public enum Kind {
        OR("OR"),
        AND("AND"),
        NOT("NOT"),
        COMPARISON(null),
        IS_NULL("IS NULL"),
        IS_NOT_NULL("IS NOT NULL"),
        IN("IN"),
        NOT_IN("NOT IN"),
        BETWEEN("BETWEEN"),
        NOT_BETWEEN("NOT BETWEEN"),
        LIKE("LIKE"),
        NOT_LIKE("NOT LIKE"),
        PAREN(null);

        private final String sql;

        Kind(String sql) {
            this.sql = sql;
        }
    }

    private final Kind kind;

    public RdmDefaultOperatorNode(Tree tree, Kind kind) {
        super(tree);
        this.kind = kind;
    }

    private String getSql() {
        if (kind == Kind.COMPARISON) {
            return "!=".equals(tree.getText()) ? "<>" : tree.getText();
        }
        return kind.sql;
    }

    @Override
    public void toString(StringBuilder b) {
        switch (kind) {
        case NOT:
            b.append("NOT ");
            children.get(0).toString(b);
            break;
        case PAREN:
            b.append('(');
            children.get(0).toString(b);
            trimEnd(b);
            b.append(')');
            break;
        case IS_NULL:
        case IS_NOT_NULL:
            children.get(0).toString(b);
            word(b, getSql());
            break;
        case IN:
        case NOT_IN:
            children.get(0).toString(b);
            word(b, getSql());
            b.append('(');
            for (int i = 1; i < children.size(); i++) {
                if (i > 1) {
                    trimEnd(b);
                    b.append(", ");
                }
                children.get(i).toString(b);
            }
            trimEnd(b);
            b.append(')');
            break;
        case BETWEEN:
        case NOT_BETWEEN:
            children.get(0).toString(b);
            word(b, getSql());
            children.get(1).toString(b);
            word(b, "AND");
            children.get(2).toString(b);
            break;
        default:
            children.get(0).toString(b);
            word(b, getSql());
            children.get(1).toString(b);
            break;
        }
    }

    /**
     * Writes an operator with one space on each side; functions end their SQL with a space.
     */
    private static void word(StringBuilder b, String word) {
        trimEnd(b);
        b.append(' ').append(word).append(' ');
    }

    private static void trimEnd(StringBuilder b) {
        while (b.length() > 0 && b.charAt(b.length() - 1) == ' ') {
            b.setLength(b.length() - 1);
        }
    }

    @Override
    public List<RdmExprType> getTypes(RdmSqlInput input, IRdmParserValueParser parser, IRdmParseErrorReporter reporter) {
        List<List<RdmExprType>> operands = new ArrayList<List<RdmExprType>>();
        for (IRdmSqlNode child : children) {
            operands.add(child.getTypes(input, parser, reporter));
        }
        switch (kind) {
        case PAREN:
            return operands.get(0);
        case OR:
        case AND:
        case NOT:
            for (List<RdmExprType> types : operands) {
                if (!types.isEmpty() && !types.contains(RdmExprType.BOOLEAN)) {
                    reportError(reporter, getSql() + " needs conditions");
                    break;
                }
            }
            break;
        case LIKE:
        case NOT_LIKE:
            for (List<RdmExprType> types : operands) {
                if (!types.isEmpty() && !types.contains(RdmExprType.STRING)) {
                    reportError(reporter, getSql() + " needs strings");
                    break;
                }
            }
            break;
        case IS_NULL:
        case IS_NOT_NULL:
            break;
        default:
            // comparison, in and between: every operand must compare with the first
            for (int i = 1; i < operands.size(); i++) {
                if (!isComparable(operands.get(0), operands.get(i))) {
                    reportError(reporter, "Can't compare " + operands.get(0) + " with " + operands.get(i));
                    break;
                }
            }
            break;
        }
        return Collections.singletonList(RdmExprType.BOOLEAN);
    }

    /**
     * An unknown type (an empty list, already reported) compares with anything.
     */
    private static boolean isComparable(List<RdmExprType> a, List<RdmExprType> b) {
        if (a.isEmpty() || b.isEmpty()) {
            return true;
        }
        for (RdmExprType x : a) {
            for (RdmExprType y : b) {
                if (x.isComparableWith(y)) {
                    return true;
                }
            }
        }
        return false;
    }
}
