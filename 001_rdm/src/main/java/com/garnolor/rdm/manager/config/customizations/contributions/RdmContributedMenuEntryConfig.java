/*
 * Configures one contributed menu entry: a template string, whether it targets the system user, an
 * optional username, and the action config whose createInstance builds the action for a
 * contributor context. Every field stays at its Java default, null or false, until set.
 */
package com.garnolor.rdm.manager.config.customizations.contributions;

public class RdmContributedMenuEntryConfig{
	private String template;
	private boolean forSystemUser;
	private String forUsername;
	private IRdmContributedActionConfig action;

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public boolean isForSystemUser() {
		return forSystemUser;
	}

	public void setForSystemUser(boolean forSystemUser) {
		this.forSystemUser = forSystemUser;
	}

	public String getForUsername() {
		return forUsername;
	}

	public void setForUsername(String forUsername) {
		this.forUsername = forUsername;
	}

	public IRdmContributedActionConfig getAction() {
		return action;
	}


	public void setAction(IRdmContributedActionConfig action) {
		this.action = action;
	}
}
