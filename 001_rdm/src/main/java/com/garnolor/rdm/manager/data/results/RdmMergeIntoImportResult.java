/*
 * Result type for a merge-into import; adds nothing to its base.
 */
package com.garnolor.rdm.manager.data.results;

import com.garnolor.rdm.manager.RdmOperationChangingTablesResult;

public class RdmMergeIntoImportResult extends RdmOperationChangingTablesResult{
}
