/*
 * Exposes the records arriving on an input queue as a forward-only table of serialized strings.
 * nextRow steps through the current batch and fetches the next batch from the queue once this one
 * is used up. getColumnValue reads the current record through one RdmStepColumnWriter per mapped
 * column.
 */
package com.garnolor.rdm.manager.steps;

import com.garnolor.dqc.io.line.IDataTableProvider;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.flow.IQueueOutputEndpoint;

class RdmStepDataWriter implements IDataTableProvider {
    private IRecord[] recs;

    private int index;

    private boolean atAnd = false;

    private RdmStepColumnWriter[] writers;
    private String[] columnNames;

    private final RdmStepColumnMapping[] columns;

    private final IQueueOutputEndpoint inQ;

    RdmStepDataWriter(RdmStepColumnMapping[] columns, IQueueOutputEndpoint inQ, IRecordFormat inFmt) {
        this.inQ = inQ;
        this.columns = columns;
        this.writers = new RdmStepColumnWriter[columns.length];
        this.columnNames = new String[columns.length];

        for (int i = 0; i < this.writers.length; i++) {
            this.writers[i] = new RdmStepColumnWriter(inFmt, columns[i]);
            this.columnNames[i] = columns[i].getName();
        }
    }

    @Override
    public boolean nextRow() {
        // Once getBatch has returned null, this flag stops any further queue reads until reset is
        // called.
        if (this.atAnd) {
            return false;
        }

        if (this.recs != null) {
            if (this.index < this.recs.length - 1) {
                this.index++;
                return true;
            }
        }

        try {
            this.recs = this.inQ.getBatch();
            this.index = 0;
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        // For batches of 2, 0 and 1 records followed by null, successive calls return true, true,
        // true (after skipping the empty batch), then false.
        if (this.recs == null) {
            this.atAnd = true;
            return false;
        }
        // skip empty batches
        if (this.recs.length == 0) {
            return nextRow();
        }

        return true;
    }

    @Override
    public String getColumnValue(int i) {
        // Valid only after nextRow has returned true; before that, recs is null.
        return this.writers[i].getValue(this.recs[this.index]);
    }

    @Override
    public String[] getColumnNames() {
        return this.columnNames;
    }

    @Override
    public int getColumnCount() {
        return this.columns.length;
    }

    @Override
    public boolean isColumnString(int i) {
        return this.writers[i].isColumnString();
    }

    @Override
    public void reset() {
        // Clears only the local cursor. The next nextRow call goes to getBatch again and does not
        // replay the batch held before.
        this.atAnd = false;
        this.recs = null;
        this.index = 0;
    }
}
