package com.garnolor.rdm.sql.parser.function;

import com.garnolor.rdm.sql.parser.RdmExprType;

import org.antlr.runtime.tree.Tree;

class RdmMsSql2012FunctionNode extends RdmBEFunctionNode {
	static {
		// These are the same entries as RdmMsSql2005FunctionNode: now maps to GETDATE and length
		// maps to LEN.
		functions.put("now", new FunctionDeclaration(RdmExprType.DATETIME, "GETDATE"));
		functions.put("today", new MssqlTodayFunction());
		functions.put("length", new FunctionDeclaration(RdmExprType.INTEGER, "LEN", RdmExprType.STRING));
		functions.put("intToString", new RdmCastToVarcharFunction(RdmExprType.INTEGER));
	}
	
	RdmMsSql2012FunctionNode(final String name, final Tree tree) {
		super(name, tree);
	}
}
