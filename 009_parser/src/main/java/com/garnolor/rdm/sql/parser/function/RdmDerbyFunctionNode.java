/*
 * A Derby function node that looks names up in its own registry, copied from the backend one and
 * then overridden. now and today become the CURRENT_TIMESTAMP and CURRENT_DATE keywords, and
 * substring is written as substr. concat is written with the || operator, and intToString casts to
 * CHAR(30). getFunctions returns this map, so every lookup in the base class sees these entries.
 */
package com.garnolor.rdm.sql.parser.function;

import com.garnolor.rdm.sql.parser.IRdmParseErrorReporter;
import com.garnolor.rdm.sql.parser.IRdmParserValueParser;
import com.garnolor.rdm.sql.parser.IRdmSqlNode;
import com.garnolor.rdm.sql.parser.RdmDefaultColumnNode;
import com.garnolor.rdm.sql.parser.RdmDefaultLiteralNode;
import com.garnolor.rdm.sql.parser.RdmExprType;
import com.garnolor.rdm.sql.parser.RdmParserValue;
import com.garnolor.rdm.sql.parser.RdmSqlCompiler;
import com.garnolor.rdm.sql.parser.RdmSqlInput;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.antlr.runtime.tree.Tree;

class RdmDerbyFunctionNode extends RdmBEFunctionNode {
    /**
     * This class's own copy of the function registry, which its static block fills.
     */
    private static final Map<String, IFunctionDeclaration> functions = new HashMap<String, IFunctionDeclaration>(RdmBEFunctionNode.functions);

    static {
        // These use the same keys as the inherited entries, so they replace them in this copy
        // only.
        functions.put(IRdmFunctionNames.NOW, new FunctionAsVariable(RdmExprType.DATETIME, "CURRENT_TIMESTAMP", IRdmFunctionNames.NOW));
        functions.put(IRdmFunctionNames.TODAY, new FunctionAsVariable(RdmExprType.DATE, "CURRENT_DATE", IRdmFunctionNames.TODAY));
        // Keeps the key substring while writing substr: substring(s, 1, 2) comes out as
        // "substr(s,1,2) ".
        functions.put(IRdmFunctionNames.SUBSTRING, new FunctionDeclaration(RdmExprType.STRING, "substr", RdmExprType.STRING, RdmExprType.INTEGER, RdmExprType.INTEGER));
        // Concat is emitted with the || operator. toString reads literal text from the literal
        // nodes themselves.
        functions.put(IRdmFunctionNames.CONCAT, new FunctionDeclaration(RdmExprType.STRING, "concat", RdmExprType.STRING, RdmExprType.STRING) {

            String val1;

            String val2;

            @Override
            public void analyze(IRdmParseErrorReporter reporter, RdmSqlInput input, List<RdmParserValue> values, IRdmSqlNode parent, IRdmParserValueParser parser,
                    List<IRdmSqlNode> children) {

                // A wrong count returns before any child is analyzed.
                if (children.size() != 2) {
                    reporter.reportError(new RdmSqlCompiler.RdmParserError("Invalid number of parameters for function concat.", 0, 0));
                    return;
                }
                IRdmSqlNode ch1 = children.get(0);
                IRdmSqlNode ch2 = children.get(1);
                // Only two column nodes are refused; a literal on either side lets the call
                // through.
                if (!(ch1 instanceof RdmDefaultLiteralNode) && !(ch2 instanceof RdmDefaultLiteralNode) && (ch1 instanceof RdmDefaultColumnNode)
                        && (ch2 instanceof RdmDefaultColumnNode)) {
                    reporter.reportError(new RdmSqlCompiler.RdmParserError("Concat function is not supported on Derby DB!", 0, 0));
                    return;
                }

                // Literal children are not analyzed; their text is kept instead. Other children
                // are analyzed as usual.
                if ((ch1 instanceof RdmDefaultLiteralNode)) {
                    val1 = getText((RdmDefaultLiteralNode) ch1);
                } else {
                    ch1.analyze(reporter, input, values, parent, parser);
                }

                if ((ch2 instanceof RdmDefaultLiteralNode)) {
                    val2 = getText((RdmDefaultLiteralNode) ch2);
                } else {
                    ch2.analyze(reporter, input, values, parent, parser);
                }
            }

            private String getText(RdmDefaultLiteralNode node) {
                return node.text;
            }

            @Override
            public void toString(StringBuilder b, List<IRdmSqlNode> children) {
                // The output is " (a || b) ": a literal child adds its text as stored in the node,
                // and any other child writes itself out.
                b.append(" (");
                appendMaybeLiteral(b, children.get(0), val1);
                b.append(" || ");
                appendMaybeLiteral(b, children.get(1), val2);
                b.append(") ");
            }

            private void appendMaybeLiteral(StringBuilder b, IRdmSqlNode node, String val) {
                if (node instanceof RdmDefaultLiteralNode) {
                    b.append(getText((RdmDefaultLiteralNode) node));
                } else {
                    node.toString(b);
                }
            }
        });
        // Replaces the generic varchar(255) cast with CHAR(30) for Derby and keeps the INTEGER
        // argument type.
        functions.put(IRdmFunctionNames.INT_TO_STRING, new RdmCastToVarcharFunction(RdmExprType.INTEGER) {

            @Override
            public void toString(StringBuilder b, List<IRdmSqlNode> children) {
                b.append("CAST(");
                children.iterator().next().toString(b);
                b.append(" AS CHAR(30))");
            }
        });
    }

    RdmDerbyFunctionNode(String name, Tree tree) {
        super(name, tree);
    }

    @Override
    protected Map<String, IFunctionDeclaration> getFunctions() {
        // Returning this map makes the inherited lookups use Derby's entries instead of the shared
        // ones.
        return functions;
    }
}
