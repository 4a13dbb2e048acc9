package com.garnolor.rdm.sql.parser.function;

import com.garnolor.rdm.sql.parser.RdmExprType;

import org.antlr.runtime.tree.Tree;

/**
 * Abstract sql node for specific functions for different databases.
 */
@SuppressWarnings("serial")
public abstract class RdmBEFunctionNode extends RdmAbstractFunctionNode {

	static{
		// Registers the generic substring(STRING, INTEGER, INTEGER) when this class is
		// initialised. Backend subclasses may replace it with their own entry.
		functions.put(IRdmFunctionNames.SUBSTRING,new FunctionDeclaration(RdmExprType.STRING, IRdmFunctionNames.SUBSTRING,RdmExprType.STRING, RdmExprType.INTEGER,RdmExprType.INTEGER));
	}

	public RdmBEFunctionNode(String name, Tree tree) {
		super(name,tree);
	}

}
