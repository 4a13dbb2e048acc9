package com.garnolor.rdm.dblayer.persistence.impl;

import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer.IRdmPhysicalTable;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmTableNaturalColumn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tables that share columns: a common column is one column object registered in every table of
 * the (sub)set. A name already used in one of the tables gets a number appended.
 */
public class RdmDbPhysicalTablesSet implements IRdmPersistenceLayer.IRdmPhysicalTablesSet {
	private final Map<String, RdmDbPhysicalTable> tables = new LinkedHashMap<>();

	public RdmDbPhysicalTablesSet(RdmPersistenceLayer layer, String... names) {
		for (String n : names) {
			tables.put(n, (RdmDbPhysicalTable) layer.createTable(n));
		}
	}

	@Override
	public IRdmPhysicalTable getTable(String name) {
		return tables.get(name);
	}

	@Override
	public IRdmPersistenceLayer.IRdmPhysicalTablesSubset get(IRdmPhysicalTable... subsetTables) {
		List<RdmDbPhysicalTable> l = new ArrayList<>();
		for (IRdmPhysicalTable t : subsetTables) {
			l.add((RdmDbPhysicalTable) t);
		}
		return new Subset(l);
	}

	@Override
	public IRdmTableNaturalColumn registerCommonColumn(String natName, RdmColumnType type, Integer maxLen) {
		return all().registerCommonColumn(natName, type, maxLen);
	}

	@Override
	public IRdmTableNaturalColumn registerCopyCommonColumn(IRdmTableNaturalColumn src) {
		return all().registerCopyCommonColumn(src);
	}

	@Override
	public IRdmTableNaturalColumn generateNonExistingColumns(String tableNamePrefix, RdmColumnType type) {
		return all().generateNonExistingColumns(tableNamePrefix, type);
	}

	@Override
	public void updateGeneratedColumns() {
		all().updateGeneratedColumns();
	}

	private Subset all() {
		return new Subset(new ArrayList<>(tables.values()));
	}

	private static final class Subset implements IRdmPersistenceLayer.IRdmPhysicalTablesSubset {
		private final List<RdmDbPhysicalTable> tables;

		Subset(List<RdmDbPhysicalTable> tables) {
			this.tables = tables;
		}

		private boolean taken(String name) {
			for (RdmDbPhysicalTable t : tables) {
				if (t.hasColumn(name)) {
					return true;
				}
			}
			return false;
		}

		private String free(String name) {
			String candidate = name;
			int i = 1;
			while (taken(candidate)) {
				candidate = name + (i++);
			}
			return candidate;
		}

		private IRdmTableNaturalColumn add(IRdmTableNaturalColumn c) {
			for (RdmDbPhysicalTable t : tables) {
				t.addColumn(c);
			}
			return c;
		}

		@Override
		public synchronized IRdmTableNaturalColumn registerCommonColumn(String natName, RdmColumnType type, Integer maxLen) {
			return add(new RdmTableNaturalColumn(free(natName), type, maxLen));
		}

		/**
		 * The source column itself when its name is free in all the tables (or they have it
		 * already), else a copy under a numbered name.
		 */
		@Override
		public synchronized IRdmTableNaturalColumn registerCopyCommonColumn(IRdmTableNaturalColumn src) {
			boolean allHaveIt = true;
			boolean anyHasOther = false;
			for (RdmDbPhysicalTable t : tables) {
				IRdmTableNaturalColumn c = t.getColumn(src.getName());
				if (c == null) {
					allHaveIt = false;
				} else if (!c.equals(src)) {
					anyHasOther = true;
				}
			}
			if (allHaveIt && !anyHasOther) {
				return src;
			}
			if (!anyHasOther) {
				return add(src);
			}
			return add(new RdmTableNaturalColumn(free(src.getName()), src.getType(), src.getDbSizeType()));
		}

		/**
		 * A hidden column beside the named one, e.g. "h_code", numbered when taken.
		 */
		@Override
		public synchronized IRdmTableNaturalColumn generateNonExistingColumns(String prefix, RdmColumnType type) {
			return add(new RdmTableNaturalColumn(free("h_" + prefix), type, null));
		}

		/**
		 * Names are made free when a column is generated, so nothing is left to do.
		 */
		@Override
		public void updateGeneratedColumns() {
		}
	}

	@Override
	public String toString() {
		return Arrays.toString(tables.keySet().toArray());
	}
}
