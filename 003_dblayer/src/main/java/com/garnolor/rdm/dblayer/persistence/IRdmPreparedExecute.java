/*
 * Extends the execute contract with two ways of finishing a prepared execution.
 */
package com.garnolor.rdm.dblayer.persistence;

public interface IRdmPreparedExecute extends IRdmExecute {
	void finish();

	void safeFinish();
}
