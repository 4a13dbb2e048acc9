// Replacement for the expression library's IVariableData: the variables an evaluation scope
// offers. The expressions of this replacement read no variables, so only the empty set exists.
package com.garnolor.dqc.expressions.model.util;

/**
 * Variables of an evaluation scope.
 */
public interface IVariableData {

    /**
     * No variables.
     */
    IVariableData EMPTY = new IVariableData() {
        @Override
        public String toString() {
            return "IVariableData.EMPTY";
        }
    };
}
