/*
 * Holds one input row for the main view: an ordered list of fields, each bound either to a main
 * column or to an input column, plus identifying numbers, an edit state, a set of tags and a list
 * of dependent rows. The row's source supplies its input name and row type. Callers append fields
 * with addField and later find them either by name and input name or by an RdmInputMainColumn; in
 * both cases the first matching field wins.
 */
package com.garnolor.rdm.manager.data;

import com.garnolor.dqc.commons.util.reflect.ObjectUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RdmInputMainRow {

	/**
	 * Kept in insertion order; duplicates are allowed and lookups return the first match.
	 */
	private final List<RdmMainInputField> fields = new ArrayList<>();

	private final RdmInputMainRowSource inputSource;

	private final List<RdmInputMainRow> dependentRows = new ArrayList<>();

	/**
	 * Set by callers through setDependentRowsCount and not derived from dependentRows, so it can
	 * differ from that list's size.
	 */
	private long dependentRowsCount;

	private final Long gpk;

	private final Long ggid;

	private final Long hcn;

	private final RdmRowEditState editState;

	private final Long inputId;

	private final Set<String> tags = new HashSet<>();


	/**
	 * Each constructor sets exactly one of column and inputColumn; the other stays null.
	 */
	public static class RdmMainInputField {

		private final Object value;

		private final RdmInputColumn inputColumn;

		private final RdmColumn column;

		private final boolean changed;

		public RdmMainInputField(RdmInputColumn inputColumn, Object value, boolean changed) {
			this.inputColumn = inputColumn;
			this.value = value;
			this.changed = changed;
			this.column = null;
		}

		public RdmMainInputField(RdmColumn column, Object value, boolean changed) {
			this.column = column;
			this.changed = changed;
			this.inputColumn = null;
			this.value = value;
		}

		public Object getValue() {
			return value;
		}

		public RdmInputColumn getInputColumn() {
			return inputColumn;
		}

		public RdmColumn getColumn() {
			return column;
		}

		@Override
		public String toString() {
			StringBuilder b = new StringBuilder();
			if (column != null) {
				b.append(column);
			} else {
				b.append(inputColumn);
			}
			b.append(':');
			b.append(value);
			return b.toString();
		}

		public boolean isChanged() {
			return changed;
		}
	}

	public RdmInputMainRow(RdmInputMainRowSource inputSource, Long gpk, Long ggid, RdmRowEditState editState, Long inputId, Long hcn) {
		this.inputSource = inputSource;
		this.gpk = gpk;
		this.ggid = ggid;
		this.editState = editState;
		this.inputId = inputId;
		this.hcn = hcn;
	}


	public void addField(RdmColumn column, Object value, boolean changed) {
		fields.add(new RdmMainInputField(column, value, changed));
	}


	/**
	 * Fields on input columns are always recorded as unchanged.
	 */
	public void addField(RdmInputColumn column, Object value) {
		fields.add(new RdmMainInputField(column, value, false));
	}


	public List<RdmMainInputField> getFields() {
		return fields;
	}


	/**
	 * Tries three rules per field. A main-column field matches when the requested input name
	 * equals this row's own input name and the column names agree. An input column with a mapped
	 * column matches on its input's name and the mapped column's name. An unmapped input column
	 * matches on its input's name and its own name.
	 */
	public RdmMainInputField getField(String name, String inputName) {
		for (RdmMainInputField f : fields) {
			if (ObjectUtils.objectsEqual(inputName, getInputName()) && f.column != null && f.column.getName().equals(name)) {
				return f;
			}

			if (f.inputColumn != null && f.inputColumn.getMappedColumn() != null && f.inputColumn.getInput().nameEquals(inputName) && f
					.inputColumn.getMappedColumn().getName().equals(name)) {
				return f;
			}

			if (f.inputColumn != null && f.inputColumn.getMappedColumn() == null && f.inputColumn.getInput().nameEquals(inputName) && f.inputColumn
					.getName().equals(name)) {
				return f;
			}
		}
		return null;
	}

	public RdmMainInputField getField(RdmInputMainColumn c) {
		for (RdmMainInputField f : fields) {
			if (c.containsField(f)) {
				return f;
			}
		}
		return null;
	}


	public Long getGpk() {
		return gpk;
	}

	/**
	 * Built from a name (type REPRESENTANT), from a table (type NORMAL) or from a table input with
	 * a caller-given type; only one of the three references is set.
	 */
	public static class RdmInputMainRowSource {
		private final RdmTableInput tableInput;
		private final RdmTable table;
		private final String name;
		private final RdmInputRowType type;


		public RdmInputMainRowSource(String name) {
			this.name = name;
			this.table = null;
			this.tableInput = null;
			this.type = RdmInputRowType.REPRESENTANT;
		}

		public RdmInputMainRowSource(RdmTable table) {
			this.table = table;
			this.tableInput = null;
			this.name = null;
			this.type = RdmInputRowType.NORMAL;
		}

		public RdmInputMainRowSource(RdmTableInput tableInput, RdmInputRowType type) {
			this.tableInput = tableInput;
			this.table = null;
			this.name = null;
			this.type = type;
		}

		/**
		 * A source built from a table has neither tableInput nor name, so this returns null.
		 */
		public String getInputName() {
			if (tableInput != null) {
				return tableInput.getName();
			}
			return name;
		}

		public RdmInputRowType getType() {
			return type;
		}

		@Override
		public String toString() {
			return getInputName();
		}

	}

	public String getInputName() {
		return inputSource.getInputName();
	}


	public void addDependentRow(RdmInputMainRow row) {
		getDependentRows().add(row);
	}

	public List<RdmInputMainRow> getDependentRows() {
		return dependentRows;
	}

	public RdmRowEditState getEditState() {
		return editState;
	}

	public Long getInputId() {
		return inputId;
	}

	public Set<String> getTags() {
		return tags;
	}

	public Long getHcn() {
		return hcn;
	}


	/**
	 * Null is ignored; the set drops duplicate tags.
	 */
	public void addTags(List<String> tags) {
		if (tags != null) {
			this.tags.addAll(tags);
		}
	}

	public RdmInputRowType getType(){
		return this.inputSource.getType();
	}


	/**
	 * Dependent rows print recursively through their own toString, one per line.
	 */
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("input:").append(inputSource).append(":");
		b.append(getEditState()).append(":");
		for (RdmMainInputField f : fields) {
			b.append(f).append(",");
		}
		b.append("\n");
		if (dependentRows.size() > 0) {
			b.append("dependentRows\n");
			for (RdmInputMainRow dr : dependentRows) {
				b.append(dr).append("\n");
			}
		}
		return b.toString();
	}

	public long getDependentRowsCount() {
		return dependentRowsCount;
	}

	public void setDependentRowsCount(long dependentRowsCount) {
		this.dependentRowsCount = dependentRowsCount;
	}

	public Long getGgid() {
		return ggid;
	}
}
