package com.garnolor.rdm.sql.parser;

import com.garnolor.rdm.sql.parser.compile.CompilerMessageHelper;

import java.util.Arrays;
import java.util.List;

import org.antlr.runtime.tree.Tree;

/**
 * A node made from one parse tree node, whose token gives the position of its errors.
 */
public abstract class RdmDefaultNode extends RdmAbstractSqlNode {

    protected final Tree tree;

    protected RdmDefaultNode(Tree tree) {
        this.tree = tree;
    }

    protected void reportError(IRdmParseErrorReporter reporter, String message) {
        reporter.reportError(CompilerMessageHelper.createParseError(message, tree));
    }

    /**
     * Every type: the type of null and of a parameter given without one.
     */
    protected static List<RdmExprType> anyType() {
        return Arrays.asList(RdmExprType.values());
    }
}
