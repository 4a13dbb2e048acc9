package com.garnolor.rdm.sql.parser;

import com.garnolor.rdm.sql.parser.compile.CaseInsensitiveLetterCharStream;
import com.garnolor.rdm.sql.parser.compile.CompileSeverity;
import com.garnolor.rdm.sql.parser.compile.CompilerMessage;
import com.garnolor.rdm.sql.parser.compile.CompilerMessageHelper;
import com.garnolor.rdm.sql.parser.compile.CompilerMessages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.Tree;

/**
 * Compiles an expression (see RdmSql.g) into native SQL with '?' placeholders and the ordered list
 * of their values. The node factory decides how functions are written.
 */
public class RdmSqlCompiler {

    private final RdmAbstractNodeFactory nodeFactory;

    public RdmSqlCompiler(RdmAbstractNodeFactory nodeFactory) {
        this.nodeFactory = nodeFactory;
    }

    /**
     * Parses, analyzes, checks the types and renders; each step runs only when the ones before it
     * found no error. The expression must be a condition.
     */
    public Result compile(RdmSqlInput input, IRdmParserValueParser parser) {
        final String expression = input.getExpression() != null ? input.getExpression() : "";
        final List<RdmParserError> errors = new ArrayList<RdmParserError>();
        final IRdmParseErrorReporter reporter = errors::add;

        RdmSqlLexer lexer = new RdmSqlLexer(new CaseInsensitiveLetterCharStream(expression));
        lexer.setErrors(errors);
        RdmSqlParser sqlParser = new RdmSqlParser(new CommonTokenStream(lexer));
        sqlParser.setErrors(errors);
        Tree tree = null;
        try {
            tree = (Tree) sqlParser.parse().getTree();
        } catch (RecognitionException e) {
            errors.add(CompilerMessageHelper.createParseError(e, sqlParser.getTokenNames()));
        }

        List<RdmParserValue> values = new ArrayList<RdmParserValue>();
        String nativeSql = null;
        if (errors.isEmpty()) {
            IRdmSqlNode root = createNode(tree);
            root.analyze(reporter, input, values, null, parser);
            if (errors.isEmpty()) {
                List<RdmExprType> types = root.getTypes(input, parser, reporter);
                if (!types.isEmpty() && !types.contains(RdmExprType.BOOLEAN)) {
                    reporter.reportError(CompilerMessageHelper.createParseError("The expression is not a condition", tree));
                }
            }
            if (errors.isEmpty()) {
                StringBuilder b = new StringBuilder();
                root.toString(b);
                nativeSql = b.toString().trim();
            }
        }
        if (!errors.isEmpty()) {
            values.clear();
        }
        return new Result(expression, errors, nativeSql, values);
    }

    private IRdmSqlNode createNode(Tree tree) {
        IRdmSqlNode node = nodeFactory.createNode(tree);
        for (int i = 0; i < tree.getChildCount(); i++) {
            node.addChild(createNode(tree.getChild(i)));
        }
        return node;
    }

    /**
     * The compiled SQL and its values, or the errors.
     */
    public static class Result {

        private final String expression;

        private final List<RdmParserError> messages;

        private final String nativeSql;

        private final List<RdmParserValue> values;

        Result(String expression, List<RdmParserError> messages, String nativeSql, List<RdmParserValue> values) {
            this.expression = expression;
            this.messages = messages;
            this.nativeSql = nativeSql;
            this.values = values;
        }

        public boolean isError() {
            return !messages.isEmpty();
        }

        public Collection<RdmParserError> getMessages() {
            return Collections.unmodifiableList(messages);
        }

        /**
         * The errors as compiler messages over the expression; end is the last character of the
         * error.
         */
        public CompilerMessages getCompilerMessages() {
            CompilerMessages compilerMessages = new CompilerMessages();
            for (RdmParserError e : messages) {
                compilerMessages.addMessage(new CompilerMessage(CompileSeverity.ERROR, e.getMessage(), expression, e.getOffset(),
                        e.getOffset() + Math.max(e.getLength(), 1) - 1));
            }
            return compilerMessages;
        }

        /**
         * Null when there are errors.
         */
        public String getNativeSql() {
            return nativeSql;
        }

        /**
         * One value per '?' of the SQL, in order; empty when there are errors.
         */
        public List<RdmParserValue> getValues() {
            return Collections.unmodifiableList(values);
        }
    }

    /**
     * An error at offset (0-based) spanning length characters of the expression; offset and length
     * 0 when it has no position.
     */
    public static class RdmParserError {

        private final String message;

        private final int offset;

        private final int length;

        public RdmParserError(String message, int offset, int length) {
            this.message = message;
            this.offset = offset;
            this.length = length;
        }

        public String getMessage() {
            return message;
        }

        public int getOffset() {
            return offset;
        }

        public int getLength() {
            return length;
        }

        @Override
        public String toString() {
            if (offset == 0 && length == 0) {
                return message;
            }
            return message + " at position " + (offset + 1);
        }
    }
}
