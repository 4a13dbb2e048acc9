package com.garnolor.rdm.sql.parser;

import java.util.Collections;
import java.util.List;

import org.antlr.runtime.tree.Tree;

/**
 * A column named in the expression, resolved through RdmSqlInput when analyzed: written as its SQL,
 * or as a '?' whose value is the column object when the input treats columns as parameters.
 */
public class RdmDefaultColumnNode extends RdmDefaultNode {

    private RdmSqlInput.Column column;

    private boolean asParameter;

    public RdmDefaultColumnNode(Tree tree) {
        super(tree);
    }

    @Override
    public void analyze(IRdmParseErrorReporter reporter, RdmSqlInput input, List<RdmParserValue> values, IRdmSqlNode parent,
            IRdmParserValueParser parser) {
        column = input.getColumn(tree.getText());
        asParameter = input.isColumnsAsParameters();
        if (column == null) {
            reportError(reporter, "Unknown column: '" + tree.getText() + "'");
        } else if (asParameter) {
            values.add(new RdmParserValue(column.getType(), column.getColumn()));
        }
    }

    @Override
    public void toString(StringBuilder b) {
        b.append(asParameter ? "?" : column.getSql());
    }

    @Override
    public List<RdmExprType> getTypes(RdmSqlInput input, IRdmParserValueParser parser, IRdmParseErrorReporter reporter) {
        RdmSqlInput.Column c = input.getColumn(tree.getText());
        return c != null ? Collections.singletonList(c.getType()) : Collections.<RdmExprType>emptyList();
    }
}
