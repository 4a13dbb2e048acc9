package com.garnolor.rdm.dblayer.persistence;

import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.register.ISqlColumn;

/**
 * What the layer's own statement classes need: SQL names of tables and the register's view of a
 * column.
 */
public interface IRdmStatementsInternal {
	IRdmSqlBuilder.IRdmSqlBuilderNamedItem adaptTable(IRdmPersistenceLayer.IRdmPhysicalTable table);

	IRdmSqlBuilder.IRdmSqlBuilderNamedItem adaptColumn(IRdmTableNaturalColumn column);

	/**
	 * The column as the database has it (JDBC type, size, decimals).
	 */
	ISqlColumn adaptColumnToSqlColumn(IRdmPersistenceLayer.IRdmPhysicalTable table, IRdmTableNaturalColumn column);
}
