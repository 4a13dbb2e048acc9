/*
 * Holds a SQL text and the names of the tables it reads; collectTables adds those names to a
 * caller's collection, and tables defaults to an empty array.
 */
package com.garnolor.rdm.manager.config.diagrams;

import java.util.Arrays;
import java.util.Collection;

public class RdmSqlConfig {

    private String sql;

    private String[] tables = new String[0];

    public void collectTables(Collection<String> usedTables) {
        usedTables.addAll(Arrays.asList(tables));
    }

    public String getSql() {
        return sql;
    }

    public String[] getTables() {
        return tables;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public void setTables(String[] tables) {
        this.tables = tables;
    }
}
