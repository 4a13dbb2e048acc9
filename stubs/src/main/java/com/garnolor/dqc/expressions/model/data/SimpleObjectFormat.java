// Replacement for the expression library's SimpleObjectFormat: a fixed attribute list whose objects
// keep their values in an array, one slot per attribute.
package com.garnolor.dqc.expressions.model.data;

import com.garnolor.dqc.expressions.access.IObjectAttributeAccessor;

/**
 * Fixed list of attributes; objects created by it hold one value per attribute, by position.
 */
public class SimpleObjectFormat implements IObjectFormat {

    private final ObjectAttributeInfo[] columns;

    public SimpleObjectFormat(ObjectAttributeInfo[] columns) {
        this.columns = columns;
    }

    @Override
    public ObjectAttributeInfo[] getColumns() {
        return columns;
    }

    @Override
    public ObjectAttributeInfo getColumnByName(String name) {
        int i = indexOf(name);
        return i < 0 ? null : columns[i];
    }

    /**
     * The accessor only works on objects created by this format (or a copy of one).
     */
    @Override
    public IObjectAttributeAccessor createBinding(String columnName) {
        final int i = indexOf(columnName);
        if (i < 0) {
            return null;
        }
        return new IObjectAttributeAccessor() {
            @Override
            public Object get(IObject object) {
                return ((SimpleObject) object).values[i];
            }

            @Override
            public void set(IObject object, Object value) {
                ((SimpleObject) object).values[i] = value;
            }
        };
    }

    /**
     * @return a new object with every value null
     */
    @Override
    public IObject createNewObject() {
        return new SimpleObject(this, new Object[columns.length]);
    }

    private int indexOf(String name) {
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private static class SimpleObject implements IObject {
        private final SimpleObjectFormat format;
        private final Object[] values;

        SimpleObject(SimpleObjectFormat format, Object[] values) {
            this.format = format;
            this.values = values;
        }

        @Override
        public IObject createCopy() {
            return new SimpleObject(format, values.clone());
        }

        @Override
        public IObjectFormat getRecordFormat() {
            return format;
        }
    }
}
