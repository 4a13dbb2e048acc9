// Replacement for the expression library's IExpressionExecutionContext: the context an expression
// instance is created in (see IGeneralExpression.createInstance).
package com.garnolor.dqc.expressions.model.util;

/**
 * Context an expression instance is created in. The evaluator of this replacement needs nothing
 * from it; hosts extend it (e.g. ADqcExpressionExecutionContext) to carry their own attributes.
 */
public interface IExpressionExecutionContext {
}
