package com.garnolor.rdm.dblayer.persistence.diff;

import java.util.List;

/**
 * Differences between a table definition and the table found in the database.
 */
public interface IRdmTableDiff {
	boolean changed();

	/**
	 * One readable line per difference; empty when nothing changed.
	 */
	List<String> getDifferences();
}
