// Replacement for the expression library's IGeneralExpressionCompiler: compiles expression text
// against the sources the compiler was created for (see GeneralExpressionCompiler).
package com.garnolor.dqc.expressions.compile;

import com.garnolor.dqc.expressions.model.util.ExpressionConfigException;
import com.garnolor.dqc.expressions.model.util.IGeneralExpression;

/**
 * Compiler of expressions over a fixed set of sources.
 */
public interface IGeneralExpressionCompiler {

    /**
     * @throws ExpressionConfigException on a syntax error, an unknown name or mismatched types
     */
    IGeneralExpression compileWithException(String expression) throws ExpressionConfigException;

    /**
     * Compiles without a checked exception.
     *
     * @param throwOnError true: an error throws IllegalArgumentException at once; false: the error
     *                     is kept in the result and thrown when its expression is asked for
     */
    GeneralCompileResult compile(String expression, boolean throwOnError);
}
