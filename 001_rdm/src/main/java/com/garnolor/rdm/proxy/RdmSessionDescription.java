/*
 * Immutable pair of a username and a remote address describing where a session comes from.
 */
package com.garnolor.rdm.proxy;

import com.garnolor.mdm.shared.sql.CaseCapableString;

public class RdmSessionDescription {

	private final CaseCapableString username;
	private final String remoteAddress;

	public CaseCapableString getUsername() {
		return username;
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}

	public RdmSessionDescription(CaseCapableString username, String remoteAddress) {
		this.username = username;
		this.remoteAddress = remoteAddress;
	}
}
