/*
 * Plain holder for the SQL that loads diagram relations and the names of the result columns it is
 * read through. These are the relation name, its orientation, and, for both this side and the
 * related side, an end point column and an object name column. All seven fields start as null and
 * change only through the setters. Nothing here validates the names or checks that the named
 * columns exist in the SQL result, so a wrong name is not caught at this point.
 */
package com.garnolor.rdm.manager.config.diagrams;

/**
 * SQL for relation definitions
 */
public class RdmSqlDiagramsRelationsSqlConfig {
    private RdmSqlConfig sql;
    private String nameColumnName;
    private String orientationColumnName;
    private String thisEndPointColumnName;
    private String thisObjectNameColumnName;
    private String relatedEndPointColumnName;
    private String relatedObjectNameColumnName;

    public String getNameColumnName() {
        return nameColumnName;
    }

    public String getRelatedEndPointColumnName() {
        return relatedEndPointColumnName;
    }

    public String getRelatedObjectNameColumnName() {
        return relatedObjectNameColumnName;
    }

    public RdmSqlConfig getSql() {
        return sql;
    }

    public String getThisEndPointColumnName() {
        return thisEndPointColumnName;
    }

    public String getThisObjectNameColumnName() {
        return thisObjectNameColumnName;
    }

    public void setNameColumnName(final String nameColumnName) {
        this.nameColumnName = nameColumnName;
    }

    public void setRelatedEndPointColumnName(final String relatedEndPointColumnName) {
        this.relatedEndPointColumnName = relatedEndPointColumnName;
    }

    public void setRelatedObjectNameColumnName(final String relatedObjectNameColumnName) {
        this.relatedObjectNameColumnName = relatedObjectNameColumnName;
    }

    public void setSql(final RdmSqlConfig sql) {
        this.sql = sql;
    }

    public void setThisEndPointColumnName(final String thisEndPointColumnName) {
        this.thisEndPointColumnName = thisEndPointColumnName;
    }

    public void setThisObjectNameColumnName(final String thisObjectNameColumnName) {
        this.thisObjectNameColumnName = thisObjectNameColumnName;
    }

    public String getOrientationColumnName() {
        return orientationColumnName;
    }

    public void setOrientationColumnName(String orientationColumnName) {
        this.orientationColumnName = orientationColumnName;
    }
}
