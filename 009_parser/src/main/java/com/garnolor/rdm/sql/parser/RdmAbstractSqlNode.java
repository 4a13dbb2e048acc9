package com.garnolor.rdm.sql.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of all nodes: keeps the children in the order of the parse tree.
 */
public abstract class RdmAbstractSqlNode implements IRdmSqlNode {

    protected List<IRdmSqlNode> children = new ArrayList<IRdmSqlNode>();

    @Override
    public void addChild(IRdmSqlNode child) {
        children.add(child);
    }

    /**
     * Checks of the node itself, run by analyze before its children are analyzed.
     */
    protected void analyzeInjected(IRdmParseErrorReporter reporter, RdmSqlInput input) {
    }

    @Override
    public void analyze(IRdmParseErrorReporter reporter, RdmSqlInput input, List<RdmParserValue> values, IRdmSqlNode parent,
            IRdmParserValueParser parser) {
        analyzeInjected(reporter, input);
        for (IRdmSqlNode child : children) {
            child.analyze(reporter, input, values, this, parser);
        }
    }
}
