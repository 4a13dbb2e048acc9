package com.garnolor.rdm.dblayer.persistence;

import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;

import java.util.Map;

/**
 * Inserts one row per call; columns missing from the map are inserted as null.
 */
public interface IRdmInsertStmt {
	long insert(Map<IRdmTableNaturalColumn, Object> values);
}
