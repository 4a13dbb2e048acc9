/*
 * Checked exception that carries an optional localized error message stamped with the product
 * version. getMessage formats that message, or falls back to the plain exception message when the
 * exception only wraps a cause, and appends the current version in both cases.
 */
package com.garnolor.rdm.commons.exceptions;

import com.garnolor.rdm.commons.client.messages.RdmErrorMessageTO;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.utils.RdmMessageTOFormatter;
import com.garnolor.rdm.commons.version.RdmVersion;

import java.io.Serializable;

/**
 * Data exception class, it can handle messages in i18n.
 * 
 */
public class RdmException extends Exception implements Serializable {

	private static final long serialVersionUID = 2062654120185123535L;

	private final RdmErrorMessageTO i18nMessage;

	public RdmException(RdmMessageTO i18nMessage) {
		this.i18nMessage = new RdmErrorMessageTO(i18nMessage, RdmVersion.getInstance().toString());
	}

	public RdmException(Throwable cause) {
		super(cause);
		this.i18nMessage = null;
	}

	@Override
	public String getMessage() {
		if (i18nMessage != null) {
			return RdmMessageTOFormatter.format(i18nMessage) + " Version '" + RdmVersion.getInstance() + "'";
		} else {
			// Reached only through the cause constructor, where Exception(cause) sets the detail
			// message to cause.toString(), so the text reads like "'java.io.IOException: x':
			// version '...'".
			return "'" + super.getMessage() + "': version '" + RdmVersion.getInstance() + "'";
		}
	}

	/**
	 * I18n message
	 * 
	 * @return RdmErrorMessage instance
	 */
	public RdmErrorMessageTO getI18nMessage() {
		return i18nMessage;
	}

}
