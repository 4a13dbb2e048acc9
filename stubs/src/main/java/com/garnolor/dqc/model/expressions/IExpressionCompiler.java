// Stand-in of the plan engine's IExpressionCompiler: compiles the expressions of a step property
// over the step's record sources. The engine itself is not part of this project.
package com.garnolor.dqc.model.expressions;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.expressions.model.util.ExpressionConfigException;
import com.garnolor.dqc.model.expressions.util.IExpression;

/**
 * Expression compiler over record sources.
 */
public interface IExpressionCompiler {

    /**
     * @param resultType type the expression must evaluate to, or null for any
     * @throws ExpressionConfigException when the expression is not valid over the sources
     */
    IExpression compile(String expression, DataTypeEnum resultType) throws ExpressionConfigException;
}
