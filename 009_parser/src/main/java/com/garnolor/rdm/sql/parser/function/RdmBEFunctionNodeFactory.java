/*
 * Chooses the function node class for a backend database type, so each call is resolved against
 * that backend's function registry and written in its SQL dialect.
 */
package com.garnolor.rdm.sql.parser.function;

import com.garnolor.rdm.sql.parser.IRdmSqlNode;
import com.garnolor.rdm.sql.parser.RdmExprDatabaseType;

import org.antlr.runtime.tree.Tree;

/**
 * factory for function according to backend database type.
 */
public class RdmBEFunctionNodeFactory {

	public static IRdmSqlNode getFunctionNode(RdmExprDatabaseType databaseType, String name, Tree tree) {
		// Switching on a null type throws NullPointerException, and any type without a case here
		// throws IllegalStateException.
		switch (databaseType) {
		case DERBY:
			return new RdmDerbyFunctionNode(name,tree);
		case MSSQL2005:
			return new RdmMsSql2005FunctionNode(name,tree);
		case MSSQL2012:
			return new RdmMsSql2012FunctionNode(name,tree);
		case ORACLE:
			return new RdmOracleFunctionNode(name,tree);
		case POSTGRES:
			return new RdmPostgresFunctionNode(name,tree);
		case H2:
			return new RdmH2FunctionNode(name,tree);
		default:
			throw new IllegalStateException("Unknown database type: " + databaseType);
		}
	}
}
