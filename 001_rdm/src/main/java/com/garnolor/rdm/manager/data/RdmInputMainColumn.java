/*
 * Represents a column of the main input view in one of two modes: bound to a main column together
 * with the input columns that feed it, or standing for a single input column alone. Name and type
 * come from the main column when present, otherwise from the input column. containsField uses the
 * same split to tell which row fields belong to this column.
 */
package com.garnolor.rdm.manager.data;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;

import java.util.Collections;
import java.util.List;

/**
 * Column for main.
 */
public class RdmInputMainColumn {

	private final List<RdmInputColumn> inputColumns;
	private final IRdmColumn column;
	private final RdmInputColumn inputColumn;

	public RdmInputMainColumn(IRdmColumn column, List<RdmInputColumn> inputColumns) {
		AssertUtil.assertNotNull(column, "Internal error.");
		this.column = column;
		this.inputColumns = inputColumns;
		this.inputColumn = null;
	}

	/**
	 * Input-only mode: the list holds just this column and cannot be modified.
	 */
	public RdmInputMainColumn(RdmInputColumn inputColumn) {
		this.column = null;
		this.inputColumns = Collections.singletonList(inputColumn);
		this.inputColumn = inputColumn;
	}

	public RdmColumnType getType(){
		if (column != null) {
			return column.getType();
		}else {
			return inputColumn.getType();
		}
	}


	public String getName() {
		if (column != null) {
			return column.getName();
		}else {
			return inputColumn.getName();
		}
	}



	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("name:'").append(this.getName()).append("'");
		if(this.getInputName()!=null) {
			b.append(" input:'").append(this.getInputName()).append("'");
		}
		if (column != null) {
			b.append(" mapped column:'").append(column.getName()).append("'");
		}
		if (inputColumn != null) {
			b.append(" input column:'").append(inputColumn.toString()).append("'");
		}else {
			b.append("input columns:'").append(inputColumns).append("'");
		}
		return b.toString();
	}

	/**
	 * Returns null in main-column mode, since no single input is involved.
	 */
	public String getInputName() {
		if(inputColumn==null) {
			return null;
		}
		return inputColumn.getInput().getName();
	}

	/**
	 * Matches by reference, not equality, against whichever side this column is bound to.
	 */
	public boolean containsField(RdmInputMainRow.RdmMainInputField f) {
		return (column != null && f.getColumn() == column) || (inputColumn != null && f.getInputColumn() == inputColumn);
	}

}
