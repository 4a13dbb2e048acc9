package com.garnolor.rdm.dblayer.persistence;

/**
 * A hint written into the statement text as it is.
 */
public class RdmSqlTextHint implements IRdmSqlHints {
	private final String hint;

	public RdmSqlTextHint(String hint) {
		this.hint = hint;
	}

	public String getHint() {
		return hint;
	}
}
