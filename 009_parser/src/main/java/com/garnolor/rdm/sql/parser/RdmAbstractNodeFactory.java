/*
 * Maps the token type of each parse tree node to a node object; functions are the one case left to
 * subclasses, after their name is normalized. Operators share one node class told apart by a Kind,
 * and all seven comparison tokens become COMPARISON nodes. An unlisted token type is treated as a
 * programming error and throws instead of being reported to the user.
 */
package com.garnolor.rdm.sql.parser;

import com.garnolor.rdm.sql.parser.function.IRdmFunctionNames;

import org.antlr.runtime.tree.Tree;

/**
 * Makes the node of each parse tree node for RdmSqlCompiler. The front end and the back end differ
 * only in their function nodes.
 */
public abstract class RdmAbstractNodeFactory {

    /**
     * Function names match in any case and are passed on as the function registry spells them.
     */
    private static final String[] FUNCTION_NAMES = { IRdmFunctionNames.NOW, IRdmFunctionNames.TODAY,
            IRdmFunctionNames.TO_DATE_DEPRECATED, IRdmFunctionNames.TO_DATE, IRdmFunctionNames.TO_DATETIME,
            IRdmFunctionNames.SUBSTRING, IRdmFunctionNames.INT_TO_STRING, IRdmFunctionNames.UPPER, IRdmFunctionNames.LOWER,
            IRdmFunctionNames.LENGTH, IRdmFunctionNames.CONCAT };

    /**
     * Builds only the node for tree itself; its children are not converted here.
     */
    public IRdmSqlNode createNode(Tree tree) {
        switch (tree.getType()) {
        case RdmSqlParser.FUNCTION:
            // The name is the text of the FUNCTION node's first child; 'upper' is passed to the
            // subclass in the registry's spelling of UPPER.
            return createFunctionNode(functionName(tree.getChild(0).getText()), tree);
        case RdmSqlParser.ID:
            return new RdmDefaultColumnNode(tree);
        case RdmSqlParser.STRING:
        case RdmSqlParser.NUMBER:
        // Strings, numbers and NULL share one literal node class.
        case RdmSqlParser.NULL:
            return new RdmDefaultLiteralNode(tree);
        case RdmSqlParser.PARAM:
            return new RdmDefaultParameterNode(tree);
        case RdmSqlParser.OR:
            return new RdmDefaultOperatorNode(tree, RdmDefaultOperatorNode.Kind.OR);
        case RdmSqlParser.AND:
            return new RdmDefaultOperatorNode(tree, RdmDefaultOperatorNode.Kind.AND);
        case RdmSqlParser.NOT:
            return new RdmDefaultOperatorNode(tree, RdmDefaultOperatorNode.Kind.NOT);
        case RdmSqlParser.EQ:
        case RdmSqlParser.NE:
        // NE and NE2 are separate tokens but both become comparisons, like the other five.
        case RdmSqlParser.NE2:
        case RdmSqlParser.LT:
        case RdmSqlParser.LE:
        case RdmSqlParser.GT:
        case RdmSqlParser.GE:
            return new RdmDefaultOperatorNode(tree, RdmDefaultOperatorNode.Kind.COMPARISON);
        case RdmSqlParser.IS_NULL:
            return new RdmDefaultOperatorNode(tree, RdmDefaultOperatorNode.Kind.IS_NULL);
        case RdmSqlParser.IS_NOT_NULL:
            return new RdmDefaultOperatorNode(tree, RdmDefaultOperatorNode.Kind.IS_NOT_NULL);
        case RdmSqlParser.IN:
            return new RdmDefaultOperatorNode(tree, RdmDefaultOperatorNode.Kind.IN);
        case RdmSqlParser.NOT_IN:
            return new RdmDefaultOperatorNode(tree, RdmDefaultOperatorNode.Kind.NOT_IN);
        case RdmSqlParser.BETWEEN:
            return new RdmDefaultOperatorNode(tree, RdmDefaultOperatorNode.Kind.BETWEEN);
        case RdmSqlParser.NOT_BETWEEN:
            return new RdmDefaultOperatorNode(tree, RdmDefaultOperatorNode.Kind.NOT_BETWEEN);
        case RdmSqlParser.LIKE:
            return new RdmDefaultOperatorNode(tree, RdmDefaultOperatorNode.Kind.LIKE);
        case RdmSqlParser.NOT_LIKE:
            return new RdmDefaultOperatorNode(tree, RdmDefaultOperatorNode.Kind.NOT_LIKE);
        case RdmSqlParser.PAREN:
            // Parentheses keep a node of their own instead of being dropped.
            return new RdmDefaultOperatorNode(tree, RdmDefaultOperatorNode.Kind.PAREN);
        default:
            // Thrown for any token type without a case here, for example one added to the grammar
            // later.
            throw new IllegalStateException("Unexpected parse tree node: " + tree);
        }
    }

    /**
     * Linear, case-insensitive search over the fixed list; the first match returns its registry
     * spelling.
     */
    private static String functionName(String name) {
        for (String n : FUNCTION_NAMES) {
            if (n.equalsIgnoreCase(name)) {
                return n;
            }
        }
        // Unknown names pass through unchanged, so createFunctionNode decides what to do with
        // them.
        return name;
    }

    /**
     * The node of the function name; tree is the FUNCTION node whose first child is the name.
     */
    protected abstract IRdmSqlNode createFunctionNode(String name, Tree tree);
}
