package com.garnolor.rdm.dblayer.persistence.impl;

import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.register.IRdmTableDefinitionValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A table definition of the layer: logical name, columns in registration order, primary key and
 * indices. The SQL name is set when the table is ensured (the register's name); before that it
 * is the lowercased logical name. toString gives the SQL name.
 */
public class RdmDbPhysicalTable implements IRdmPersistenceLayer.IRdmPhysicalTable, IRdmSqlBuilder.IRdmSqlBuilderNamedItem {
	private final String name;
	private final IRdmTableDefinitionValidator validator;
	private final Map<String, IRdmTableNaturalColumn> columns = new LinkedHashMap<>();
	private final List<IRdmTableNaturalColumn> pkColumns = new ArrayList<>();
	private final List<IRdmPersistenceLayer.IRdmPhysicalIndex> indices = new ArrayList<>();
	private volatile String sqlName;
	/**
	 * The name the register knows the table by: the logical name, or the temporary name of a
	 * table made by ensureTmpTable.
	 */
	private volatile String registerName;

	public RdmDbPhysicalTable(String name, IRdmTableDefinitionValidator validator) {
		this.name = name;
		this.validator = validator;
		this.registerName = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getSqlName() {
		String s = sqlName;
		return s != null ? s : name.toLowerCase();
	}

	@Override
	public void setSqlName(String sqlName) {
		this.sqlName = sqlName;
	}

	public String getRegisterName() {
		return registerName;
	}

	public void setRegisterName(String registerName) {
		this.registerName = registerName;
	}

	@Override
	public synchronized IRdmTableNaturalColumn registerColumn(String natName, RdmColumnType type, Integer maxLen, boolean pk, boolean autoIncrement) {
		IRdmTableNaturalColumn c = registerColumn(natName, type, maxLen);
		if (pk) {
			setColumnPk(true, c);
		}
		return c;
	}

	/**
	 * A name registered before gives the column registered then.
	 */
	@Override
	public synchronized IRdmTableNaturalColumn registerColumn(String natName, RdmColumnType type, Integer maxLen) {
		IRdmTableNaturalColumn c = columns.get(natName.toLowerCase());
		if (c == null) {
			c = new RdmTableNaturalColumn(natName, type, maxLen);
			columns.put(natName.toLowerCase(), c);
		}
		return c;
	}

	/**
	 * Adds a column object (shared by tables of a set); a column of the same name is replaced.
	 */
	public synchronized void addColumn(IRdmTableNaturalColumn column) {
		columns.put(column.getName().toLowerCase(), column);
	}

	public synchronized boolean hasColumn(String natName) {
		return columns.containsKey(natName.toLowerCase());
	}

	/**
	 * Without multipleKeys the column becomes the only key column. A column not yet in the
	 * table is added to it.
	 */
	@Override
	public synchronized void setColumnPk(boolean multipleKeys, IRdmTableNaturalColumn column) {
		if (!columns.containsKey(column.getName().toLowerCase())) {
			addColumn(column);
		}
		if (!multipleKeys) {
			pkColumns.clear();
		}
		if (!pkColumns.contains(column)) {
			pkColumns.add(column);
		}
		if (column instanceof RdmTableNaturalColumn) {
			((RdmTableNaturalColumn) column).setPrimaryKey(true);
		}
	}

	@Override
	public synchronized IRdmTableNaturalColumn[] getColumns() {
		return columns.values().toArray(IRdmTableNaturalColumn.EMPTY_ARRAY);
	}

	@Override
	public synchronized IRdmTableNaturalColumn[] getPkColumns() {
		return pkColumns.toArray(IRdmTableNaturalColumn.EMPTY_ARRAY);
	}

	/**
	 * @return the column of that name (compared without regard to case), or null
	 */
	@Override
	public synchronized IRdmTableNaturalColumn getColumn(String name) {
		return name == null ? null : columns.get(name.toLowerCase());
	}

	/**
	 * Gives every column a distinct SQL name that the database accepts, made from its name, for
	 * columns that never get one from the register (e.g. view aliases).
	 */
	@Override
	public synchronized void generateSqlNamesToColumns() {
		Set<String> used = new HashSet<>();
		for (IRdmTableNaturalColumn c : columns.values()) {
			if (!(c instanceof IRdmSqlBuilder.IRdmSqlBuilderNamedItem)) {
				continue;
			}
			String base = sanitize(c.getName());
			if (Boolean.FALSE.equals(validator.checkColumnName(base))) {
				base = "c_" + base;
			}
			String candidate = base;
			int i = 1;
			while (used.contains(candidate)) {
				candidate = base + (i++);
			}
			used.add(candidate);
			((IRdmSqlBuilder.IRdmSqlBuilderNamedItem) c).setSqlName(candidate);
		}
	}

	static String sanitize(String name) {
		StringBuilder b = new StringBuilder();
		for (char ch : name.toLowerCase().toCharArray()) {
			b.append((ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9') || ch == '_' ? ch : '_');
		}
		if (b.length() == 0 || !(b.charAt(0) >= 'a' && b.charAt(0) <= 'z') && b.charAt(0) != '_') {
			b.insert(0, 'c');
		}
		return b.length() > 60 ? b.substring(0, 60) : b.toString();
	}

	@Override
	public synchronized void createIndex(String indexName, Collection<IRdmTableNaturalColumn> indexColumns, boolean unique) {
		final List<IRdmTableNaturalColumn> cols = Collections.unmodifiableList(new ArrayList<>(indexColumns));
		indices.add(new IRdmPersistenceLayer.IRdmPhysicalIndex() {
			@Override
			public Collection<IRdmTableNaturalColumn> columns() {
				return cols;
			}

			@Override
			public boolean isUnique() {
				return unique;
			}

			@Override
			public String name() {
				return indexName;
			}
		});
	}

	@Override
	public synchronized Collection<IRdmPersistenceLayer.IRdmPhysicalIndex> getIndices() {
		return Collections.unmodifiableList(new ArrayList<>(indices));
	}

	@Override
	public synchronized boolean hasPrimaryKeyOn(IRdmTableNaturalColumn[] sourceColumns) {
		return sourceColumns != null && sourceColumns.length == pkColumns.size()
				&& new HashSet<>(pkColumns).equals(new HashSet<>(Arrays.asList(sourceColumns)));
	}

	@Override
	public String toString() {
		return getSqlName();
	}
}
