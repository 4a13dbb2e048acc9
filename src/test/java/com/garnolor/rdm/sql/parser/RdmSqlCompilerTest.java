/*
 * Compiles filter expressions over a fixed input of three columns and one integer parameter, then
 * checks the native SQL text, the bound values and the compiler messages. Every test goes through
 * compile, so the tests differ only in the target database and in the expression.
 */
package com.garnolor.rdm.sql.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.rdm.sql.parser.compile.CompilerMessage;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class RdmSqlCompilerTest {

    /**
     * Each column maps to a native column of the same name, which is why mixed-case input such as
     * Name comes out as name. The parameter value 7 is what a ? in the expression binds to.
     */
    private static RdmSqlCompiler.Result compile(RdmExprDatabaseType db, String expression) {
        RdmSqlInput input = new RdmSqlInput(expression, false);
        input.addColumn("name", "name", RdmExprType.STRING);
        input.addColumn("code", "code", RdmExprType.INTEGER);
        input.addColumn("note", "note", RdmExprType.STRING);
        input.addParameter(RdmExprType.INTEGER, 7);
        return new RdmSqlCompiler(new RdmBENodeFactory(db)).compile(input, IRdmParserValueParser.SIMPLE_EXPR_PARSER);
    }

    @Test
    void compilesToPostgresWithPlaceholders() {
        RdmSqlCompiler.Result r = compile(RdmExprDatabaseType.POSTGRES,
                "upper(Name) = 'O''Neil' and code IN (1, ?) And code between 10 and 20 and note is null");

        assertFalse(r.isError(), () -> r.getMessages().toString());
        // Every literal becomes a ? placeholder and the keywords are upper-cased. The doubled
        // quote in 'O''Neil' is unescaped into the bound value rather than kept in the SQL.
        assertEquals("upper(name) = ? AND code IN (?, ?) AND code BETWEEN ? AND ? AND note IS NULL", r.getNativeSql());
        List<Object> values = r.getValues().stream().map(RdmParserValue::getValue).collect(Collectors.toList());
        // Values follow placeholder order: the string, then 1, then the parameter 7 for the ?,
        // then 10 and 20 from BETWEEN.
        assertEquals(Arrays.asList("O'Neil", 1, 7, 10, 20), values);
    }

    @Test
    void rendersFunctionsPerDatabase() {
        // Both expressions are written with length; only the rendering of the function differs per
        // database.
        assertEquals("LEN(name) > ?", compile(RdmExprDatabaseType.MSSQL2012, "length(name) > 3").getNativeSql());
        assertEquals("length(name) > ?", compile(RdmExprDatabaseType.POSTGRES, "length(name) > 3").getNativeSql());
    }

    @Test
    void reportsSyntaxErrorWithPosition() {
        RdmSqlCompiler.Result r = compile(RdmExprDatabaseType.POSTGRES, "name = = 'x'");

        assertTrue(r.isError());
        // A failed compile yields no SQL at all, not partial SQL.
        assertNull(r.getNativeSql());
        CompilerMessage[] messages = r.getCompilerMessages().getMessages();
        assertEquals(1, messages.length);
        assertEquals("Syntax error", messages[0].getKey());
        // In "name = = 'x'" the second = sits at offset 7, counted from zero. The second message
        // argument holds 8, one past that offset.
        assertEquals(7, messages[0].getStart());
        assertEquals("8", messages[0].getArgs()[1]);
    }
}
