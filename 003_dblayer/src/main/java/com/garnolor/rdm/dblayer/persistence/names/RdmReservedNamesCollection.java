/*
 * Keeps reserved table and column names in two case-insensitive sorted sets, filled by chained
 * register calls; the getters return read-only views that also show later registrations.
 */
package com.garnolor.rdm.dblayer.persistence.names;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * Reserved names collected by registration; compared without regard to case.
 */
public class RdmReservedNamesCollection implements IRdmReservedNames {
	/**
	 * A second name differing only in case counts as a duplicate and is not added, so the first
	 * spelling registered stays.
	 */
	private final Set<String> tableNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
	private final Set<String> columnNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

	public RdmReservedNamesCollection registerTableName(String name) {
		tableNames.add(name);
		return this;
	}

	public RdmReservedNamesCollection registerColumnName(String name) {
		columnNames.add(name);
		return this;
	}

	@Override
	public Collection<String> getTableNames() {
		return Collections.unmodifiableSet(tableNames);
	}

	@Override
	public Collection<String> getColumnNames() {
		return Collections.unmodifiableSet(columnNames);
	}
}
