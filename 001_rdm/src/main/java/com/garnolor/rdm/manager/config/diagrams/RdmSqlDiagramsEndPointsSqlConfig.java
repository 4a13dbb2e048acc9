/*
 * Plain holder, filled through setters, for the SQL that lists diagram end points and the names of
 * the result columns for each end point's name and type, plus the parent object name. No field has
 * a default, so unset values stay null, and nothing here checks them.
 */
package com.garnolor.rdm.manager.config.diagrams;

/**
 * SQL for end points
 */
public class RdmSqlDiagramsEndPointsSqlConfig {
    private RdmSqlConfig sql;
    private String endPointParentObjectName;
    private String endPointTypeColumnName;
    private String endPointNameColumnName;

    public String getEndPointParentObjectName() {
        return endPointParentObjectName;
    }

    public String getEndPointNameColumnName() {
        return endPointNameColumnName;
    }

    public String getEndPointTypeColumnName() {
        return endPointTypeColumnName;
    }

    public RdmSqlConfig getSql() {
        return sql;
    }

    public void setEndPointParentObjectName(final String endPointParentObjectName) {
        this.endPointParentObjectName = endPointParentObjectName;
    }

    public void setEndPointNameColumnName(final String endPointNameColumnName) {
        this.endPointNameColumnName = endPointNameColumnName;
    }

    public void setEndPointTypeColumnName(final String endPointTypeColumnName) {
        this.endPointTypeColumnName = endPointTypeColumnName;
    }

    public void setSql(final RdmSqlConfig sql) {
        this.sql = sql;
    }
}
