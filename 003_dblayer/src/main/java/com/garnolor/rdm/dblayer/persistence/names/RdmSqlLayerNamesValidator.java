package com.garnolor.rdm.dblayer.persistence.names;

import com.garnolor.rdm.dblayer.register.TablesRegister;

/**
 * Tells whether a configured table or column name is free: not reserved by the register or by
 * any registered part of the system.
 */
public class RdmSqlLayerNamesValidator {
	private final RdmReservedNamesCollection reserved = new RdmReservedNamesCollection();

	public RdmSqlLayerNamesValidator() {
		register(TablesRegister.getReservedNames());
	}

	public synchronized void register(IRdmReservedNames names) {
		names.getTableNames().forEach(reserved::registerTableName);
		names.getColumnNames().forEach(reserved::registerColumnName);
	}

	public synchronized boolean isValidColumnName(String name) {
		return name != null && !name.isEmpty() && !reserved.getColumnNames().contains(name);
	}

	public synchronized boolean isValidTableName(String name) {
		return name != null && !name.isEmpty() && !reserved.getTableNames().contains(name);
	}
}
