// Replacement for the expression library's IObject: one input object (record) of an expression.
package com.garnolor.dqc.expressions.model.data;

/**
 * Input object of an expression; its attributes are read through its format's bindings.
 */
public interface IObject {

    IObject createCopy();

    IObjectFormat getRecordFormat();
}
