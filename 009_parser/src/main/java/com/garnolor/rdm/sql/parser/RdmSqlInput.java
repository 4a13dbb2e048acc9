package com.garnolor.rdm.sql.parser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An expression to compile, the columns it may name and the values of its '?' parameters.
 */
public class RdmSqlInput {

    private final String expression;

    /**
     * True when a column is compiled to a '?' whose value is the column object (the steps send the
     * column names to the server that way); false when it is written as its native SQL.
     */
    private final boolean columnsAsParameters;

    private final Map<String, Column> columns = new LinkedHashMap<String, Column>();

    private final List<RdmParserValue> parameters = new ArrayList<RdmParserValue>();

    public RdmSqlInput(String expression, boolean columnsAsParameters) {
        this.expression = expression;
        this.columnsAsParameters = columnsAsParameters;
    }

    /**
     * Adds a column written in SQL as its name.
     */
    public void addColumn(Object column, String name, RdmExprType type) {
        addColumn(column, name, type, name);
    }

    /**
     * Adds a column that the expression names as name and the SQL writes as sql.
     */
    public void addColumn(Object column, String name, RdmExprType type, String sql) {
        columns.put(name, new Column(column, name, type, sql));
    }

    /**
     * Gives the value of the next '?' of the expression; a null type is compatible with any.
     */
    public void addParameter(RdmExprType type, Object value) {
        parameters.add(new RdmParserValue(type, value));
    }

    public String getExpression() {
        return expression;
    }

    public boolean isColumnsAsParameters() {
        return columnsAsParameters;
    }

    /**
     * The column of this name, or else the first whose name differs only in case; null when none.
     */
    public Column getColumn(String name) {
        Column column = columns.get(name);
        if (column == null) {
            for (Column c : columns.values()) {
                if (c.getName().equalsIgnoreCase(name)) {
                    return c;
                }
            }
        }
        return column;
    }

    /**
     * The value of the index-th '?' (0-based); null when none was given.
     */
    public RdmParserValue getParameter(int index) {
        return index < parameters.size() ? parameters.get(index) : null;
    }

    /**
     * A column the expression may name.
     */
    public static class Column {

        private final Object column;

        private final String name;

        private final RdmExprType type;

        private final String sql;

        Column(Object column, String name, RdmExprType type, String sql) {
            this.column = column;
            this.name = name;
            this.type = type;
            this.sql = sql;
        }

        public Object getColumn() {
            return column;
        }

        public String getName() {
            return name;
        }

        public RdmExprType getType() {
            return type;
        }

        public String getSql() {
            return sql;
        }
    }
}
