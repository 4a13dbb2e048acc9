/*
 * Validates rows against configured boolean DQC expressions. createValidator checks each
 * configured column name against the natural columns and compiles each expression once, with a
 * compiler shared by all of them. The resulting row validator evaluates every expression against
 * the row's values. Each failure adds the expression's message either under its column or to the
 * global list, and the row is valid only if no expression fails. Batch validation hands each row
 * to the helper using this same per-row logic.
 */
package com.garnolor.rdm.manager.validations;

import com.garnolor.dqc.commons.util.MultiHashMap;
import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.RdmConfigurationModel;
import com.garnolor.rdm.manager.config.IRdmValidatorConfig;
import com.garnolor.rdm.manager.config.security.RdmTokenAuthConfig;
import com.garnolor.rdm.manager.data.IRdmNaturalColumnsValuesProvider;
import com.garnolor.rdm.manager.data.RdmColumn;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;
import com.garnolor.rdm.manager.data.validations.IRdmRowValidator;
import com.garnolor.rdm.manager.data.validations.RdmValidationColumnMessageBean;
import com.garnolor.rdm.manager.data.validations.RdmValidationColumnMessageType;
import com.garnolor.rdm.manager.expressions.DQCExpressionValuesAdapter;
import com.garnolor.rdm.manager.expressions.RdmDqcCompiler;
import com.garnolor.rdm.manager.expressions.RdmDqcExpression;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Validator that uses arbitrary boolean DQC expressions
 */
public class RdmDqcExpressionsValidator implements IRdmValidatorConfig {

    /**
     * Configuration of a single expression validation
     */
    public static class RdmDqcExpressionValidatorConfig {
        
        /**
         * Compiled as a boolean condition, which must evaluate to true for the row to pass.
         */
        private String dqcExpression;
        /**
         * When set, this text is used as given; otherwise a default message naming the expression
         * is used.
         */
        private String message;        
        /**
         * When null, failures become global messages; when set, it must match a natural column's
         * name.
         */
        private String columnName;

        public String getDqcExpression() { return dqcExpression; }
        public void setDqcExpression(String dqcExpression) { this.dqcExpression = dqcExpression; }               

        /** Custom message for the error */
        public String getMessage() { return message; }
        public void setMessage(String message) { this.message = message; }
        
        /** To which column the error messages shall be connected to */
        public String getColumnName() { return columnName; }
        public void setColumnName(String columnName) { this.columnName = columnName; }

    }    
    
    //----------------------------------------------------------------------------------------------------------------||
    // Instance of validation 
    
    private static class ExpressionValidatorInstance {
        
        private final RdmDqcExpression compiledExpr;
        private final RdmMessageTO message;
        private final String columnName;

        /**
         * Compiling here means a bad expression raises RdmException when the validator is created,
         * not while rows are checked.
         */
        ExpressionValidatorInstance(RdmDqcCompiler compiler, String expression, String message, String columnName, IRdmServerMessages<RdmMessageTO> serverMessages) throws RdmException {
            
            this.compiledExpr = compiler.compileBooleanCondition(expression);
            this.message = createMessage(message, expression, serverMessages);
            this.columnName = columnName;
        }
        
        private static RdmMessageTO createMessage(String message, String expression, IRdmServerMessages<RdmMessageTO> serverMessages) {
            if (message != null) {
                return serverMessages.raw(message);
            }
            return serverMessages.expressionRowDoesNotSatisfy(expression);
        }

        /**
         * Returns the expression's result and records the message only on failure. The transaction
         * argument is not used.
         */
        public boolean validate(IRdmNaturalColumnsValuesProvider col2Values, IRdmTransaction tran, MultiHashMap<String, RdmMessageTO> cols2Messages, List<RdmMessageTO> globalMessages) {
            boolean valid = compiledExpr.validate(new DQCExpressionValuesAdapter(col2Values), null);
            if (!valid) {
                if (columnName == null) {
                    globalMessages.add(message);
                } else {
                    cols2Messages.put(columnName, message);
                }
            }
            return valid;
        }
        
    }
        
    //----------------------------------------------------------------------------------------------------------------||
    // Validator Factory 

    @Override
    public IRdmRowValidator createValidator(RdmColumn[] naturalColumns,
            IRdmTableNaturalColumn primaryColumn, RdmConfigurationModel resourceProvider, RdmTokenAuthConfig tokenAuthConfig, IRdmServerMessages<RdmMessageTO> serverMessages) throws RdmException {
     
        // One compiler, built from the natural columns, serves all the configured expressions.
        final RdmDqcCompiler compiler = new RdmDqcCompiler(naturalColumns, serverMessages);
        return new TheInstance(createValidators(compiler, naturalColumns, serverMessages));               
    }
    
