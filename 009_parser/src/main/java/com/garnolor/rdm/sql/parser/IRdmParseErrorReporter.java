package com.garnolor.rdm.sql.parser;

/**
 * Receives the errors found while compiling an expression.
 */
public interface IRdmParseErrorReporter {

    void reportError(RdmSqlCompiler.RdmParserError error);
}
