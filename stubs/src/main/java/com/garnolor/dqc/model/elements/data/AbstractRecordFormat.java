// Stand-in of the plan engine's AbstractRecordFormat: base of record formats; subclasses give the
// columns and the engine operations.
package com.garnolor.dqc.model.elements.data;

/**
 * Base of record formats.
 */
public abstract class AbstractRecordFormat implements IRecordFormat {

    protected AbstractRecordFormat() {
    }
}
