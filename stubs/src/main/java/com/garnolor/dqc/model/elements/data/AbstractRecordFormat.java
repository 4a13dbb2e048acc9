// Stand-in of the plan engine's AbstractRecordFormat: base of record formats; subclasses give the
// columns and the engine operations, the base makes the bindings.
package com.garnolor.dqc.model.elements.data;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.model.elements.data.bindings.Binding;
import com.garnolor.dqc.model.elements.data.bindings.BooleanBinding;
import com.garnolor.dqc.model.elements.data.bindings.DateTimeBinding;
import com.garnolor.dqc.model.elements.data.bindings.IntBinding;
import com.garnolor.dqc.model.elements.data.bindings.LongBinding;
import com.garnolor.dqc.model.elements.data.bindings.StringBinding;

/**
 * Base of record formats. A binding reads and writes its column at the column's position in
 * getColumns().
 */
public abstract class AbstractRecordFormat implements IRecordFormat {

    protected AbstractRecordFormat() {
    }

    @Override
    @SuppressWarnings("unchecked")
    public <B extends Binding> B createBinding(String columnName, AccessMode accessMode) {
        ColumnInfo[] columns = getColumns();
        int pos = position(columns, columnName);
        DataTypeEnum type = columns[pos].getType().toEnum();
        Binding binding;
        if (type == DataTypeEnum.STRING) {
            binding = new StringBinding(columnName, pos, accessMode);
        } else if (type == DataTypeEnum.INTEGER) {
            binding = new IntBinding(columnName, pos, accessMode);
        } else if (type == DataTypeEnum.LONG) {
            binding = new LongBinding(columnName, pos, accessMode);
        } else if (type == DataTypeEnum.BOOLEAN) {
            binding = new BooleanBinding(columnName, pos, accessMode);
        } else if (type == DataTypeEnum.DATETIME) {
            binding = new DateTimeBinding(columnName, pos, accessMode);
        } else {
            binding = new Binding(columnName, pos, accessMode);
        }
        return (B) binding;
    }

    @Override
    public StringBinding createStringBinding(String columnName, AccessMode accessMode) {
        return new StringBinding(columnName, typedPosition(columnName, DataTypeEnum.STRING), accessMode);
    }

    @Override
    public IntBinding createIntBinding(String columnName, AccessMode accessMode) {
        return new IntBinding(columnName, typedPosition(columnName, DataTypeEnum.INTEGER), accessMode);
    }

    @Override
    public LongBinding createLongBinding(String columnName, AccessMode accessMode) {
        return new LongBinding(columnName, typedPosition(columnName, DataTypeEnum.LONG), accessMode);
    }

    @Override
    public BooleanBinding createBooleanBinding(String columnName, AccessMode accessMode) {
        return new BooleanBinding(columnName, typedPosition(columnName, DataTypeEnum.BOOLEAN), accessMode);
    }

    private int typedPosition(String columnName, DataTypeEnum type) {
        ColumnInfo[] columns = getColumns();
        int pos = position(columns, columnName);
        if (columns[pos].getType().toEnum() != type) {
            throw new IllegalArgumentException("Column '" + columnName + "' is of type " + columns[pos].getType() + ", not " + type + ".");
        }
        return pos;
    }

    private static int position(ColumnInfo[] columns, String columnName) {
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].getName().equals(columnName)) {
                return i;
            }
        }
        throw new IllegalArgumentException("No column '" + columnName + "' in the record format.");
    }
}
