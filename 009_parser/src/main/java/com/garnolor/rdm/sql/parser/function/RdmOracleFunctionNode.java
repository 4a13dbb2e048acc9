/*
 * Gives the Oracle node a function map copied from RdmBEFunctionNode, overriding now, today,
 * substring and intToString; other names keep the parent's declarations.
 */
package com.garnolor.rdm.sql.parser.function;

import com.garnolor.rdm.sql.parser.RdmExprType;

import java.util.HashMap;
import java.util.Map;

import org.antlr.runtime.tree.Tree;

class RdmOracleFunctionNode extends RdmBEFunctionNode {
	/**
	 * This class's own copy of the function registry, which its static block fills.
	 */
	private static final Map<String, IFunctionDeclaration> functions = new HashMap<String, IFunctionDeclaration>(RdmBEFunctionNode.functions);

	static {
		// now and today become FunctionAsVariable entries naming SYSDATE and CURRENT_DATE, each
		// with its generic name as the last argument.
		functions.put("now",  new FunctionAsVariable(RdmExprType.DATETIME, "SYSDATE", "now"));
		functions.put("today", new FunctionAsVariable(RdmExprType.DATE, "CURRENT_DATE", "today"));
		// substring is renamed to substr, keeping the STRING, INTEGER, INTEGER arguments and the
		// STRING result.
		functions.put("substring", new FunctionDeclaration(RdmExprType.STRING, "substr", RdmExprType.STRING, RdmExprType.INTEGER, RdmExprType.INTEGER));
		functions.put("intToString", new RdmCastToVarcharFunction(RdmExprType.INTEGER));
	}
	
	RdmOracleFunctionNode(final String name, final Tree tree) {
		super(name, tree);
	}

	@Override
	protected Map<String, IFunctionDeclaration> getFunctions() {
		return functions;
	}
}
