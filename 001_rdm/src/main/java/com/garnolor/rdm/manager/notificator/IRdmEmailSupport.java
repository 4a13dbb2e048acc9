/*
 * Contract for sending a message and subject to a plain-string recipient with a host string.
 */
package com.garnolor.rdm.manager.notificator;

import com.garnolor.rdm.commons.exceptions.RdmExecException;

public interface IRdmEmailSupport {
	void send(String username, String message, String subject, String host) throws RdmExecException;
}
