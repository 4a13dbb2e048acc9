/*
 * Holds the optional roles definitions provider and the users provider config; validation covers
 * the roles provider only.
 */
package com.garnolor.rdm.manager.config;

import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.manager.config.security.IRdmRolesDefinitionsProvider;

public class RdmUsersConfig {
	private IRdmRolesDefinitionsProvider rolesDefinitionsProvider;
	private IRdmUsersProviderConfig usersProvider;

	public void validate() throws RdmException {
		// A missing roles provider is accepted; when one is present, any RdmException from its own
		// validate() propagates to the caller.
		if (rolesDefinitionsProvider != null) {
			rolesDefinitionsProvider.validate();
		}
	}

	/**
	 * @return the usersProvider
	 */
	public IRdmUsersProviderConfig getUsersProvider() {
		// Returned as stored, possibly null, since validate() never checks it.
		return usersProvider;
	}

	/**
	 * @param usersProvider the usersProvider to set
	 */
	public void setUsersProvider(IRdmUsersProviderConfig usersProvider) {
		this.usersProvider = usersProvider;
	}

	public IRdmRolesDefinitionsProvider getRolesDefinitionsProvider() {
		return rolesDefinitionsProvider;
	}

	public void setRolesDefinitionsProvider(IRdmRolesDefinitionsProvider rolesDefinitionsProvider) {
		this.rolesDefinitionsProvider = rolesDefinitionsProvider;
	}
}
