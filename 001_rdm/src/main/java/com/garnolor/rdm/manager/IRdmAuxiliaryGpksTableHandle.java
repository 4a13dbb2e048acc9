/*
 * Extends the pooled table handle of RdmIdsAuxiliaryTablesPool with access to two natural columns,
 * the Ggid column and the Gpk column.
 */
package com.garnolor.rdm.manager;

import com.garnolor.rdm.dblayer.persistence.RdmIdsAuxiliaryTablesPool;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;

public interface IRdmAuxiliaryGpksTableHandle extends RdmIdsAuxiliaryTablesPool.IRdmTableHandle {
	
	IRdmTableNaturalColumn getGgidColumn();
	
	IRdmTableNaturalColumn getGpkColumn();

}
