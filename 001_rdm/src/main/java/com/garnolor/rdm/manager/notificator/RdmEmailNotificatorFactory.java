/*
 * Adapts an IRdmEmailSupport to IRdmNotificatorImpl. Each send looks up the user's email through
 * the security manager of the environment's startup context, then sends to that address.
 */
package com.garnolor.rdm.manager.notificator;

import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.commons.exceptions.RdmExecException;
import com.garnolor.rdm.manager.RdmEnvironment;

public class RdmEmailNotificatorFactory {
	public static IRdmNotificatorImpl createNotificator(final IRdmEmailSupport emailNotificator, final String fromAddress, final RdmEnvironment environment) {
		return new IRdmNotificatorImpl() {

			@Override
			public void send(CaseCapableString username, String message, String subject) throws RdmExecException {
				final String address = environment.getBootManager().getApplication().getStartupContext().getSecurityManager().getEmail(username);
				// The resolved email goes in the username parameter and the configured sender
				// address goes in the host parameter.
				emailNotificator.send(address, message, subject, fromAddress);
			}
		};
	}
}
