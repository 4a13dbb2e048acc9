// Replacement for the expression library's IExpressionEvaluationContext: the scope of one
// evaluation (parent scope, variables, adapters).
package com.garnolor.dqc.expressions.model.util;

/**
 * Scope of one evaluation.
 */
public interface IExpressionEvaluationContext {

    /**
     * Root scope with no parent and no variables; adapts only to its own types.
     */
    IExpressionEvaluationContext EMPTY = new IExpressionEvaluationContext() {
        @Override
        public IExpressionEvaluationContext getParentScope() {
            return null;
        }

        @Override
        public IVariableData getVariableData() {
            return IVariableData.EMPTY;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T adapt(Class<T> cls) {
            return cls.isInstance(this) ? (T) this : null;
        }
    };

    /**
     * @return enclosing scope, or null for a root scope
     */
    IExpressionEvaluationContext getParentScope();

    IVariableData getVariableData();

    /**
     * @return this scope seen as cls, or null when it cannot be
     */
    <T> T adapt(Class<T> cls);
}
