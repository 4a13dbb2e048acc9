/*
 * Plain holder for the SQL that loads diagram objects, the names of its id and type result
 * columns, an optional detail setting and the parameter configurations attached to objects. Every
 * field starts as null, and the parameters array is stored and returned as the same array, so
 * changes made through it are seen by every caller.
 */
package com.garnolor.rdm.manager.config.diagrams;

/**
 * SQL for object definitions.
 */
public class RdmSqlDiagramsObjectsSqlConfig {
    private RdmSqlConfig sql;
    private String idColumnName;
    private String typeColumnName;
    private RdmSqlDiagramObjectDetailConfig detail;
    private IRdmSqlDiagramParameterConfig[] parameters;

    public String getIdColumnName() {
        return idColumnName;
    }

    public RdmSqlConfig getSql() {
        return sql;
    }

    public String getTypeColumnName() {
        return typeColumnName;
    }

    public IRdmSqlDiagramParameterConfig[] getParameters() {
        return parameters;
    }

    public void setIdColumnName(final String idColumnName) {
        this.idColumnName = idColumnName;
    }

    public void setSql(final RdmSqlConfig sql) {
        this.sql = sql;
    }

    public void setTypeColumnName(final String typeColumnName) {
        this.typeColumnName = typeColumnName;
    }

    public void setParameters(final IRdmSqlDiagramParameterConfig[] parameters) {
        this.parameters = parameters;
    }

    public RdmSqlDiagramObjectDetailConfig getDetail() {
        return detail;
    }

    public void setDetail(final RdmSqlDiagramObjectDetailConfig detail) {
        this.detail = detail;
    }
}
