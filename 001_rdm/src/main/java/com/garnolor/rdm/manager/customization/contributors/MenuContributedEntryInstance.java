/*
 * A menu entry resolved for one context: create expands the entry template through the contributor
 * context and builds its action, and isAllowed then decides whether a given user may see it.
 */
package com.garnolor.rdm.manager.customization.contributors;

import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.commons.client.contributions.ContributedActionTO;
import com.garnolor.rdm.manager.config.customizations.contributions.IRdmContributedActionConfig;
import com.garnolor.rdm.manager.config.customizations.contributions.RdmContributedMenuEntryConfig;

public class MenuContributedEntryInstance {

	private final String forUsername;
	private final boolean forSystemUser;
	private final String content;
	private final ContributedActionTO action;

	private MenuContributedEntryInstance(String forUsername, boolean forSystemUser, String content,
			ContributedActionTO action) {
		super();
		this.forUsername = forUsername;
		this.forSystemUser = forSystemUser;
		this.content = content;
		this.action = action;
	}

	/**
	 * A null forUsername lets any user through; otherwise the username must equal it. Entries
	 * marked for the system user are hidden from all other users. Both tests must pass.
	 */
	public boolean isAllowed(CaseCapableString username, boolean systemUser) {
		if (forUsername != null && !username.equals(forUsername)) {
			return false;
		}
		if (forSystemUser && !systemUser) {
			return false;
		}
		return true;
	}

	public String getContent() {
		return content;
	}

	public ContributedActionTO getAction() {
		return action;
	}

	/**
	 * The action is null when the entry config has none; content is the template after placeholder
	 * replacement.
	 */
	public static MenuContributedEntryInstance create(RdmContributorContext context, RdmContributedMenuEntryConfig entry, CaseCapableString username) {
		IRdmContributedActionConfig actionConfig = entry.getAction();
		ContributedActionTO actionTO = actionConfig != null ? actionConfig.createInstance(context) : null;
		return new MenuContributedEntryInstance(entry.getForUsername(), entry.isForSystemUser(), context.evaluate(entry.getTemplate()), actionTO);
	}
}
