package com.garnolor.rdm.manager.persistence;

import com.garnolor.dqc.io.jdbc.Connector;
import com.garnolor.rdm.utils.RdmUtil;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.regex.Pattern;

import org.stringtemplate.v4.ST;

/**
 * Encapsulates an SQL template that is run for tables whose name matches a regex;
 * the template's tableName attribute is filled with the SQL table name
 */
public class SqlCommandRegexped {
  /**
   * Uses matches(), so the regex must cover the whole table name, not just part of it.
   */
  private final Pattern compiledFilter;
  private ST compiledSqlTemplate;

  public SqlCommandRegexped(String regexFilter, String sqlTemplate) {
    compiledFilter = Pattern.compile(regexFilter);
    compiledSqlTemplate = RdmUtil.createST(sqlTemplate);
  }

  private boolean isAppliedForTable(String tableName) {
    return compiledFilter.matcher(tableName).matches();
  }

  public void apply(String tableName, String sqlTableName, Connector conn) throws SQLException {
    if (!isAppliedForTable(tableName)) {
      return;
    }
    // The template is shared between calls. The attribute is removed after rendering so the next
    // call does not add a second value to it.
    compiledSqlTemplate.add("tableName", sqlTableName);
    String sql;
    try {
      sql = compiledSqlTemplate.render();
    } finally {
      compiledSqlTemplate.remove("tableName");
    }
    try (PreparedStatement ps = conn.prepareStatement(sql)) {
      ps.execute();
    }
  }
}
