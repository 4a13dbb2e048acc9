// Replacement for the dqc-io library type com.garnolor.dqc.io.jdbc.Table.
package com.garnolor.dqc.io.jdbc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Description of a table for {@link Connector#createTable(Table)}: columns with their Java value
 * class, size and nullability, primary key columns and indexes. Names are used in the DDL as
 * given (unquoted).
 */
public class Table {

    private final String name;
    private final List<Column> columns = new ArrayList<>();
    private final List<String> primaryKey = new ArrayList<>();
    private final List<Index> indexes = new ArrayList<>();

    public Table(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Adds a nullable column of default size.
     */
    public void addColumn(String name, Class<?> type) {
        columns.add(new Column(name, type, null, false));
    }

    /**
     * @param required whether the column is NOT NULL
     */
    public void addColumn(String name, Class<?> type, boolean required) {
        columns.add(new Column(name, type, null, required));
    }

    /**
     * @param size length of a text or binary column, digits of a number; -1 for unlimited
     */
    public void addColumn(String name, Class<?> type, int size, boolean required) {
        columns.add(new Column(name, type, size, required));
    }

    /**
     * Adds a column to the primary key (each call adds one, in key order).
     */
    public void setPrimaryKeyColumn(String columnName) {
        if (!primaryKey.contains(columnName)) {
            primaryKey.add(columnName);
        }
    }

    public Index addIndex(String name, boolean unique) {
        Index i = new Index(name, unique);
        indexes.add(i);
        return i;
    }

    public List<Column> getColumns() {
        return Collections.unmodifiableList(columns);
    }

    public List<String> getPrimaryKey() {
        return Collections.unmodifiableList(primaryKey);
    }

    public List<Index> getIndexes() {
        return Collections.unmodifiableList(indexes);
    }

    /**
     * A column of the table.
     */
    public static final class Column {

        private final String name;
        private final Class<?> type;
        private final Integer size;
        private final boolean required;

        Column(String name, Class<?> type, Integer size, boolean required) {
            this.name = name;
            this.type = type;
            this.size = size;
            this.required = required;
        }

        public String getName() {
            return name;
        }

        public Class<?> getType() {
            return type;
        }

        /**
         * @return the size, or null for the default
         */
        public Integer getSize() {
            return size;
        }

        public boolean isRequired() {
            return required;
        }
    }

    /**
     * An index over columns of the table.
     */
    public static final class Index {

        private final String name;
        private final boolean unique;
        private final List<String> components = new ArrayList<>();

        Index(String name, boolean unique) {
            this.name = name;
            this.unique = unique;
        }

        /**
         * Adds the next column of the index.
         *
         * @return this index
         */
        public Index addComponent(String columnName) {
            components.add(columnName);
            return this;
        }

        public String getName() {
            return name;
        }

        public boolean isUnique() {
            return unique;
        }

        public List<String> getComponents() {
            return Collections.unmodifiableList(components);
        }
    }
}
