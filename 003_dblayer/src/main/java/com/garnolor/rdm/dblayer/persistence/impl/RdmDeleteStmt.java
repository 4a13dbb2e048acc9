/*
 * Deletes the rows of a table whose key column equals a given value. The SQL is built once in the
 * constructor from the layer's SQL names for the table and the key column, and each call goes
 * through the base statement's run.
 */
package com.garnolor.rdm.dblayer.persistence.impl;

import com.garnolor.rdm.dblayer.persistence.IRdmDeleteStmt;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer.IRdmPhysicalTable;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect.RdmSelectParameter;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.sql.IRdmSqlConnectionSource;

import java.util.Collections;

/**
 * delete from table where key = ?
 */
public class RdmDeleteStmt extends RdmStatement implements IRdmDeleteStmt {
	private final IRdmTableNaturalColumn keyColumn;
	private final String sql;

	public RdmDeleteStmt(RdmPersistenceLayer layer, IRdmSqlConnectionSource connectionSource, IRdmPhysicalTable table,
			IRdmTableNaturalColumn keyColumn) {
		super(layer, connectionSource);
		this.keyColumn = keyColumn;
		this.sql = "delete from " + layer.adaptTable(table).getSqlName() + " where " + layer.adaptColumn(keyColumn).getSqlName() + " = ?";
	}

	@Override
	public long delete(long key) {
		// The key is bound as an Integer for an INTEGER column and as a Long otherwise; for
		// example, key 5 on an INTEGER column binds Integer 5.
		Object value = keyColumn.getType() == com.garnolor.rdm.dblayer.persistence.RdmColumnType.INTEGER ? (Object) Integer.valueOf((int) key)
				: Long.valueOf(key);
		return run(sql, Collections.singletonList(new RdmSelectParameter(keyColumn.getType(), value)));
	}
}
