package com.garnolor.rdm.model.alterer.setup;

import com.garnolor.rdm.model.alterer.PhysicalDbTableInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The physical tables of one entity, grouped: the entity's own tables under {@link #DEFAULT_GROUP},
 * the tables of its inputs under other names ("import", "input"). Tables of a group are paired with
 * the tables of the same group of the other model.
 */
public class EntityAlterConfig<T> {

	/** Group of the entity's own tables; only their columns are the entity's columns. */
	public static final String DEFAULT_GROUP = "default";

	private final String name;
	private final Map<String, List<PhysicalDbTableInfo<T>>> tables = new LinkedHashMap<>();

	public EntityAlterConfig(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return group name to its tables, groups in the order of their first table
	 */
	public Map<String, List<PhysicalDbTableInfo<T>>> getTables() {
		return tables;
	}

	public void addDefaultTableInfo(PhysicalDbTableInfo<T> info) {
		addTableInfo(DEFAULT_GROUP, info);
	}

	public void addTableInfo(String group, PhysicalDbTableInfo<T> info) {
		tables.computeIfAbsent(group, g -> new ArrayList<>()).add(info);
	}

	@Override
	public String toString() {
		return name;
	}
}
