/*
 * Compiles boolean DQC expressions against the record layout of a set of RDM columns and builds
 * the input records those expressions evaluate. The constructor builds one RdmDqcDataSource from
 * the columns and then a compiler over that source. compileBooleanCondition wraps each accepted
 * expression in an RdmDqcExpression holding this compiler. That expression calls back into
 * createNewObject, so the compiled expression and its input records share one source layout.
 */
package com.garnolor.rdm.manager.expressions;

import com.garnolor.dqc.expressions.compile.GeneralExpressionCompiler;
import com.garnolor.dqc.expressions.compile.IGeneralExpressionCompiler;
import com.garnolor.dqc.expressions.model.data.IObject;
import com.garnolor.dqc.expressions.model.util.ExpressionConfigException;
import com.garnolor.dqc.expressions.model.util.IGeneralExpression;
import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.manager.data.IRdmColumn;
import com.garnolor.rdm.manager.data.IRdmNaturalColumnsValuesProvider;

public class RdmDqcCompiler {
    private IGeneralExpressionCompiler compiler;
    private RdmDqcDataSource dsp;

    private final IRdmServerMessages<RdmMessageTO> serverMessages;

    public RdmDqcCompiler(IRdmColumn[] dbColumns, IRdmServerMessages<RdmMessageTO> serverMessages) {
        this.dsp = new RdmDqcDataSource(dbColumns);
        this.serverMessages = serverMessages;
        this.compiler = GeneralExpressionCompiler.createCompiler(dsp);
    }

    /**
     * Returns two records: the column record first, then the meta record holding the username.
     * This matches the source order the data source declares.
     */
    public IObject[] createNewObject(IRdmNaturalColumnsValuesProvider col2Values, String username) {
        return dsp.createNewObject(col2Values, username);
    }

    /**
     * Compiles given boolean expression (string) for this specification.
     */
    public RdmDqcExpression compileBooleanCondition(String expression) throws RdmException {
        try {
            // A compiler configuration error is rethrown as RdmSqlException. A non-boolean result
            // type is rejected with the server message that names the expression and its actual
            // type.
            IGeneralExpression compiledExpr = compiler.compileWithException(expression);

            // check, if validation result is boolean
            if (!compiledExpr.getType().isBoolean()) {
                throw new RdmException(serverMessages.expressionMustReturnBoolean(expression, compiledExpr.getType().toString()));
            }

            return new RdmDqcExpression(compiledExpr, this);
        } catch (ExpressionConfigException e) {
            throw new RdmSqlException(e);
        }
    }
}
