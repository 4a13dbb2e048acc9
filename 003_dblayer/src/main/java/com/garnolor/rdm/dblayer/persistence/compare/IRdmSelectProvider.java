package com.garnolor.rdm.dblayer.persistence.compare;

import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmTableNaturalColumnDescription;

/**
 * The source of RdmHistoryCompareProducer: the rows confirmed by one confirm number and how the
 * columns of the compare table map to the columns of that select.
 */
public interface IRdmSelectProvider {
	/**
	 * The select column filling the key column of the compare table.
	 */
	RdmTableNaturalColumnDescription getKeyColumn(RdmTableNaturalColumnDescription keyColumn);

	/**
	 * The data column for a column of the compare table; null when it is none.
	 */
	IRdmTableNaturalColumn getDataColumn(IRdmTableNaturalColumn column);

	/**
	 * The name under which the select returns a source column.
	 */
	IRdmTableNaturalColumn getColumn(IRdmTableNaturalColumn column);

	/**
	 * Appends the select of the rows confirmed by hcn.
	 */
	void appendSelect(IRdmStatements.IRdmSqlSelectBuilder b, long hcn);
}
