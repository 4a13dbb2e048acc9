package com.garnolor.rdm.manager;

import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.manager.data.RdmTable;

import java.util.Collection;
import java.util.Date;

/**
 * Receives the confirmed tables with their history confirm number, confirm time and session.
 */
public interface IRdmConfirmListener {
	void confirmed(Collection<RdmTable> confirmedTables, long hcn, Date at, RdmSession session) throws RdmException;
}
