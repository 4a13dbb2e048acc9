package com.garnolor.rdm.dblayer.register;

/**
 * An index to create over columns of the table.
 */
public interface IIndex {
	String name();

	boolean isUnique();

	Iterable<? extends IColumn> columns();
}
