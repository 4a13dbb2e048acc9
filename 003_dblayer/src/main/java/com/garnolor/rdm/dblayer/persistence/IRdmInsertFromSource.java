package com.garnolor.rdm.dblayer.persistence;

import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;

/**
 * Bulk load of rows into one table.
 */
public interface IRdmInsertFromSource {
	void execute(Iterable<IRdmInsertRow> rows);

	interface IRdmInsertRow {
		Object getValue(IRdmTableNaturalColumn column);
	}
}
