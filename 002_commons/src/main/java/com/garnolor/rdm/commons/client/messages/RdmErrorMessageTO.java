package com.garnolor.rdm.commons.client.messages;

/**
 * Message of an RdmException or RdmRuntimeException: the i18n message plus the version of the
 * server that raised it, recorded when the exception is built.
 */
public class RdmErrorMessageTO extends RdmMessageTO {

	private String version;

	public RdmErrorMessageTO() {
	}

	/**
	 * Copies key and values as the RdmMessageTO copy constructor does (the values themselves are
	 * shared).
	 */
	public RdmErrorMessageTO(final RdmMessageTO message, final String version) {
		super(message);
		this.version = version;
	}

	public String getVersion() {
		return this.version;
	}

	public void setVersion(final String version) {
		this.version = version;
	}

	@Override
	public String toString() {
		return "RdmErrorMessageTO{key='" + getKey() + "', version='" + this.version + "'}";
	}
}
