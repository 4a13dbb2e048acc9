/*
 * Contract for sending a message and subject to a case-aware username, with a host string passed
 * on every call.
 */
package com.garnolor.rdm.manager.notificator;

import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.commons.exceptions.RdmExecException;

public interface IRdmEmailNotificatorImpl {
	void send(CaseCapableString username, String message, String subject, String host) throws RdmExecException;
}
