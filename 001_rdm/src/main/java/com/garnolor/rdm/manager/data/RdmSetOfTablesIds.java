/*
 * Gathers row ids per table name along with the set of table names, so a table stays registered
 * even when it has null or no ids. add fills both structures and the getters read them back.
 * createSubset builds a new instance that holds only the chosen tables and their ids.
 */
package com.garnolor.rdm.manager.data;

import com.garnolor.dqc.commons.util.MultiHashMap;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RdmSetOfTablesIds {

	private final MultiHashMap<String,Long> tableGpks = new MultiHashMap<String,Long>();
	private final Set<String> tableNames = new HashSet<String>();



	public Collection<String> getTables() {
		return tableNames;
	}



	public List<Long> getGpks(String tableName) {
		return tableGpks.get(tableName);
	}



	public void add(String tableName,Long[] ids) {
		if(ids != null) {
			for (Long id : ids) {
				tableGpks.put(tableName, id);
			}
		}
		tableNames.add(tableName);
	}



	/**
	 * Returns this instance when tableNames is null, otherwise a new set restricted to the given tables.
	 */
	public RdmSetOfTablesIds createSubset(Collection<String> tableNames) {
		if(tableNames == null) return this;
		RdmSetOfTablesIds sub = new RdmSetOfTablesIds();
		for (String tn : tableNames) {
			// Tables without ids are still listed in the subset.
			sub.tableNames.add(tn);
			List<Long> gpks = tableGpks.get(tn);
			if(gpks != null)
				sub.tableGpks.putAll(tn, gpks);
		}
		return sub;
	}

}
