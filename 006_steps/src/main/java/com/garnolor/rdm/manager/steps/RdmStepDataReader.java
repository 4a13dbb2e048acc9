/*
 * Turns the rows received from the remote side into records and pushes them to a queue batcher.
 * read matches each configured column against the response header once, keeping one FieldWriter
 * for each column found at a header position. Then, for every row, it creates a record, has each
 * writer deserialize its cell into the bound output field, and adds the record to the batcher. The
 * iterator is closed and the batcher finished on every exit, including failures.
 */
package com.garnolor.rdm.manager.steps;

import com.garnolor.dqc.commons.serialize.IStringSerializer;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.bindings.Binding;
import com.garnolor.dqc.model.elements.data.flow.QueueBatcher;
import com.garnolor.rdm.commons.communication.RdmStepCommunicationReader;

import java.util.ArrayList;
import java.util.List;

public class RdmStepDataReader {
    private final IRecordFormat fmt;

    private final RdmStepColumn[] columns;

    private final QueueBatcher outBatcher;

    public RdmStepDataReader(IRecordFormat fmt, RdmStepColumn[] columns, QueueBatcher outBatcher) {
        this.fmt = fmt;
        this.columns = columns;
        this.outBatcher = outBatcher;
    }

    /**
     * Copies one cell of a row, chosen by its header position, into one output field using the
     * column type's serializer.
     */
    private static class FieldWriter {
        private final int index;

        private final Binding binding;

        private final IStringSerializer serializer;

        FieldWriter(int index, Binding binding, RdmStepDataType type) {
            this.index = index;
            this.binding = binding;
            this.serializer = type.getSerializer();
        }

        public void write(IRecord rec, RdmStepCommunicationReader.RdmStepCommunicationRow row) {
            String fieldStr = row.get(this.index);
            // An empty cell is stored as null without calling the serializer, so a STRING column
            // also receives null rather than an empty string.
            Object value = ("".equals(fieldStr) ? null : this.serializer.deserialize(fieldStr));
            this.binding.set(rec, value);
        }
    }

    private void addFieldWriter(RdmStepColumn field, String[] header, List<FieldWriter> writersList) {
        RdmStepDataType type = field.getType();
        // A column with no matching header cell is skipped without error. When several cells
        // match, the first one wins.
        int index = getColumnIndex(header, field);

        if (index >= 0) {
            writersList.add(new FieldWriter(index, this.fmt.createBinding(field.getName(), AccessMode.WRITE), type));
        }
    }

    private int getColumnIndex(String[] headerColumns, RdmStepColumn column) {
        for (int i = 0; i < headerColumns.length; i++) {
            if (column.matchesHeaderColumn(headerColumns[i])) {
                return i;
            }
        }

        return -1;
    }

    public void read(RdmStepCommunicationReader.RdmStepCommunicationIterator dataReader) throws Exception {
        String[] header = dataReader.getHeader();

        List<FieldWriter> writersList = new ArrayList<FieldWriter>();

        for (RdmStepColumn c : this.columns) {
            addFieldWriter(c, header, writersList);
        }

        try {
            // Fails when no configured column appears in the header. The finally block still
            // closes the iterator and finishes the batcher.
            AssertUtil.assertTrue(writersList.size() > 0, "No column mapped.");

            FieldWriter[] writers = writersList.toArray(new FieldWriter[0]);
            RdmStepCommunicationReader.RdmStepCommunicationRow row;
            while ((row = dataReader.next()) != null) {
                IRecord newRec = this.fmt.createNewRecord();

                for (FieldWriter w : writers) {
                    w.write(newRec, row);
                }

                this.outBatcher.addRecord(newRec);
            }
        } finally {
            // The reader is closed and the batcher finished whether or not every row is added.
            try {
                dataReader.close();
            } finally {
                this.outBatcher.finish();
            }
        }
    }
}
