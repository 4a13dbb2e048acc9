// Stand-in of the plan engine's Binding: access to one column of the records of a format
// (IRecordFormat.createBinding). The engine itself is not part of this project.
package com.garnolor.dqc.model.elements.data.bindings;

import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.IRecord;

/**
 * Reads and writes one column of a record, by the column's position in its format.
 */
public class Binding {

    private final String columnName;
    private final int position;
    private final AccessMode accessMode;

    /**
     * @param position position of the column in the format's getColumns()
     */
    public Binding(String columnName, int position, AccessMode accessMode) {
        this.columnName = columnName;
        this.position = position;
        this.accessMode = accessMode;
    }

    public String getColumnName() {
        return columnName;
    }

    public AccessMode getAccessMode() {
        return accessMode;
    }

    /**
     * @return the column's value in the record, or null
     */
    public Object get(IRecord record) {
        return record.internalGet(position);
    }

    /**
     * Stores the value as it is (null for none).
     */
    public void set(IRecord record, Object value) {
        record.internalSet(position, value);
    }
}
