// Replacement for the expression library's SimpleExpressionExecutionContext: the plain execution
// context for expressions that need no host attributes.
package com.garnolor.dqc.expressions.model;

import com.garnolor.dqc.expressions.model.util.IExpressionExecutionContext;

/**
 * Execution context without host attributes; one can be shared by many expression instances.
 */
public class SimpleExpressionExecutionContext implements IExpressionExecutionContext {
}
