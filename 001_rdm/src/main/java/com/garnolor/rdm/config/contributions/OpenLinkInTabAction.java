/*
 * Configures a contributed action with the id openLinkInTab, holding a tab id, a link and a tab
 * label. createInstance turns these into a transfer object for one contributor context.
 */
package com.garnolor.rdm.config.contributions;

import com.garnolor.rdm.commons.client.contributions.ContributedActionTO;
import com.garnolor.rdm.manager.config.customizations.contributions.IRdmContributedActionConfig;
import com.garnolor.rdm.manager.customization.contributors.RdmContributorContext;

import java.util.HashMap;
import java.util.Map;

public class OpenLinkInTabAction implements IRdmContributedActionConfig {

	private String tabId;
	
	private String link;
	private String tabLabel;

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getTabLabel() {
		return tabLabel;
	}

	public void setTabLabel(String tabLabel) {
		this.tabLabel = tabLabel;
	}

	@Override
	public String getId() {
		return "openLinkInTab";
	}

	public String getTabId() {
		return tabId;
	}

	public void setTabId(String tabId) {
		this.tabId = tabId;
	}

  @Override
  public ContributedActionTO createInstance(RdmContributorContext context) {
    final ContributedActionTO to = new ContributedActionTO();
    to.setActionId(getId());
    final Map<String, String> params = new HashMap<String, String>();
    to.setParameters(params);

    // Each value is evaluated against the given context at creation time, so the same config can
    // give different tabs and links per context.
    params.put("tabId", context.evaluate(getTabId()));
    params.put("link", context.evaluate(link));
    params.put("tabLabel", context.evaluate(tabLabel));
    return to;
  }
}
