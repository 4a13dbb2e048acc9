/*
 * Sends a message with a subject to a case-aware username; RdmEmailNotificatorFactory supplies an
 * implementation of it that sends email.
 */
package com.garnolor.rdm.manager.notificator;

import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.commons.exceptions.RdmExecException;

public interface IRdmNotificatorImpl {
	void send(CaseCapableString username, String message, String subject) throws RdmExecException;
}
