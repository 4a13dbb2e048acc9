/*
 * Checked exception for execution failures that only wraps a localized message; formatting and
 * version stamping come from RdmException.
 */
package com.garnolor.rdm.commons.exceptions;

import com.garnolor.rdm.commons.client.messages.RdmMessageTO;

/**
 * Execution exception class.
 * 
 */
public class RdmExecException extends RdmException {

	private static final long serialVersionUID = -8089387446658656869L;

	public RdmExecException(RdmMessageTO msgTO) {
		super(msgTO);
	}

}
