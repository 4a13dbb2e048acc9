package com.garnolor.rdm.manager.data.dataSets;

import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.config.datasets.IRdmDataSetRow;

/**
 * Adapter for get columns values and translate physical to data set values and vice versa.
 *
 */
public interface IRdmDataSetColumnAdapter {
  
  /**
   * Wraps the row's value for the column in an RdmDataSetColumnValue.
   */
  RdmDataSetColumnValue getValue(IRdmDataSetRow row, IRdmDataSetColumn column);
  
  IRdmTableNaturalColumn asNaturalColumn(IRdmDataSetColumn column);
  
  IRdmTableNaturalColumn asHiddenNaturalColumn(IRdmDataSetColumn column);

  /**
   * The natural columns that identify a row.
   */
  IRdmTableNaturalColumn[] getKeyColumns();
  
}
