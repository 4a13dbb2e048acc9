/*
 * Holds a count fixed at construction and a list of rows kept in the order added; addRow leaves
 * the count unchanged, so the two can differ.
 */
package com.garnolor.rdm.manager.data.dataSets;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Container for result set.
 *
 */
public class RdmDataSetRowsResult {
  
  private final long count;
  
  private final Collection<RdmDataSetRow> rows = new ArrayList<>();

  public RdmDataSetRowsResult(long count) {
    this.count = count;
  }

  public long getCount() {
    return count;
  }

  public Collection<RdmDataSetRow> getRows() {
    return rows;
  }
  
  public void addRow(RdmDataSetRow row) {
    this.rows.add(row);
  }
  
  
}
