/*
 * Describes one physical table: its name, its columns, its primary-key columns, and a mutable
 * table handle that stays null until set, as the alterer constructor does for source tables. The
 * column list is stored as given, while the primary-key columns are copied into an internal list,
 * so a null pkColumns argument makes construction fail.
 */
package com.garnolor.rdm.model.alterer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PhysicalDbTableInfo<T> {
	private final String name;
	private final List<? extends ITableColumn<T>> columns;
	private final Collection<ITableColumn<T>> pkColumns = new ArrayList<>();
	
	private ITableCreator.ITableHandle tableHandle;
	
	public PhysicalDbTableInfo(String name, List<? extends ITableColumn<T>> columns,
			Collection<? extends ITableColumn<T>> pkColumns) {
		this.name = name;
		this.columns = columns;
		this.pkColumns.addAll(pkColumns);
	}

	public String getName() {
		return name;
	}

	public List<? extends ITableColumn<T>> getColumns() {
		return columns;
	}

	public Collection<ITableColumn<T>> getPkColumns() {
		return pkColumns;
	}

	public ITableCreator.ITableHandle getTableHandle() {
		return tableHandle;
	}

	public void setTableHandle(ITableCreator.ITableHandle tableHandle) {
		this.tableHandle = tableHandle;
	}
		
}
