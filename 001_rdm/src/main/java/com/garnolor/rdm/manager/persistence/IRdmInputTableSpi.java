/*
 * Declares how an input table's data is merged within a caller's transaction, with messages going
 * to the passed warns collection and RdmExecException as the declared failure. It also exposes the
 * table's key columns as an array.
 */
package com.garnolor.rdm.manager.persistence;

import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.exceptions.RdmExecException;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;

public interface IRdmInputTableSpi {
    
	void mergeData(IRdmTransaction tx, IRdmServerMessages<RdmMessageTO> warns) throws RdmExecException;

	IRdmTableNaturalColumn[] getKeyColumns();
	
}
