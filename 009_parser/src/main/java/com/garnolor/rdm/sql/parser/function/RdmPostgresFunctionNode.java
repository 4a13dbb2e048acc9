/*
 * Gives the PostgreSQL node a function map copied from RdmBEFunctionNode, overriding now, today
 * and intToString.
 */
package com.garnolor.rdm.sql.parser.function;

import com.garnolor.rdm.sql.parser.RdmExprType;

import java.util.HashMap;
import java.util.Map;

import org.antlr.runtime.tree.Tree;

class RdmPostgresFunctionNode extends RdmBEFunctionNode {
	/**
	 * This class's own copy of the function registry, which its static block fills.
	 */
	private static final Map<String, IFunctionDeclaration> functions = new HashMap<String, IFunctionDeclaration>(RdmBEFunctionNode.functions);

	static {
		// Both time functions use FunctionAsVariable, mapping now to CURRENT_TIMESTAMP and today
		// to CURRENT_DATE.
		functions.put("now", new FunctionAsVariable(RdmExprType.DATETIME, "CURRENT_TIMESTAMP", "now"));
		functions.put("today", new FunctionAsVariable(RdmExprType.DATE, "CURRENT_DATE", "today"));
		// substring is not overridden here, so it keeps whatever declaration RdmBEFunctionNode's
		// map held when it was copied.
		functions.put("intToString", new RdmCastToVarcharFunction(RdmExprType.INTEGER));
	}
	
	RdmPostgresFunctionNode(final String name, final Tree tree) {
		super(name, tree);
	}

	@Override
	protected Map<String, IFunctionDeclaration> getFunctions() {
		return functions;
	}
}
