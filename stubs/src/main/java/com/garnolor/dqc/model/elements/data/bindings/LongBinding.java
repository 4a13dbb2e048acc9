// Stand-in of the plan engine's LongBinding: access to a LONG column, whose values are held as
// BigInteger. The engine itself is not part of this project.
package com.garnolor.dqc.model.elements.data.bindings;

import java.math.BigInteger;

import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.IRecord;

/**
 * Binding of a LONG column.
 */
public class LongBinding extends Binding {

    public LongBinding(String columnName, int position, AccessMode accessMode) {
        super(columnName, position, accessMode);
    }

    /**
     * @return the value, or null; a value stored as another Number is converted
     */
    public BigInteger getLong(IRecord record) {
        Object value = get(record);
        if (value == null || value instanceof BigInteger) {
            return (BigInteger) value;
        }
        return BigInteger.valueOf(((Number) value).longValue());
    }

    /**
     * Stores the value as BigInteger (null for none).
     */
    public void setLong(IRecord record, Long value) {
        set(record, value == null ? null : BigInteger.valueOf(value));
    }
}
