/*
 * Read-only view of one source column from an input, used to show that column and, when it is
 * mapped, the table column it feeds.
 */
package com.garnolor.rdm.proxy;

import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.manager.data.RdmInputColumn;

public class RdmInputColumnProxy {

	private final RdmInputColumn inputColumn;

	public RdmInputColumnProxy(RdmInputColumn inputColumn) {
		this.inputColumn = inputColumn;
	}

	public String getSystem() {
		return inputColumn.getInput().getName();
	}

	/**
	 * Name of source column.
	 */
	public String getName() {
		return inputColumn.getName();
	}

	public String getLabel() {
		// Shows the mapped column's label when there is one; otherwise it falls back to the source
		// column name.
		return inputColumn.getMappedColumn() != null ? inputColumn.getMappedColumn().getLabel() : getName();
	}

	public boolean isMapped() {
		return inputColumn.getMappedColumn() != null;
	}

	public RdmColumnType getType() {
		return inputColumn.getType();
	}

	public String getInputName() {
		return inputColumn.getInput().getName();
	}

	public String getMappedName() {
		// Gives null for an unmapped column, matching isMapped returning false.
		return inputColumn.getMappedColumn() != null ? inputColumn.getMappedColumn().getName() : null;
	}

    public String getMappedTableName() {
        // Read from the input's table rather than from the mapped column, so it gives a value even
        // when the column is unmapped.
        return inputColumn.getInput().getTable().getName();
    }
}
