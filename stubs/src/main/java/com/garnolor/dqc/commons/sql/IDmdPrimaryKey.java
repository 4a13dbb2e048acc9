// Replacement for the dqc-commons library type com.garnolor.dqc.commons.sql.IDmdPrimaryKey.
package com.garnolor.dqc.commons.sql;

/**
 * One column of a table's primary key, as the database metadata describes it.
 */
public interface IDmdPrimaryKey {

    String getColumnName();
}
