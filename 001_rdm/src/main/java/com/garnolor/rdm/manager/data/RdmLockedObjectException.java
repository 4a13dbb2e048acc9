/*
 * Thrown when the lock manager cannot acquire all requested locks before its deadline; the message
 * is the server messages' text for a timeout on locked objects.
 */
package com.garnolor.rdm.manager.data;

import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.exceptions.RdmException;

public class RdmLockedObjectException extends RdmException {

	private static final long serialVersionUID = 4861270495206437364L;

	public RdmLockedObjectException(Object lockedObject, IRdmServerMessages<RdmMessageTO> serverMessages) {
		super(serverMessages.timeoutOnLockedObjects());
	}

}
