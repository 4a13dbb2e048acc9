/*
 * Turns parser failures into RdmSqlCompiler.RdmParserError objects that carry a message, a
 * character offset and a length. Both entry points take the position from an ANTLR CommonToken:
 * either the exception's offending token, or the token behind a CommonTree node. When no such
 * token is available, both fall back to offset 0 and length 0.
 */
package com.garnolor.rdm.sql.parser.compile;

import com.garnolor.rdm.sql.parser.RdmSqlCompiler;

import org.antlr.runtime.CharStream;
import org.antlr.runtime.CommonToken;
import org.antlr.runtime.MismatchedTokenException;
import org.antlr.runtime.MissingTokenException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;
import org.antlr.runtime.UnwantedTokenException;
import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.Tree;

public class CompilerMessageHelper {

    public static RdmSqlCompiler.RdmParserError createParseError(RecognitionException e, String[] tokenNames) {
        // A CharStream input means the failure happened while lexing, so token names don't apply
        // and characters are shown as they are.
        if (e.input instanceof CharStream) {
            tokenNames = null;
        }

        tokenName(e.token, e.getUnexpectedType(), tokenNames);
        // Every branch, including the fallback, ends in createMessage(e), so the text is always
        // "Syntax error" and only e.token decides the position.
        if (e instanceof MissingTokenException) {
            MissingTokenException se = (MissingTokenException) e;
            return createMessage(e);
        } else if (e instanceof UnwantedTokenException) {
            UnwantedTokenException se = (UnwantedTokenException) e;
            return createMessage(e);
        } else if (e instanceof MismatchedTokenException) {
            MismatchedTokenException se = (MismatchedTokenException) e;
            return createMessage(e);
        } else if (e instanceof NoViableAltException) {
            NoViableAltException se = (NoViableAltException) e;
            return createMessage(e);
        }
        return createMessage(e);
    }

    /**
     * The order of the cases matters. End of input comes first. Then a null name table shows the
     * raw code as a quoted character, then the token's own text is used, then the name table
     * entry, and a code outside the table's range prints as [n].
     */
    private static String tokenName(Token token, int tok, String[] names) {
        if (tok == CharStream.EOF) {
            return "<END>";
        } else if (names == null) {
            return "'" + ((char) tok) + "'";
        } else if (token != null) {
            return "'" + token.getText() + "'";
        } else if (tok >= 0 && tok < names.length) {
            return names[tok];
        } else {
            return "[" + tok + "]";
        }
    }

    private static RdmSqlCompiler.RdmParserError createMessage(RecognitionException e) {
        if (e.token instanceof CommonToken) {
            CommonToken ct = (CommonToken) e.token;

            // The stop index is inclusive, hence the +1: a token spanning 10 to 14 gives offset 10
            // and length 5.
            return new RdmSqlCompiler.RdmParserError("Syntax error", ct.getStartIndex(), ct.getStopIndex() + 1 - ct.getStartIndex());
        } else {
            return new RdmSqlCompiler.RdmParserError("Syntax error", 0, 0);
        }
    }

    /**
     * Places an error with a message given by the caller at the token of a tree node, as the
     * function signature and unknown-name errors do.
     */
    public static RdmSqlCompiler.RdmParserError createParseError(String error, Tree tree) {
        if (tree instanceof CommonTree) {
            final Token token = ((CommonTree) tree).getToken();
            if (token instanceof CommonToken) {
                CommonToken ct = ((CommonToken) token);
                return new RdmSqlCompiler.RdmParserError(error, ct.getStartIndex(), ct.getStopIndex() + 1 - ct.getStartIndex());
            }
        }
        return new RdmSqlCompiler.RdmParserError(error, 0, 0);
    }
}
