// Stand-in of the plan engine's IRecord: one record flowing through a plan; its values are held by
// position, the position of a column in its format's getColumns().
package com.garnolor.dqc.model.elements.data;

/**
 * Record of a record format.
 */
public interface IRecord {

    IRecord createCopy();

    IRecordFormat getRecordFormat();

    /**
     * @return estimated memory the record takes, in bytes
     */
    long getRecordMemorySize();

    /**
     * @param pos position of the column in getRecordFormat().getColumns()
     */
    Object internalGet(int pos);

    void internalSet(int pos, Object value);

    long getRecordId();

    void setRecordId(long id);
}
