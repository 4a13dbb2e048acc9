/*
 * Signals that the application has not started yet. Its message is the applicationNotStarted entry
 * of the server messages, passed up to RdmException.
 */
package com.garnolor.rdm.manager.data;

import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.exceptions.RdmException;

import java.io.Serializable;

public class RdmNotStartedException extends RdmException implements Serializable {

	private static final long serialVersionUID = 2062654120185123535L;

	public RdmNotStartedException(IRdmServerMessages<RdmMessageTO> serverMessages) {
		// A null serverMessages throws NullPointerException here, before the exception is built.
		super(serverMessages.applicationNotStarted());
	}

}
