/*
 * Ordered list of a row's fields with lookup by name and filtering of the label fields. Insertion
 * order is kept throughout.
 */
package com.garnolor.rdm.manager.data;

import com.garnolor.rdm.manager.config.RdmDisplayMode;

import java.util.ArrayList;
import java.util.List;

public class RdmRowData {
	private final List<RdmField> fields = new ArrayList<>();

	/**
	 * Linear scan in which the first field with a matching name wins. A missing name throws rather
	 * than returning null, so check hasField first when absence is possible.
	 */
	public RdmField getField(String name) {
		for (final RdmField f : getFields()) {
			if (f.getName().equals(name)) {
				return f;
			}
		}
		throw new IllegalStateException("Internal error, cannot find field '" + name + "'.");
	}

	public void add(RdmField f) {
		getFields().add(f);
	}

	public boolean hasField(String name) {
		// A null or absent name yields false here instead of an exception.
		if (getFields() == null || getFields().isEmpty() || name == null) {
			return false;
		}

		for (final RdmField f : getFields()) {
			// Calling equals on name tolerates fields whose name is null.
			if (name.equals(f.getName())) {
				return true;
			}
		}
		return false;
	}


	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		for (RdmField f : getFields()) {
			b.append(f.toString()).append("|||");
		}
		return b.toString();
	}

	public List<RdmField> getFields() {
		return fields;
	}

	/**
	 * Keeps list order. When no field has LABEL display mode, the result is an empty array.
	 */
	public RdmField[] getLabel() {
		List<RdmField> labels = new ArrayList<RdmField>();
		for (RdmField c : fields) {
			if (RdmDisplayMode.LABEL.equals(c.getColumn().getDisplayMode())) {
				labels.add(c);
			}
		}

		return labels.toArray(new RdmField[0]);
	}
}
