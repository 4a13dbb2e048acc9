/*
 * Declares adapters that wrap a column or a physical table as an item with a settable SQL name,
 * plus a column generator from name objects.
 */
package com.garnolor.rdm.dblayer.persistence;

import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;

public interface IRdmSqlBuilderNamedItemAdapter {
	IRdmSqlBuilder.IRdmSqlBuilderNamedItem adaptColumn(IRdmTableNaturalColumn column);
	IRdmSqlBuilder.IRdmSqlBuilderNamedItem adaptTable(IRdmPersistenceLayer.IRdmPhysicalTable table);
	IRdmTableNaturalColumn[] generateNonExistingColumns(Object[] colNames);
}
