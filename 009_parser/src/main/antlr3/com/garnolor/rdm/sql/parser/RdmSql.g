/*
 * RDM SQL expressions: WHERE-style conditions over named columns, compiled into native SQL by
 * RdmSqlCompiler. The lexer reads a CaseInsensitiveLetterCharStream, so keywords are written in
 * lower case here and match in any case, and '\u0001' stands for every non-ASCII letter.
 *
 *   condition : or / and / not of predicates
 *   predicate : value ( = <> != < <= > >= value | is [not] null | [not] in (values)
 *                     | [not] between value and value | [not] like value )?
 *   value     : 'string' | number | null | ? | column | function(values) | (condition)
 */
grammar RdmSql;

options {
    output = AST;
    ASTLabelType = CommonTree;
}

tokens {
    FUNCTION;
    PARAM;
    PAREN;
    IS_NULL;
    IS_NOT_NULL;
    NOT_IN;
    NOT_BETWEEN;
    NOT_LIKE;
}

@header {
package com.garnolor.rdm.sql.parser;

import com.garnolor.rdm.sql.parser.compile.CompilerMessageHelper;
}

@lexer::header {
package com.garnolor.rdm.sql.parser;

import com.garnolor.rdm.sql.parser.compile.CompilerMessageHelper;
}

@members {
    private java.util.List<RdmSqlCompiler.RdmParserError> errors = new java.util.ArrayList<RdmSqlCompiler.RdmParserError>();

    /** Each '?' becomes a PARAM node whose text is its 0-based number in the expression. */
    private int parameterCount = 0;

    public void setErrors(java.util.List<RdmSqlCompiler.RdmParserError> errors) {
        this.errors = errors;
    }

    @Override
    public void displayRecognitionError(String[] tokenNames, RecognitionException e) {
        errors.add(CompilerMessageHelper.createParseError(e, tokenNames));
    }
}

@lexer::members {
    private java.util.List<RdmSqlCompiler.RdmParserError> errors = new java.util.ArrayList<RdmSqlCompiler.RdmParserError>();

    public void setErrors(java.util.List<RdmSqlCompiler.RdmParserError> errors) {
        this.errors = errors;
    }

    @Override
    public void displayRecognitionError(String[] tokenNames, RecognitionException e) {
        // A lexer error has no token; it points at the character where it happened.
        if (e.token == null) {
            e.token = new CommonToken(input, Token.INVALID_TOKEN_TYPE, Token.DEFAULT_CHANNEL, e.index, e.index);
        }
        errors.add(CompilerMessageHelper.createParseError(e, tokenNames));
    }
}

parse
    : condition EOF!
    ;

condition
    : andCondition (OR^ andCondition)*
    ;

andCondition
    : notCondition (AND^ notCondition)*
    ;

notCondition
    : NOT^ notCondition
    | predicate
    ;

predicate
    : (value -> value)
      ( op=(EQ | NE | NE2 | LT | LE | GT | GE) v=value -> ^($op $predicate $v)
      | IS n=NOT NULL -> ^(IS_NOT_NULL[$n] $predicate)
      | i=IS NULL -> ^(IS_NULL[$i] $predicate)
      | n=NOT IN LPAREN valueList RPAREN -> ^(NOT_IN[$n] $predicate valueList)
      | IN LPAREN valueList RPAREN -> ^(IN $predicate valueList)
      | n=NOT BETWEEN a=value AND b=value -> ^(NOT_BETWEEN[$n] $predicate $a $b)
      | BETWEEN a=value AND b=value -> ^(BETWEEN $predicate $a $b)
      | n=NOT LIKE v=value -> ^(NOT_LIKE[$n] $predicate $v)
      | LIKE v=value -> ^(LIKE $predicate $v)
      )?
    ;

valueList
    : value (COMMA! value)*
    ;

value
    : STRING
    | NUMBER
    | NULL
    | q=QUESTION -> PARAM[$q, String.valueOf(parameterCount++)]
    | ID LPAREN (valueList)? RPAREN -> ^(FUNCTION[$ID] ID valueList?)
    | ID
    | p=LPAREN condition RPAREN -> ^(PAREN[$p] condition)
    ;

// Keywords come before ID, so a keyword is never read as a column name.
AND     : 'and';
OR      : 'or';
NOT     : 'not';
IS      : 'is';
NULL    : 'null';
IN      : 'in';
BETWEEN : 'between';
LIKE    : 'like';

EQ       : '=';
NE       : '<>';
NE2      : '!=';
LE       : '<=';
LT       : '<';
GE       : '>=';
GT       : '>';
LPAREN   : '(';
RPAREN   : ')';
COMMA    : ',';
QUESTION : '?';

/** A quote inside a string is written twice: 'it''s'. */
STRING
    : '\'' (~'\'' | '\'\'')* '\''
    ;

NUMBER
    : '-'? DIGIT+ ('.' DIGIT+)?
    ;

ID
    : ('a'..'z' | '_' | '\u0001') ('a'..'z' | '_' | '\u0001' | DIGIT)*
    ;

WS
    : (' ' | '\t' | '\r' | '\n')+ { $channel = HIDDEN; }
    ;

fragment DIGIT
    : '0'..'9'
    ;
