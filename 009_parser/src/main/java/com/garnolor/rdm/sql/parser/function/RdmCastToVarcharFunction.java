/*
 * Declares intToString as a cast to varchar(255) of its single argument, with the argument type
 * given by the caller.
 */
package com.garnolor.rdm.sql.parser.function;

import com.garnolor.rdm.sql.parser.IRdmSqlNode;
import com.garnolor.rdm.sql.parser.RdmExprType;

import java.util.List;

public class RdmCastToVarcharFunction extends RdmAbstractFunctionNode.FunctionDeclaration {

	public RdmCastToVarcharFunction(RdmExprType typeToCast){
		super(RdmExprType.STRING, IRdmFunctionNames.INT_TO_STRING, typeToCast);
	}
	
	@Override
	public void toString(StringBuilder b, List<IRdmSqlNode> children) {
		b.append("CAST(");
		// Only the first child is written out, so at least one child is required.
		children.iterator().next().toString(b);
		b.append(" AS varchar(255))");
	}
}
