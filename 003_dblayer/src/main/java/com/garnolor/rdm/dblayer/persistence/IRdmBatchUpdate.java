package com.garnolor.rdm.dblayer.persistence;

/**
 * The update-from statement of IRdmTransaction.createUpdate; hints are written into its text.
 */
public interface IRdmBatchUpdate extends IRdmExecute {
	IRdmBatchUpdate hints(IRdmSqlHints hints);
}
