package com.garnolor.rdm.manager.data;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>RdmRowResultSet class.</p>
 *
 */
public class RdmRowResultSet {
	/**
	 * Null when built with the needsFilter constructor.
	 */
	private final List<RdmRow> rows;
	private final boolean needsFilter;

	/**
	 * <p>Getter for the field <code>rows</code>.</p>
	 *
	 * @return a {@link java.util.List} object.
	 */
	public List<RdmRow> getRows() {
		return rows;
	}

	/**
	 * <p>isNeedsFilter.</p>
	 *
	 * @return a boolean.
	 */
	public boolean isNeedsFilter() {
		return needsFilter;
	}

	/**
	 * <p>Constructor for RdmRowResultSet.</p>
	 *
	 * @param rows a {@link java.util.List} object.
	 */
	public RdmRowResultSet(List<RdmRow> rows) {
		// Keeps the caller's list itself, so add goes into that list.
		this.rows = rows;
		this.needsFilter = false;
	}

	/**
	 * <p>Constructor for RdmRowResultSet.</p>
	 *
	 * @param needsFilter a boolean.
	 */
	public RdmRowResultSet(boolean needsFilter) {
		// Builds no rows; getRows returns null.
		this.needsFilter = needsFilter;
		this.rows = null;
	}

	/**
	 * <p>Constructor for RdmRowResultSet.</p>
	 */
	public RdmRowResultSet() {
		rows = new ArrayList<RdmRow>();
		needsFilter = false;
	}

	/**
	 * <p>add.</p>
	 *
	 * @param row a {@link com.garnolor.rdm.manager.data.RdmRow} object.
	 */
	public void add(RdmRow row) {
		rows.add(row);
	}
}
