/*
 * Describes an entity for display. It adds relationships, unique keys, business dates and owners
 * to the base data-set description, along with a list of system names filled through addSystem.
 * Owner names are resolved through the security manager, and the formatted owner text pairs each
 * user with the email address that manager reports.
 */
package com.garnolor.rdm.proxy;

import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.manager.RdmSecurityManager;
import com.garnolor.rdm.manager.data.IRdmEntity;
import com.garnolor.rdm.manager.data.RdmBusinessDates;
import com.garnolor.rdm.manager.data.RdmUniqueKey;
import com.garnolor.rdm.manager.data.relationships.Rdm1NRelationships;
import com.garnolor.rdm.utils.DataFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RdmTableDescription extends RdmDataSetDescription
{
	/**
	 * Starts empty, filled only through addSystem, and returned directly by getSystems.
	 */
	List<String> systems = new ArrayList<>();
	
	final IRdmEntity table;
	private final RdmSecurityManager securityManager;

	public RdmTableDescription(IRdmEntity entity, RdmSecurityManager securityManager) {
		super(entity);
		this.table = entity;
		this.securityManager = securityManager;
	}

	public Rdm1NRelationships getParentRelationships() {
		return table.get1NParentRelationships();
	}

	public Rdm1NRelationships getChildRelationships() {
		return table.get1NChildRelationships();
	}

	public Collection<RdmUniqueKey> getKeys() {
		return table.getKeys();
	}

	/**
	 * The entity's owner entries are turned into user names by the security manager.
	 */
	public CaseCapableString[] getBusinessOwners() {
		return securityManager.getUsers(table.getBusinessOwners());
	}

	public CaseCapableString[] getAdditionalOwners() {
		return securityManager.getUsers(table.getAdditionalOwners());
	}

	/**
	 * Builds one user-info entry per name with its email looked up here, then formats the whole
	 * list. A null array gives the formatting of an empty list.
	 */
	private String getFormattedUsers(CaseCapableString[] usernames) {

		Collection<DataFormatter.IUserInfo> list = new ArrayList<>();
        if (usernames != null) {
            for (final CaseCapableString user : usernames) {
                final CaseCapableString username = user;
                // The email is fetched once per user, and the anonymous class below only returns
                // the stored value.
                final String mail = securityManager.getEmail(user);
                DataFormatter.IUserInfo userInfo = new DataFormatter.IUserInfo() {

                    @Override
                    public CaseCapableString getName() {
                        return username;
                    }

                    @Override
                    public String getEmail() {
                        return mail;
                    }
                };
                list.add(userInfo);
            }
        }
		// The text layout is set entirely by DataFormatter.formatUsers.
		return DataFormatter.formatUsers(list);
	}

	public String getFormattedBusinessOwners() {
		return getFormattedUsers(getBusinessOwners());
	}

	public String getFormattedAdditionalOwners() {
		return getFormattedUsers(getAdditionalOwners());
	}

	public RdmBusinessDates getBusinessDates() {
		return table.getBusinessDates();
	}

	public List<String> getSystems() {
	    return systems;
	}

	/**
	 * Duplicate names are not checked and are added again.
	 */
	public void addSystem(String systemName) {
	    systems.add(systemName);
	}
	
}
