/*
 * Describes an enrichment outcome: an error text, together with the data to save, keyed by column.
 */
package com.garnolor.rdm.manager.validations;

import com.garnolor.rdm.manager.data.IRdmColumn;
import com.garnolor.rdm.manager.data.RdmSaveField;

import java.util.Map;

public interface IRdmEnrichedResult {
    
    String getError();
    Map<IRdmColumn, RdmSaveField> getEnrichedData();
}
