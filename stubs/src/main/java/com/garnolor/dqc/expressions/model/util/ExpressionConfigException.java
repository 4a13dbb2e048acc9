// Replacement for the expression library's ExpressionConfigException: raised when an expression
// does not parse, names an unknown column, source or function, or mixes incompatible types.
package com.garnolor.dqc.expressions.model.util;

/**
 * Checked error of expression compilation (syntax, names, types).
 */
public class ExpressionConfigException extends Exception {

    private static final long serialVersionUID = 1L;

    public ExpressionConfigException(String message) {
        super(message);
    }

    public ExpressionConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
