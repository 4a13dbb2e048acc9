// Part of the replacement of the expression library's compiler: outcome of
// IGeneralExpressionCompiler.compile(String, boolean).
package com.garnolor.dqc.expressions.compile;

import com.garnolor.dqc.expressions.model.util.ExpressionConfigException;
import com.garnolor.dqc.expressions.model.util.IGeneralExpression;

/**
 * Compiled expression, or the error that stopped its compilation.
 */
public class GeneralCompileResult {

    private final IGeneralExpression expression;
    private final ExpressionConfigException error;

    GeneralCompileResult(IGeneralExpression expression, ExpressionConfigException error) {
        this.expression = expression;
        this.error = error;
    }

    /**
     * @throws IllegalArgumentException wrapping the compile error when compilation failed
     */
    public IGeneralExpression getExpression() {
        if (error != null) {
            throw new IllegalArgumentException(error.getMessage(), error);
        }
        return expression;
    }
}
