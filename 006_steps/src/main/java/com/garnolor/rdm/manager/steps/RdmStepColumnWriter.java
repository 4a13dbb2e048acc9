package com.garnolor.rdm.manager.steps;

import com.garnolor.dqc.commons.serialize.IStringSerializer;
import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.bindings.Binding;

/**
 * Reads the mapped input column of a record as a serialized string.
 */
class RdmStepColumnWriter {
    private final RdmStepColumnMapping column;

    private Binding binding;

    private IStringSerializer serializer;

    /**
     * The binding and serializer are resolved once per mapping. The mapping's type must be set, or
     * construction fails.
     */
    RdmStepColumnWriter(IRecordFormat fmt, RdmStepColumnMapping column) {
        this.column = column;
        this.binding = fmt.createBinding(column.getInColumn(), AccessMode.READ);
        this.serializer = column.getType().getSerializer();
    }

    /**
     * Gets string value of mapped column in input record
     * @param r input record
     * @return serialized value, or null if the value is null
     */
    public String getValue(IRecord r) {
        Object value = this.binding.get(r);

        // Null stays null and is never serialized, so a missing value is kept distinct from an
        // empty string.
        if (value == null) {
            return null;
        }

        return this.serializer.serialize(value);
    }

    /**
     * Checks if the mapped column type is String.
     * @return true for the STRING type
     */
    public boolean isColumnString() {
        // MNREFERENCES also uses a String serializer but is not reported as a string column.
        return this.column.getType().equals(RdmStepDataType.STRING);
    }
}
