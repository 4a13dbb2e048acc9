/*
 * Holds the descriptions of each difference between a table definition and the existing table. The
 * table counts as changed exactly when the list is not empty; NONE is the shared empty instance.
 */
package com.garnolor.rdm.dblayer.persistence.impl;

import com.garnolor.rdm.dblayer.persistence.diff.IRdmTableDiff;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The differences found between a definition and the existing table.
 */
public class RdmTableDiff implements IRdmTableDiff {
	public static final RdmTableDiff NONE = new RdmTableDiff(Collections.emptyList());

	private final List<String> differences;

	public RdmTableDiff(List<String> differences) {
		// Copying and then wrapping means later changes to the caller's list don't show here, and
		// readers cannot modify the list.
		this.differences = Collections.unmodifiableList(new ArrayList<>(differences));
	}

	@Override
	public boolean changed() {
		return !differences.isEmpty();
	}

	@Override
	public List<String> getDifferences() {
		return differences;
	}

	@Override
	public String toString() {
		return differences.toString();
	}
}
