package com.garnolor.rdm.dblayer.persistence;

/**
 * Deletes the rows whose key column equals the value.
 */
public interface IRdmDeleteStmt {
	long delete(long key);
}
