/*
 * Mutable parameters for a synchronize-export step: source table, target system, user, a date and
 * an increment date, two flags and an optional SQL filter. The filter nests a SQL string with an
 * array of parameter holders, each carrying either a name or a value with a type name. Every field
 * can be set through the eight-argument constructor or individually through setters. Unset
 * references stay null and both flags stay false.
 */
package com.garnolor.rdm.commons.steps.to;

import java.util.Date;

public class RdmSynchronizeExportParametersTO {

  private String tableName;
  private String system;
  private String username;
  private Date atDate;
  private Date incDate;
  /**
   * Stays null unless set through the full constructor or setSqlFilter.
   */
  private SqlFilterParametersTO sqlFilter = null;

  public RdmSynchronizeExportParametersTO() {
  }

  /**
   * Declared among the methods rather than with the other fields, as is deduplicateIncrement
   * further down; both default to false.
   */
  private boolean ignoreBusinessDates = false;

  public boolean isIgnoreBusinessDates() {
    return ignoreBusinessDates;
  }

  public void setIgnoreBusinessDates(boolean ignoreBusinessDates) {
    this.ignoreBusinessDates = ignoreBusinessDates;
  }

  public boolean isDeduplicateIncrement() {
    return deduplicateIncrement;
  }

  public void setDeduplicateIncrement(boolean deduplicateIncrement) {
    this.deduplicateIncrement = deduplicateIncrement;
  }

  private boolean deduplicateIncrement = false;

  /**
   * Takes table, system, user, both dates, then the two flags and finally the filter, an order
   * that differs from the field declarations; any reference argument may be null.
   */
  public RdmSynchronizeExportParametersTO(String tableName, String system, String username, Date atDate, Date incDate,
      boolean ignoreBusinessDates, boolean deduplicateIncrement, SqlFilterParametersTO sqlFilter) {
    this.tableName = tableName;
    this.system = system;
    this.username = username;
    this.atDate = atDate;
    this.incDate = incDate;
    this.ignoreBusinessDates = ignoreBusinessDates;
    this.deduplicateIncrement = deduplicateIncrement;
    this.sqlFilter = sqlFilter;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public void setSystem(String system) {
    this.system = system;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public void setAtDate(Date atDate) {
    this.atDate = atDate;
  }

  public String getTableName() {
    return tableName;
  }

  public String getSystem() {
    return system;
  }

  public String getUsername() {
    return username;
  }

  public Date getAtDate() {
    return atDate;
  }

  public Date getIncDate() {
    return incDate;
  }

  public void setIncDate(Date incDate) {
    this.incDate = incDate;
  }

  public SqlFilterParametersTO getSqlFilter() {
    return sqlFilter;
  }

  public void setSqlFilter(SqlFilterParametersTO sqlFilter) {
    this.sqlFilter = sqlFilter;
  }

  /**
   * Pairs a SQL text with its parameter array; both stay null with the no-argument constructor,
   * and the array is stored as passed.
   */
  public static class SqlFilterParametersTO {

    private String sql;

    private SqlParamTO[] values;

    public SqlFilterParametersTO() {
    }

    public SqlFilterParametersTO(String sql, SqlParamTO[] values) {
      this.sql = sql;
      this.values = values;
    }

    public String getSql() {
      return sql;
    }

    public void setSql(String sql) {
      this.sql = sql;
    }

    public SqlParamTO[] getValues() {
      return values;
    }

    public void setValues(SqlParamTO[] values) {
      this.values = values;
    }

  }

  /**
   * The name-only constructor leaves value and type null, while the value-and-type constructor
   * leaves name null; setters can fill in the rest afterwards.
   */
  public static class SqlParamTO {

    private String name;
    private Object value;
    private String type;

    public SqlParamTO() {
    }

    public SqlParamTO(String name) {
      this.name = name;
    }

    public SqlParamTO(Object value, String type) {
      this.value = value;
      this.type = type;
    }

    public Object getValue() {
      return value;
    }

    public void setValue(Object value) {
      this.value = value;
    }

    public String getType() {
      return type;
    }

    public void setType(String type) {
      this.type = type;
    }

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

  }

}
