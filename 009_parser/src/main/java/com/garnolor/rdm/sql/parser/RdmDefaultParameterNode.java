package com.garnolor.rdm.sql.parser;

import java.util.Collections;
import java.util.List;

import org.antlr.runtime.tree.Tree;

/**
 * A '?' of the expression. It stays a '?' and takes its value from RdmSqlInput.addParameter, in
 * the order of the '?'s; the parse tree numbers them in its text.
 */
public class RdmDefaultParameterNode extends RdmDefaultNode {

    private final int index;

    public RdmDefaultParameterNode(Tree tree) {
        super(tree);
        this.index = Integer.parseInt(tree.getText());
    }

    @Override
    public void analyze(IRdmParseErrorReporter reporter, RdmSqlInput input, List<RdmParserValue> values, IRdmSqlNode parent,
            IRdmParserValueParser parser) {
        RdmParserValue value = input.getParameter(index);
        if (value == null) {
            reportError(reporter, "No value for parameter " + (index + 1));
        } else {
            values.add(value);
        }
    }

    @Override
    public void toString(StringBuilder b) {
        b.append('?');
    }

    @Override
    public List<RdmExprType> getTypes(RdmSqlInput input, IRdmParserValueParser parser, IRdmParseErrorReporter reporter) {
        RdmParserValue value = input.getParameter(index);
        return value == null || value.getType() == null ? anyType() : Collections.singletonList(value.getType());
    }
}
