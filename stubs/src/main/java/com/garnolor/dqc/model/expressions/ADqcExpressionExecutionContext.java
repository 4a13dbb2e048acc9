// Stand-in of the plan engine's ADqcExpressionExecutionContext: the execution context of an
// expression run by the engine, which hands the expression the host's attributes. The engine
// itself is not part of this project.
package com.garnolor.dqc.model.expressions;

import com.garnolor.dqc.expressions.model.util.IExpressionExecutionContext;

/**
 * Expression execution context that serves host attributes.
 */
public abstract class ADqcExpressionExecutionContext implements IExpressionExecutionContext {

    /**
     * @return the host's value under (objectClass, identification), or null
     */
    public abstract Object getAttribute(Class<?> objectClass, Object identification);
}
