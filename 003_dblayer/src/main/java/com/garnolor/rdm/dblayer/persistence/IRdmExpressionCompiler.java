package com.garnolor.rdm.dblayer.persistence;

/**
 * Compiles a user expression over the columns of an entity into SQL (see IRdmStatements.compile).
 */
public interface IRdmExpressionCompiler {
	/**
	 * @param columnAliasProvider writes a column as its alias; null writes the column itself
	 */
	String compileExpression(String expression, IRdmStatements.IRdmColumnAliasProvider columnAliasProvider, boolean checkFunctionNames);
}
