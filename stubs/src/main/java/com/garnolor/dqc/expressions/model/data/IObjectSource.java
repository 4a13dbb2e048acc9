// Replacement for the expression library's IObjectSource: a named input of an expression.
package com.garnolor.dqc.expressions.model.data;

/**
 * Named input of an expression. Expressions address its attributes as "name" (default source) or
 * "source.name".
 */
public interface IObjectSource {

    IObjectFormat getRecordFormat();

    /**
     * @return the name expressions use for this source; null for an unnamed (default) source
     */
    String getSourceIdentificationName();

    boolean isInput();
}