    /**
     * Follows the configured order. Each column is checked before its expression compiles, so an
     * unknown column is reported first. An empty configuration yields no instances, and every row
     * then passes.
     */
    private ExpressionValidatorInstance[] createValidators(RdmDqcCompiler compiler, RdmColumn[] columns, IRdmServerMessages<RdmMessageTO> serverMessages) throws RdmException {
        ExpressionValidatorInstance[] validators = new ExpressionValidatorInstance[validations.length];
        for (int i = 0; i < validators.length; i++) {
            checkColumn(validations[i].columnName, columns, serverMessages);
            validators[i] = new ExpressionValidatorInstance(compiler, validations[i].dqcExpression, validations[i].message, validations[i].columnName, serverMessages);
        }        
        return validators;
    }
    
    /**
     * Null is allowed and means a global message. Otherwise the name must equal a natural column
     * name exactly, by String.equals, or an RdmException with the unknown-column message is
     * thrown.
     */
    private void checkColumn(String columnName, RdmColumn[] naturalColumns, IRdmServerMessages<RdmMessageTO> serverMessages) throws RdmException {
        if (columnName == null) {
            return;
        }
        for (RdmColumn c : naturalColumns) {
            if (columnName.equals(c.getName())) {
                return;
            }
        }
        throw new RdmException(serverMessages.columnUnknown(columnName));
    }

    /**
     * Starts empty so that createValidator works when nothing is configured.
     */
    private RdmDqcExpressionValidatorConfig[] validations = new RdmDqcExpressionValidatorConfig[0];    

    //----------------------------------------------------------------------------------------------------------------||
    // The instance 
    
    private static class TheInstance implements IRdmRowValidator {
        
        private final ExpressionValidatorInstance[] validatorInstances;
        
        TheInstance(ExpressionValidatorInstance[] validatorInstances) {
            this.validatorInstances = validatorInstances;
        }
        
        /**
         * Evaluates every expression even after a failure, so all messages are gathered. For
         * example, with three expressions where only the second fails, the third still runs and
         * the result is invalid.
         */
        @Override
        public IRdmRowValidatorResult validate(IRdmNaturalColumnsValuesProvider col2Values, IRdmTransaction tran, RdmRowSelectionInfo.RdmViewMode mode) {
            final MultiHashMap<String, RdmMessageTO> cols2Messages = new MultiHashMap<>();
            final List<RdmMessageTO> globalMessages = new ArrayList<>();
            boolean valid = true;
            for (ExpressionValidatorInstance v : validatorInstances) {
                if (!v.validate(col2Values, tran, cols2Messages, globalMessages)) {
                    valid = false;
                }
            }
            // The anonymous result needs an effectively final copy of the flag.
            final boolean finalValid = valid;
            return new IRdmRowValidatorResult() {
                
                @Override
                public boolean isValid() {
                    return finalValid;
                }

                // Adds only the messages stored under the requested column, each tagged SERVER; a
                // column with no failures adds nothing.
                @Override
                public void getValidationMsg(List<RdmValidationColumnMessageBean> msgs, String colName) {
                    List<RdmMessageTO> colMsgs = cols2Messages.get(colName);
                    if (colMsgs != null) {
                        for (RdmMessageTO m : colMsgs) {
                            msgs.add(new RdmValidationColumnMessageBean(m, RdmValidationColumnMessageType.SERVER));
                        }
                    }
                }

                @Override
                public void getGlobalMsg(List<RdmMessageTO> msgs) {
                    msgs.addAll(globalMessages);
                }                
            };
        }
        
        /**
         * The session keeps the transaction and mode and passes them, with this instance, to
         * RdmValidateHelper for each batch.
         */
        @Override
        public IRdmValidatorBatchSession createBatchSession(final IRdmTransaction tran, final RdmRowSelectionInfo.RdmViewMode mode) {
            return new IRdmValidatorBatchSession() {
                
                @Override
                public Iterator<RdmRowData<IRdmRowValidatorResult>> validate(Collection<RdmRowData<IRdmNaturalColumnsValuesProvider>> values) {
                    return RdmValidateHelper.validate(values, tran, TheInstance.this, mode);
                }
            };
        }
    }

    //----------------------------------------------------------------------------------------------------------------||
    // Getters/Setters

    public RdmDqcExpressionValidatorConfig[] getValidations() { return validations; }
    /**
     * Replacing the array affects only validators created afterwards, because expressions are
     * compiled in createValidator.
     */
    public void setValidations(RdmDqcExpressionValidatorConfig[] expressions) { this.validations = expressions; }    

}
