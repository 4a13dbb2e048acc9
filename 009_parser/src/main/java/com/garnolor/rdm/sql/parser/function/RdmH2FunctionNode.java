/*
 * Gives the H2 node its own function map, a copy of RdmBEFunctionNode's entries with now and today
 * replaced by FunctionAsVariable entries. Java initialises the superclass first, so the parent map
 * is filled before it is copied.
 */
package com.garnolor.rdm.sql.parser.function;

import com.garnolor.rdm.sql.parser.RdmExprType;

import java.util.HashMap;
import java.util.Map;

import org.antlr.runtime.tree.Tree;

class RdmH2FunctionNode extends RdmBEFunctionNode {
	/**
	 * This class's own copy of the function registry, which its static block fills.
	 */
	private static final Map<String, IFunctionDeclaration> functions = new HashMap<String, IFunctionDeclaration>(RdmBEFunctionNode.functions);

	static {
		functions.put("now", new FunctionAsVariable(RdmExprType.DATETIME, "CURRENT_TIMESTAMP", "now"));
		functions.put("today", new FunctionAsVariable(RdmExprType.DATE, "TODAY", "today"));
	}
	
	RdmH2FunctionNode(final String name, final Tree tree) {
		super(name, tree);
	}

	@Override
	protected Map<String, IFunctionDeclaration> getFunctions() {
		return functions;
	}
}
