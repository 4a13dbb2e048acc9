/*
 * Builds the function table for RdmFEFunctionNode: a copy of RdmAbstractFunctionNode's map, with
 * now, today and substring overridden, plus a register hook for extra names. The map is static, so
 * every instance sees the same entries and every registration.
 */
package com.garnolor.rdm.sql.parser.function;

import com.garnolor.rdm.sql.parser.RdmExprType;

import java.util.HashMap;
import java.util.Map;

import org.antlr.runtime.tree.Tree;

public class RdmFEFunctionNode extends RdmAbstractFunctionNode {
	/**
	 * This class's own copy of the function registry, which its static block fills.
	 */
	private static final Map<String, IFunctionDeclaration> functions = new HashMap<String, IFunctionDeclaration>(RdmAbstractFunctionNode.functions);

	static {
		functions.put("now", new FunctionDeclaration(RdmExprType.DATETIME, "now"));
		functions.put("today", new FunctionDeclaration(RdmExprType.DATE, "today"));
		functions.put("substring",
				new RdmDefaultSubstringFunction(RdmExprType.STRING, "substring", RdmExprType.STRING, RdmExprType.INTEGER, RdmExprType.INTEGER));
	}
	
	public RdmFEFunctionNode(final String name, final Tree tree) {
		super(name, tree);
	}

	public RdmFEFunctionNode register(final String newFunctionName, final IFunctionDeclaration f) {
		// Keeps the first declaration for a name: if newFunctionName is already present, built-ins
		// included, f is dropped without notice; returning this allows chained calls.
		functions.computeIfAbsent(newFunctionName, (name) -> f);
		return this;
	}

	@Override
	protected Map<String, IFunctionDeclaration> getFunctions() {
		return functions;
	}
}
