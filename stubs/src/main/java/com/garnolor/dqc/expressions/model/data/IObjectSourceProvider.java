// Replacement for the expression library's IObjectSourceProvider: the inputs an expression compiler
// resolves names against.
package com.garnolor.dqc.expressions.model.data;

/**
 * Inputs of expressions. The order of a source is the index of its object in the IObject[] given to
 * an evaluation.
 */
public interface IObjectSourceProvider {

    /**
     * @return the source of unqualified names
     */
    IObjectSource getDefaultSource();

    /**
     * @return the source of that name, or null
     */
    IObjectSource getSource(String name);

    /**
     * @return index of the named source's object in the evaluation input
     */
    int getSourceOrder(String name);

    IObjectSource[] getSources();
}
