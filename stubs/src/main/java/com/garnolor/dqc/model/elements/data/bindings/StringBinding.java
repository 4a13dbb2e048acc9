// Stand-in of the plan engine's StringBinding: access to a STRING column. The engine itself is not
// part of this project.
package com.garnolor.dqc.model.elements.data.bindings;

import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.IRecord;

/**
 * Binding of a STRING column.
 */
public class StringBinding extends Binding {

    public StringBinding(String columnName, int position, AccessMode accessMode) {
        super(columnName, position, accessMode);
    }

    /**
     * @return the value, or null
     */
    public String getString(IRecord record) {
        return (String) get(record);
    }
}
