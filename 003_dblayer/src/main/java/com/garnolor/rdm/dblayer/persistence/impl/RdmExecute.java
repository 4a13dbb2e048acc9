package com.garnolor.rdm.dblayer.persistence.impl;

import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.sql.IRdmSqlConnectionSource;

/**
 * A statement built in a builder; its text is read when it is executed, and it can be executed
 * again with other values.
 */
public class RdmExecute extends RdmStatement implements IRdmExecute {
	private final IRdmSqlBuilder sql;
	private final RdmIndexedValues values = new RdmIndexedValues();

	public RdmExecute(RdmPersistenceLayer layer, IRdmSqlConnectionSource connectionSource, IRdmSqlBuilder sql) {
		super(layer, connectionSource);
		this.sql = sql;
	}

	@Override
	public void setValue(int index, Object value, RdmColumnType type) {
		values.set(index, value, type);
	}

	@Override
	public long execute() {
		return run(sql.getText(), values.get());
	}
}
