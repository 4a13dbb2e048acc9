// Stand-in of the plan engine's IDotSource: a named record input of an expression, addressed as
// "source.column".
package com.garnolor.dqc.model.elements.data;

/**
 * Record input of an expression.
 */
public interface IDotSource {

    IRecordFormat getRecordFormat();

    /**
     * @return the name expressions use for this source; null for an unnamed (default) source
     */
    String getSourceIdentificationName();

    boolean isInput();
}
