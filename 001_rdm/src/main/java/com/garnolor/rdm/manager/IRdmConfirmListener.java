package com.garnolor.rdm.manager;

import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.manager.data.RdmTable;

import java.util.Collection;
import java.util.Date;

/**
 * Receives the confirmed tables with their operation id, validity timestamp and session.
 */
public interface IRdmConfirmListener {
	void confirmed(Collection<RdmTable> confirmedTables, long opId, Date validityTs, RdmSession session) throws RdmException;
}
