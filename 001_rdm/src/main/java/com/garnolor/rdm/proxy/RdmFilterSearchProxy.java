/*
 * Groups column conditions under a filter name, with a flag that selects OR joining and an extra
 * SQL condition string. The list is kept as passed, so later changes to it by the caller show
 * through getColumns.
 */
package com.garnolor.rdm.proxy;

import java.util.List;

public class RdmFilterSearchProxy {
    private final String filterName;

    private final List<RdmFilterSearchColumnProxy> columns;

    private final boolean joinByOr;

    private final String sqlCondition;

    public RdmFilterSearchProxy(String filterName, List<RdmFilterSearchColumnProxy> columns, boolean joinByOr, String sqlCondition) {
        super();
        this.filterName = filterName;
        this.columns = columns;
        this.joinByOr = joinByOr;
        this.sqlCondition = sqlCondition;
    }

    public String getFilterName() {
        return filterName;
    }

    public List<RdmFilterSearchColumnProxy> getColumns() {
        return columns;
    }

    public boolean isJoinByOr() {
        return joinByOr;
    }

    public String getSqlCondition() {
        return sqlCondition;
    }
}
