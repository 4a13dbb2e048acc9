package com.garnolor.rdm.manager.filters;

import java.util.List;

/**
 * Filter definition for the rdm table columns.
 *
 */
public class RdmFilterSearchDefinition {
    // entity identifier
    private final String tableName;
    /**
     * Name of the filter as given in configuration.
     */
    private final String filterName;
    // columns and values to search for
    private final List<RdmFilterSearchColumnDefinition> columns;
    // join in condition by OR or by AND
    private final boolean joinByOr;
    // custom SQL condition part
    private final String sqlCondition;

    /**
     * The columns list is stored as passed and exposed by getColumns, so whoever holds it shares
     * it with this definition.
     */
    RdmFilterSearchDefinition(String tableName, String filterName, List<RdmFilterSearchColumnDefinition> columns, boolean joinByOr, String sqlCondition) {
        super();
        this.tableName = tableName;
        this.filterName = filterName;
        this.columns = columns;
        this.joinByOr = joinByOr;
        this.sqlCondition = sqlCondition;
    }

    /**
     * Entity name, also used as the lookup key in RdmFilterSearchDefinitions.
     */
    public String getTableName() {
        return tableName;
    }

    public List<RdmFilterSearchColumnDefinition> getColumns() {
        return columns;
    }

    public boolean isJoinByOr() {
        return joinByOr;
    }

    public String getSqlCondition() {
        return sqlCondition;
    }

    public String getFilterName() {
        return filterName;
    }
}
