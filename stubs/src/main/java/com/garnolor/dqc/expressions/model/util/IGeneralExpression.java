// Replacement for the expression library's IGeneralExpression: a compiled expression (every node of
// the compiled tree is one), with its result type, its instances and a tree walk.
package com.garnolor.dqc.expressions.model.util;

import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.expressions.model.data.IObject;

/**
 * Compiled expression.
 */
public interface IGeneralExpression {

    /**
     * Evaluable instance of a compiled expression.
     */
    interface IGeneralExpressionInstance {

        /**
         * Evaluates the expression over the given objects: objects[i] is the object of the source
         * whose order (IObjectSourceProvider.getSourceOrder) is i.
         *
         * @return the value (Boolean, String, Integer, BigInteger, BigDecimal, Date) or null
         */
        Object evaluate(IObject[] objects, IExpressionEvaluationContext evaluationContext);
    }

    /**
     * @return type of the values the expression evaluates to
     */
    RuntimeDataType getType();

    IGeneralExpressionInstance createInstance(IExpressionExecutionContext context);

    /**
     * Walks this node and its operands, depth first.
     */
    void acceptVisitor(IExpressionTreeVisitor visitor);
}
