// Stand-in of the plan engine's DateTimeBinding: access to a DATETIME column (values held as
// java.util.Date). The engine itself is not part of this project.
package com.garnolor.dqc.model.elements.data.bindings;

import java.util.Date;

import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.IRecord;

/**
 * Binding of a DATETIME column.
 */
public class DateTimeBinding extends Binding {

    public DateTimeBinding(String columnName, int position, AccessMode accessMode) {
        super(columnName, position, accessMode);
    }

    /**
     * @return the value, or null
     */
    public Date getDateTime(IRecord record) {
        return (Date) get(record);
    }
}
