/*
 * Immutable summary line that pairs a table's name and display label with a count. Only getters
 * expose the values.
 */
package com.garnolor.rdm.manager.data;

public class RdmRequiredStatementsTableSummaryRow {

	private final long count;
	private final String tableName;
	private final String tableLabel;

	public RdmRequiredStatementsTableSummaryRow(String tableName, String tableLabel, long count) {
		super();
		this.tableName = tableName;
		this.count = count;
		this.tableLabel = tableLabel;
	}

	public String getTableName() {
		return tableName;
	}

	public long getCount() {
		return count;
	}

	public String getTableLabel() {
		return tableLabel;
	}
}
