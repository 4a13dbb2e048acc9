/*
 * Holds one message argument as a string, a date or a number. Each one-argument constructor sets
 * exactly one field. toString checks them in the order string, date, number, returns the first
 * that is non-null, and gives an empty string when all three are null.
 */
package com.garnolor.rdm.commons.client.messages;

import java.io.Serializable;
import java.util.Date;

public class RdmMessageObjectTO implements Serializable {

	private String s;
	private Date d;
	private Number n;

	public RdmMessageObjectTO() {
	}

	public RdmMessageObjectTO(final String s) {
		this.s = s;
	}

	public RdmMessageObjectTO(final Number n) {
		this.n = n;
	}

	public RdmMessageObjectTO(final Date d) {
		this.d = d;
	}

	public String getS() {
		return this.s;
	}

	public void setS(final String s) {
		this.s = s;
	}

	public Date getD() {
		return this.d;
	}

	public void setD(final Date d) {
		this.d = d;
	}

	public Number getN() {
		return this.n;
	}

	public void setN(final Number n) {
		this.n = n;
	}

	@Override
	public String toString() {
		return (this.s != null) ? this.s : this.d != null ? this.d.toString() : this.n != null ? this.n.toString() : "";
	}
}
