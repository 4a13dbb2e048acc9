// Replacement for the dqc-commons library type com.garnolor.dqc.commons.sql.IDmdColumn.
package com.garnolor.dqc.commons.sql;

/**
 * A column as the database metadata describes it.
 */
public interface IDmdColumn {

    String getColumnName();

    /**
     * @return the column size (characters for text, precision for numbers)
     */
    int getSize();

    boolean isNullable();

    /**
     * @return the JDBC type (java.sql.Types)
     */
    int getType();

    /**
     * @return digits after the decimal point (0 where it does not apply)
     */
    int getDecimals();
}
