package com.garnolor.rdm.dblayer.persistence;

/**
 * Collects rows into JDBC batches of the given size; close sends the rest.
 */
public interface IRdmBatchInsertStmt extends IRdmInsertStmt {
	void close();
}
