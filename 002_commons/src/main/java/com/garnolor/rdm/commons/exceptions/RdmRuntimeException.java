/*
 * Exception built on RdmSqlException that carries a localized error message stamped with the
 * product version. Its only constructor always creates the message object, and getMessage formats
 * it with RdmMessageTOFormatter and appends the version from RdmVersion.
 */
package com.garnolor.rdm.commons.exceptions;

import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.rdm.commons.client.messages.RdmErrorMessageTO;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.utils.RdmMessageTOFormatter;
import com.garnolor.rdm.commons.version.RdmVersion;

import java.io.Serializable;

/**
 * Runtime data exception class, it can handle messages in i18n.
 * 
 */
public class RdmRuntimeException extends RdmSqlException implements Serializable  {

	private static final long serialVersionUID = 2062654120185123535L;

	private final RdmErrorMessageTO i18nMessage;

	public RdmRuntimeException(RdmMessageTO i18nMessage) {
		super();
		// The version is stored inside the message object at creation, and getMessage appends the
		// version again from RdmVersion when the text is built.
		this.i18nMessage = new RdmErrorMessageTO(i18nMessage, RdmVersion.getInstance().toString());
	}

	@Override
	public String getMessage() {
		if (i18nMessage != null) {
			return RdmMessageTOFormatter.format(i18nMessage) + " Version '" + RdmVersion.getInstance() + "'";
		} else {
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
