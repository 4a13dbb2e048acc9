/*
 * Gives the SQL Server 2005 node a function map copied from RdmBEFunctionNode, replacing or adding
 * now, today, length and intToString; names not put here keep the parent's declaration.
 */
package com.garnolor.rdm.sql.parser.function;

import com.garnolor.rdm.sql.parser.RdmExprType;

import java.util.HashMap;
import java.util.Map;

import org.antlr.runtime.tree.Tree;

class RdmMsSql2005FunctionNode extends RdmBEFunctionNode {
	/**
	 * This class's own copy of the function registry, which its static block fills.
	 */
	private static final Map<String, IFunctionDeclaration> functions = new HashMap<String, IFunctionDeclaration>(RdmBEFunctionNode.functions);

	static {
		functions.put("now", new FunctionDeclaration(RdmExprType.DATETIME, "GETDATE"));
		// today uses its own MssqlTodayFunction declaration rather than a plain name mapping.
		functions.put("today", new MssqlTodayFunction());
		// length takes one STRING, returns INTEGER and maps to LEN.
		functions.put("length", new FunctionDeclaration(RdmExprType.INTEGER, "LEN", RdmExprType.STRING));
		functions.put("intToString", new RdmCastToVarcharFunction(RdmExprType.INTEGER));
	}
	
	RdmMsSql2005FunctionNode(final String name, final Tree tree) {
		super(name, tree);
	}

	@Override
	protected Map<String, IFunctionDeclaration> getFunctions() {
		return functions;
	}
}
