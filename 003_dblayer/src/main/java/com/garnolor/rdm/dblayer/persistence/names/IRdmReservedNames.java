package com.garnolor.rdm.dblayer.persistence.names;

import java.util.Collection;

/**
 * Table and column names the system itself uses; configured names must avoid them.
 */
public interface IRdmReservedNames {
	Collection<String> getTableNames();

	Collection<String> getColumnNames();
}
