package com.garnolor.rdm.sql.parser;

import java.util.List;

/**
 * A node of a compiled expression. The compiler builds the nodes from the parse tree, analyzes them
 * (columns, parameters and literals add their values), checks their types and renders them.
 */
public interface IRdmSqlNode {

    /**
     * Resolves names and appends the node's values, in the order of the placeholders that toString
     * renders.
     */
    void analyze(IRdmParseErrorReporter reporter, RdmSqlInput input, List<RdmParserValue> values, IRdmSqlNode parent,
            IRdmParserValueParser parser);

    /**
     * Appends the native SQL of the node.
     */
    void toString(StringBuilder b);

    /**
     * The possible types of the node; an empty list means unknown (already reported). Type errors
     * of the node and its children are reported here.
     */
    List<RdmExprType> getTypes(RdmSqlInput input, IRdmParserValueParser parser, IRdmParseErrorReporter reporter);

    void addChild(IRdmSqlNode child);
}
