package com.garnolor.rdm.sql.parser;

import java.util.List;

import org.antlr.runtime.tree.Tree;

/**
 * A string, number or null literal. The SQL gets a '?' and the values the literal's value, so a
 * value is never written into the SQL; null is written as NULL.
 */
public class RdmDefaultLiteralNode extends RdmDefaultNode {

    /**
     * The literal as written, a string with its quotes.
     */
    public final String text;

    public RdmDefaultLiteralNode(Tree tree) {
        super(tree);
        this.text = tree.getText();
    }

    private boolean isNull() {
        return "null".equalsIgnoreCase(text);
    }

    @Override
    public void analyze(IRdmParseErrorReporter reporter, RdmSqlInput input, List<RdmParserValue> values, IRdmSqlNode parent,
            IRdmParserValueParser parser) {
        RdmParserValue value = parser.parse(text);
        if (value != null) {
            values.add(value);
        }
    }

    @Override
    public void toString(StringBuilder b) {
        b.append(isNull() ? "NULL" : "?");
    }

    @Override
    public List<RdmExprType> getTypes(RdmSqlInput input, IRdmParserValueParser parser, IRdmParseErrorReporter reporter) {
        return parser.getTypes(text);
    }
}
