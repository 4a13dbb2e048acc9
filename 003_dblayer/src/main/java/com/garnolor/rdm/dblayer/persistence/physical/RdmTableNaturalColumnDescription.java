/*
 * Pairs a column with a flag for whether it may hold null. The name and type getters read through
 * to the wrapped column on every call, so they follow the column's current values.
 */
package com.garnolor.rdm.dblayer.persistence.physical;

import com.garnolor.rdm.dblayer.persistence.RdmColumnType;

/**
 * A column together with whether it may hold null.
 */
public class RdmTableNaturalColumnDescription {
	private final IRdmTableNaturalColumn column;
	private final boolean nullable;

	public RdmTableNaturalColumnDescription(IRdmTableNaturalColumn column, boolean nullable) {
		this.column = column;
		this.nullable = nullable;
	}

	public IRdmTableNaturalColumn getColumn() {
		return column;
	}

	public boolean isNullable() {
		return nullable;
	}

	/**
	 * Reads from the wrapped column on each call, so a null column fails here with a
	 * NullPointerException rather than in the constructor.
	 */
	public String getName() {
		return column.getName();
	}

	public RdmColumnType getType() {
		return column.getType();
	}
}
