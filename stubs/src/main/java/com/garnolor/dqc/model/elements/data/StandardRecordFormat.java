// Stand-in of the plan engine's StandardRecordFormat: a record format built column by column and
// then locked; its records are StandardRecords. The engine itself is not part of this project.
package com.garnolor.dqc.model.elements.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.model.elements.IModelElement;
import com.garnolor.dqc.model.messages.ModelMessages;

/**
 * Record format of a list of columns. Columns are added until lock(); a locked format does not
 * change.
 */
public class StandardRecordFormat extends AbstractRecordFormat {

    private final List<ColumnInfo> columns = new ArrayList<>();
    private boolean locked;

    public StandardRecordFormat() {
    }

    /**
     * Appends a column. A repeated name is kept (steps report it in their validation); lookups by
     * name find the first column of the name.
     *
     * @throws IllegalStateException when the format is locked
     */
    public void addColumn(ColumnInfo column) {
        if (locked) {
            throw new IllegalStateException("The record format is locked.");
        }
        columns.add(column);
    }

    public void lock() {
        locked = true;
    }

    public boolean isLocked() {
        return locked;
    }

    @Override
    public ColumnInfo[] getColumns() {
        return columns.toArray(new ColumnInfo[0]);
    }

    @Override
    public ColumnInfo getColumnByName(String name) {
        for (ColumnInfo c : columns) {
            if (c.getName().equals(name)) {
                return c;
            }
        }
        return null;
    }

    @Override
    public IRecord createNewRecord() {
        return new StandardRecord(this);
    }

    @Override
    public IRecord createNewRecord(IRecord rec) {
        IRecord r = createNewRecord();
        ColumnInfo[] from = rec.getRecordFormat().getColumns();
        for (int i = 0; i < from.length; i++) {
            int pos = columns.indexOf(getColumnByName(from[i].getName()));
            if (pos >= 0) {
                r.internalSet(pos, rec.internalGet(i));
            }
        }
        return r;
    }

    /**
     * @return no messages: column names are checked by the steps that build the format
     */
    @Override
    public ModelMessages validate(IModelElement referenceModelElement) {
        return new ModelMessages();
    }

    /**
     * Writes a record as its values in column order, each a type tag followed by the value.
     */
    @Override
    public ISerializer<IRecord> serializer() {
        return new ISerializer<IRecord>() {
            @Override
            public void serialize(IRecord object, DataOutput out) throws IOException {
                for (int i = 0; i < columns.size(); i++) {
                    writeValue(object.internalGet(i), out);
                }
            }

            @Override
            public IRecord deserialize(DataInput in) throws IOException {
                IRecord r = createNewRecord();
                for (int i = 0; i < columns.size(); i++) {
                    r.internalSet(i, readValue(in));
                }
                return r;
            }
        };
    }

    /**
     * @return true when that format has every column of this one, with the same type
     */
    @Override
    public boolean isCompatibleWith(IRecordFormat that) {
        for (ColumnInfo c : columns) {
            ColumnInfo o = that.getColumnByName(c.getName());
            if (o == null || !o.getType().equals(c.getType())) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return a locked format of this format's columns followed by the columns of the others whose
     *         names are not taken yet
     */
    @Override
    public IRecordFormat createUnionFormat(IRecordFormat[] otherFmts) {
        StandardRecordFormat union = new StandardRecordFormat();
        for (ColumnInfo c : columns) {
            union.addColumn(c);
        }
        for (IRecordFormat f : otherFmts) {
            for (ColumnInfo c : f.getColumns()) {
                if (union.getColumnByName(c.getName()) == null) {
                    union.addColumn(c);
                }
            }
        }
        union.lock();
        return union;
    }

    /**
     * Record conversion between plan steps is the engine's work, which is not part of the
     * stand-in.
     */
    @Override
    public IOneWayRecordConverter createConverter(IRecordFormat fmtTo) {
        throw new UnsupportedOperationException("Record conversion is not part of the plan engine stand-in.");
    }

    /**
     * @return true for a format of the same column names and types in the same order
     */
    @Override
    public boolean equalsFmt(IRecordFormat fmt) {
        ColumnInfo[] other = fmt.getColumns();
        if (other.length != columns.size()) {
            return false;
        }
        for (int i = 0; i < other.length; i++) {
            if (!other[i].getName().equals(columns.get(i).getName()) || !other[i].getType().equals(columns.get(i).getType())) {
                return false;
            }
        }
        return true;
    }

    private static void writeValue(Object v, DataOutput out) throws IOException {
        if (v == null) {
            out.writeByte(0);
        } else if (v instanceof String) {
            out.writeByte(1);
            writeText((String) v, out);
        } else if (v instanceof Integer) {
            out.writeByte(2);
            out.writeInt((Integer) v);
        } else if (v instanceof Long) {
            out.writeByte(3);
            out.writeLong((Long) v);
        } else if (v instanceof BigInteger) {
            out.writeByte(4);
            writeText(v.toString(), out);
        } else if (v instanceof BigDecimal) {
            out.writeByte(5);
            writeText(v.toString(), out);
        } else if (v instanceof Double) {
            out.writeByte(6);
            out.writeDouble((Double) v);
        } else if (v instanceof Boolean) {
            out.writeByte(7);
            out.writeBoolean((Boolean) v);
        } else if (v instanceof Date) {
            out.writeByte(8);
            out.writeLong(((Date) v).getTime());
        } else if (v instanceof LocalDate) {
            out.writeByte(9);
            out.writeLong(((LocalDate) v).toEpochDay());
        } else {
            throw new IOException("Cannot serialize a value of " + v.getClass());
        }
    }

    private static Object readValue(DataInput in) throws IOException {
        byte tag = in.readByte();
        switch (tag) {
            case 0:
                return null;
            case 1:
                return readText(in);
            case 2:
                return in.readInt();
            case 3:
                return in.readLong();
            case 4:
                return new BigInteger(readText(in));
            case 5:
                return new BigDecimal(readText(in));
            case 6:
                return in.readDouble();
            case 7:
                return in.readBoolean();
            case 8:
                return new Date(in.readLong());
            case 9:
                return LocalDate.ofEpochDay(in.readLong());
            default:
                throw new IOException("Unknown value tag " + tag);
        }
    }

    private static void writeText(String s, DataOutput out) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
    }

    private static String readText(DataInput in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }
}
