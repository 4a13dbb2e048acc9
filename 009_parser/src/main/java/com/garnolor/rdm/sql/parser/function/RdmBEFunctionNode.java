package com.garnolor.rdm.sql.parser.function;

import com.garnolor.rdm.sql.parser.RdmExprType;

import java.util.HashMap;
import java.util.Map;

import org.antlr.runtime.tree.Tree;

/**
 * Abstract sql node for specific functions for different databases.
 */
@SuppressWarnings("serial")
public abstract class RdmBEFunctionNode extends RdmAbstractFunctionNode {
	/**
	 * This class's own copy of the function registry, which its static block fills.
	 */
	protected static final Map<String, IFunctionDeclaration> functions = new HashMap<String, IFunctionDeclaration>(RdmAbstractFunctionNode.functions);

	static{
		// Registers the generic substring(STRING, INTEGER, INTEGER) when this class is
		// initialised. Backend subclasses may replace it with their own entry.
		functions.put(IRdmFunctionNames.SUBSTRING,new FunctionDeclaration(RdmExprType.STRING, IRdmFunctionNames.SUBSTRING,RdmExprType.STRING, RdmExprType.INTEGER,RdmExprType.INTEGER));
	}

	public RdmBEFunctionNode(String name, Tree tree) {
		super(name,tree);
	}

}
