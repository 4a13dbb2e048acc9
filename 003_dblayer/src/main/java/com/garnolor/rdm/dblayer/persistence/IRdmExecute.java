package com.garnolor.rdm.dblayer.persistence;

/**
 * A statement with 1-based bind parameters; execute returns the count of affected rows.
 */
public interface IRdmExecute {
	void setValue(int index, Object value, RdmColumnType type);

	long execute();
}
