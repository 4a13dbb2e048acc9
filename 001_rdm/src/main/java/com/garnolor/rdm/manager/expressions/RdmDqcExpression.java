/*
 * Evaluates one compiled boolean DQC expression against a row of column values plus a username.
 * validate creates an expression instance with the shared execution context. It asks the compiler
 * that produced the expression for the default and meta input records. It then evaluates them with
 * a fresh evaluation context that has no parent scope and no variables.
 */
package com.garnolor.rdm.manager.expressions;

import com.garnolor.dqc.expressions.model.data.IObject;
import com.garnolor.dqc.expressions.model.util.IExpressionEvaluationContext;
import com.garnolor.dqc.expressions.model.util.IExpressionExecutionContext;
import com.garnolor.dqc.expressions.model.util.IGeneralExpression;
import com.garnolor.dqc.expressions.model.util.IVariableData;
import com.garnolor.dqc.model.expressions.ADqcExpressionExecutionContext;
import com.garnolor.rdm.manager.data.IRdmNaturalColumnsValuesProvider;

public class RdmDqcExpression {
    private final IGeneralExpression compiledExpr;
    private final RdmDqcCompiler compiler;

    /**
     * One execution context per expression, reused by every validate call.
     */
    private IExpressionExecutionContext ctx = new ExecutionContext();

    public RdmDqcExpression(IGeneralExpression compiledExpr, RdmDqcCompiler compiler) {
        this.compiledExpr = compiledExpr;
        this.compiler = compiler;
    }

    private IObject[] createNewObject(IRdmNaturalColumnsValuesProvider col2Values, String username) {
        return compiler.createNewObject(col2Values, username);
    }

    public boolean validate(IRdmNaturalColumnsValuesProvider col2Values, String username) {
        IGeneralExpression.IGeneralExpressionInstance exprInst = compiledExpr.createInstance(ctx);
        Boolean evaluate = (Boolean) exprInst.evaluate(createNewObject(col2Values, username), new EvaluationContext());
        // A null result counts as failure, so validate returns true only for Boolean.TRUE.
        return evaluate != null && evaluate;
    }

    private static class EvaluationContext implements IExpressionEvaluationContext {
        @Override
        public IExpressionEvaluationContext getParentScope() {
            return null;
        }

        @Override
        public IVariableData getVariableData() {
            return IVariableData.EMPTY;
        }

        @Override
        public <T> T adapt(Class<T> cls) {
            // Returns this context when the requested class is one it can be assigned to,
            // otherwise null.
            if (cls.isAssignableFrom(getClass())) {
                return (T) this;
            }
            return null;
        }
    }

    private static class ExecutionContext extends ADqcExpressionExecutionContext {

        @Override
        public Object getAttribute(Class<?> objectClass, Object identification) {
            return null;
        }
    }
}
