// Stand-in of the plan engine's IDotSourceProvider: the record inputs an expression compiler
// (ExpressionCompiler) resolves names against.
package com.garnolor.dqc.model.elements.data;

/**
 * Record inputs of expressions. The order of a source is the index of its record in the IRecord[]
 * given to an evaluation.
 */
public interface IDotSourceProvider {

    IDotSource[] getSources();

    /**
     * @return index of the named source's record in the evaluation input
     */
    int getSourceOrder(String name);

    /**
     * @return the source of that name, or null
     */
    IDotSource getSource(String name);

    /**
     * @return the source of unqualified names
     */
    IDotSource getDefaultSource();
}
