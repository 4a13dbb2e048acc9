/*
 * Gives values keyed by natural table column, and lists the columns that have values.
 */
package com.garnolor.rdm.manager.data;

import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;

import java.util.Collection;

public interface IRdmNaturalColumnsValuesProvider {

	Object getValue(IRdmTableNaturalColumn column);
	
	Collection<IRdmTableNaturalColumn> getColumns();
}
