// Stand-in of the plan engine's BooleanBinding: access to a BOOLEAN column. The engine itself is
// not part of this project.
package com.garnolor.dqc.model.elements.data.bindings;

import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.IRecord;

/**
 * Binding of a BOOLEAN column.
 */
public class BooleanBinding extends Binding {

    public BooleanBinding(String columnName, int position, AccessMode accessMode) {
        super(columnName, position, accessMode);
    }

    /**
     * @return the value; null reads as false
     */
    public boolean getBoolean(IRecord record) {
        return Boolean.TRUE.equals(get(record));
    }
}
