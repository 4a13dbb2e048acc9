/*
 * Pairs a message key with an array of RdmMessageObjectTO arguments, so a message can be moved
 * around and formatted later.
 */
package com.garnolor.rdm.commons.client.messages;

import java.io.Serializable;
import java.util.Arrays;

public class RdmMessageTO implements Serializable {

	private String key;
	private RdmMessageObjectTO[] values;

	public RdmMessageTO() {
	}

	/**
	 * Allocates a new array but copies only the references, so the argument objects stay shared
	 * with the source. A null values array stays null.
	 */
	public RdmMessageTO(final RdmMessageTO copy) {
		this.key = copy.key;
		if (copy.values != null) {
			this.values = new RdmMessageObjectTO[copy.values.length];
			System.arraycopy(copy.values, 0, this.values, 0, this.values.length);
		}
	}

	public RdmMessageTO(final String key, final RdmMessageObjectTO[] values) {
		this.key = key;
		// Keeps the caller's array itself, so later changes to that array show through this
		// object.
		this.values = values;
	}

	public String getKey() {
		return this.key;
	}

	public void setKey(final String key) {
		this.key = key;
	}

	public RdmMessageObjectTO[] getValues() {
		return this.values;
	}

	public void setValues(final RdmMessageObjectTO[] values) {
		this.values = values;
	}

	@Override
	public String toString() {
		return "RdmMessageTO{key='" + this.key + "', values=" + Arrays.toString(this.values) + "}";
	}
}
