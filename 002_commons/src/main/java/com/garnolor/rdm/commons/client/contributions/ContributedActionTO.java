package com.garnolor.rdm.commons.client.contributions;

import java.io.Serializable;
import java.util.Map;

/**
 * A contributed action sent to the client: its id (see IContributedActionIds) and its evaluated
 * parameters.
 */
public class ContributedActionTO implements Serializable {

	private String actionId;
	private Map<String, String> parameters;

	public String getActionId() {
		return this.actionId;
	}

	public void setActionId(final String actionId) {
		this.actionId = actionId;
	}

	/**
	 * The map is kept as given, so later changes to it show here.
	 */
	public Map<String, String> getParameters() {
		return this.parameters;
	}

	public void setParameters(final Map<String, String> parameters) {
		this.parameters = parameters;
	}
}
