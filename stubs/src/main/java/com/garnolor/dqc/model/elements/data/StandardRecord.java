// Stand-in of the plan engine's record: the values of one record of a StandardRecordFormat, held
// in an Object array by column position. The engine itself is not part of this project.
package com.garnolor.dqc.model.elements.data;

/**
 * Record whose values are an array, one element per column of its format.
 */
public class StandardRecord implements IRecord {

    private final IRecordFormat format;
    private final Object[] values;
    private long recordId = -1;

    public StandardRecord(IRecordFormat format) {
        this(format, new Object[format.getColumns().length]);
    }

    private StandardRecord(IRecordFormat format, Object[] values) {
        this.format = format;
        this.values = values;
    }

    @Override
    public IRecord createCopy() {
        StandardRecord copy = new StandardRecord(format, values.clone());
        copy.recordId = recordId;
        return copy;
    }

    @Override
    public IRecordFormat getRecordFormat() {
        return format;
    }

    /**
     * A rough estimate: a header plus a reference and a small object per value.
     */
    @Override
    public long getRecordMemorySize() {
        return 32 + 24L * values.length;
    }

    @Override
    public Object internalGet(int pos) {
        return values[pos];
    }

    @Override
    public void internalSet(int pos, Object value) {
        values[pos] = value;
    }

    @Override
    public long getRecordId() {
        return recordId;
    }

    @Override
    public void setRecordId(long id) {
        recordId = id;
    }
}
