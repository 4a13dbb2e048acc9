/*
 * Contract for an identity that exposes a name and answers role-membership checks.
 */
package com.garnolor.rdm.commons.identity;

import com.garnolor.mdm.shared.sql.CaseCapableString;

public interface IRdmIdentity {

	public CaseCapableString getName();

	/** check if role exists */
	public boolean hasRole(String roleName);
	
}
