/*
 * Describes a column by its name, type value and database size.
 */
package com.garnolor.rdm.model.alterer;

public interface ITableColumn<T> {
	String getName();

	T getType();

	Integer getDbSizeType();
}
