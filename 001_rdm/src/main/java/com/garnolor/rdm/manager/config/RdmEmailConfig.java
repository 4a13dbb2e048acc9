package com.garnolor.rdm.manager.config;

import com.garnolor.dqc.commons.util.reflect.ObjectUtils;

/**
 * Email configuration.
 * 
 */
public class RdmEmailConfig {

	private String fromAddress;
	private RdmWorkflowEmailConfig[] emails;
	
	/**
	 * @return the emails
	 */
	public RdmWorkflowEmailConfig[] getEmails() {
		return emails;
	}
	
	/**
	 * @param emails the emails to set
	 */
	public void setEmails(RdmWorkflowEmailConfig[] emails) {
		this.emails = emails;
	}
	
    /**
     * @return the fromAddress
     */
	public String getFromAddress() {
		return fromAddress;
	}

	/**
	 * @param fromAddress the fromAddress to set
	 */
	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

	/**
	 * Returns email with passed name.
	 * 
	 * @param ref
	 *            name of email
	 * @return email with passed name
	 */
	public RdmWorkflowEmailConfig getEmail(String ref) {
		// Returns null when no emails are configured or none has the given name. The first match
		// wins if names repeat.
		if (emails == null) {
			return null;
		}

		for (RdmWorkflowEmailConfig email : emails) {
			if (ObjectUtils.objectsEqual(ref, email.getName())) {
				return email;
			}
		}

		return null;
	}
}
