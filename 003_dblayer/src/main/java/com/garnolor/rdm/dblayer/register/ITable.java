package com.garnolor.rdm.dblayer.register;

import java.util.Collection;

/**
 * A table to create: logical name, columns and indices.
 */
public interface ITable {
	String getName();

	Collection<IColumn> getColumns();

	Iterable<IIndex> getIndices();
}
