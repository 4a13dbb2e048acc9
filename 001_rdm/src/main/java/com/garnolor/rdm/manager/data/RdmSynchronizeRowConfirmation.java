/*
 * Immutable result pairing a row id and an hcn value with a message, all fixed in the constructor.
 */
package com.garnolor.rdm.manager.data;

public class RdmSynchronizeRowConfirmation {

	private final Long hcn;
	private final Long id;
	private final String msg;

	public Long getHcn() {
		return hcn;
	}

	public Long getId() {
		return id;
	}

	public String getMsg() {
		return msg;
	}


	public RdmSynchronizeRowConfirmation(Long hcn, Long id, String msg) {
		this.hcn = hcn;
		this.id = id;
		this.msg = msg;
	}
}
