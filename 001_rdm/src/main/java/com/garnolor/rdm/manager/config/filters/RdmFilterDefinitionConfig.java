package com.garnolor.rdm.manager.config.filters;

/**
 * One named filter: column conditions, joined by AND (or by OR when joinByOr is set), plus an
 * optional SQL condition.
 */
public class RdmFilterDefinitionConfig {
    private String name;

    /**
     * Empty by default; a filter may consist of its SQL condition only.
     */
    private RdmFilterColumnConfig[] columns = new RdmFilterColumnConfig[0];

    private boolean joinByOr;

    private String sqlCondition;

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public RdmFilterColumnConfig[] getColumns() {
        return columns;
    }

    public void setColumns(final RdmFilterColumnConfig[] columns) {
        this.columns = columns;
    }

    public boolean isJoinByOr() {
        return joinByOr;
    }

    public void setJoinByOr(final boolean joinByOr) {
        this.joinByOr = joinByOr;
    }

    public String getSqlCondition() {
        return sqlCondition;
    }

    public void setSqlCondition(final String sqlCondition) {
        this.sqlCondition = sqlCondition;
    }
}
