package com.garnolor.rdm.manager.config;

import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.exceptions.RdmException;

/**
 * User provider configuration. It allows to get a provider of users.
 * 
 */
public interface IRdmUsersProviderConfig {
    
    /**
     * Return users.
     * 
     * @return users
     */
	RdmUserConfig[] providerUsers();
	
	/**
	 * Return roles for a user identified by passed user name.
	 * 
	 * @param userName user name
	 * @return roles
	 */
	String[] provideRoles(String userName);
	
	/**
	 * True if the provider provides roles.
	 * 
	 * @return true if roles are provided
	 */
	boolean providesRoles();
	
	/**
	 * Validates a provider.
	 * 
	 * @param messages messages.
	 * @throws RdmException returns exception
	 */
	void validate(IRdmServerMessages<RdmMessageTO> messages) throws RdmException;
	
	/**
	 * Refreshes provider.
	 */
	void refresh();

    /**
     * Returns name of system group.
     * 
     * @return name of system groups.
     */
    String getSystemGroupName();
}
