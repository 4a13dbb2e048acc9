// Stand-in of the plan engine's IExpression: an expression compiled over record sources (see
// ExpressionCompiler).
package com.garnolor.dqc.model.expressions.util;

import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.environment.IProcessContext;

/**
 * Expression compiled over record sources.
 */
public interface IExpression {

    /**
     * Evaluable instance of a record expression.
     */
    interface IExpressionInstance {

        /**
         * @param records records[i] is the record of the source whose order is i
         * @return the value, or null
         */
        Object evaluate(IRecord[] records);
    }

    IExpressionInstance createInstance(IProcessContext context);
}
