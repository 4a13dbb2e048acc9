// Stand-in of the plan engine's IntBinding: access to an INTEGER column (values held as Integer).
// The engine itself is not part of this project.
package com.garnolor.dqc.model.elements.data.bindings;

import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.IRecord;

/**
 * Binding of an INTEGER column.
 */
public class IntBinding extends Binding {

    public IntBinding(String columnName, int position, AccessMode accessMode) {
        super(columnName, position, accessMode);
    }

    public void set(IRecord record, int value) {
        set(record, Integer.valueOf(value));
    }
}
