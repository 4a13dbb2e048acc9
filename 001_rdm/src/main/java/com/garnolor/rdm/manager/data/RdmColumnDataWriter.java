/*
 * Reads one field from a communication row by its fixed position, deserializes the text with the
 * given serializer, and either stores it under its natural column or returns it.
 */
package com.garnolor.rdm.manager.data;

import com.garnolor.dqc.commons.serialize.IStringSerializer;
import com.garnolor.rdm.commons.communication.RdmStepCommunicationReader;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;

import java.util.Map;

public class RdmColumnDataWriter {
    /**
     * The zero- or one-based meaning of this position follows the row's get method.
     */
    private final int index;
    private final IRdmTableNaturalColumn c;
    private final IStringSerializer serializer;

    public RdmColumnDataWriter(IRdmTableNaturalColumn c, int index, IStringSerializer serializer) {
        this.c = c;
        this.index = index;
        this.serializer = serializer;

    }

    /**
     * Overwrites any value already mapped to the same natural column.
     */
    public void write(RdmStepCommunicationReader.RdmStepCommunicationRow row, Map<IRdmTableNaturalColumn, Object> col2values) {
        String input = row.get(index);
        col2values.put(c, serializer.deserialize(input));
    }

    public Object readValue(RdmStepCommunicationReader.RdmStepCommunicationRow row) {
        String input = row.get(index);
        return serializer.deserialize(input);
    }

}
