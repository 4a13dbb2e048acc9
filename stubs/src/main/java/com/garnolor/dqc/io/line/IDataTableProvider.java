// Replacement for the dqc-io library type com.garnolor.dqc.io.line.IDataTableProvider.
package com.garnolor.dqc.io.line;

/**
 * A table given one row at a time, e.g. to {@link CsvWriter}.
 */
public interface IDataTableProvider {

    /**
     * Moves to the next row.
     *
     * @return false when there is none
     */
    boolean nextRow();

    /**
     * @return the current row's value of column i (0-based), null for no value
     */
    String getColumnValue(int i);

    String[] getColumnNames();

    int getColumnCount();

    /**
     * @return whether column i holds text (written qualified)
     */
    boolean isColumnString(int i);

    /**
     * Goes back to before the first row, where the provider can; the default keeps its position.
     */
    default void reset() {
    }
}
