package com.garnolor.rdm.sql.parser.function;

import com.garnolor.rdm.sql.parser.RdmExprType;

import org.antlr.runtime.tree.Tree;

class RdmH2FunctionNode extends RdmBEFunctionNode {
	static {
		// Maps now and today to H2's CURRENT_TIMESTAMP and TODAY through FunctionAsVariable.
		functions.put("now", new FunctionAsVariable(RdmExprType.DATETIME, "CURRENT_TIMESTAMP", "now"));
		functions.put("today", new FunctionAsVariable(RdmExprType.DATE, "TODAY", "today"));
	}
	
	RdmH2FunctionNode(final String name, final Tree tree) {
		super(name, tree);
	}
}
