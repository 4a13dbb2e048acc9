/*
 * Holds a system name, that system's columns and one row, exposed through getters.
 */
package com.garnolor.rdm.manager.data;

public class RdmRequiredStatement {

	private final String system;
	private final RdmColumn[] systemColumns;
	private final RdmRow row;

	public RdmRequiredStatement(String system, RdmColumn[] systemColumns, RdmRow row, RdmTable table) {
		this.system = system;
		// The array is kept by reference, so later changes by the caller show through
		// getSystemColumns.
		this.systemColumns = systemColumns;
		this.row = row;
	}

	public String getSystem() {
		return system;
	}

	public RdmColumn[] getSystemColumns() {
		return systemColumns;
	}

	public RdmRow getRow() {
		return row;
	}

}
