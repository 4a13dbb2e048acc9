/*
 * Holds string constants naming a contributed action that opens a link in a tab, together with the
 * attribute keys that action takes.
 */
package com.garnolor.rdm.commons.client.contributions;

public interface IContributedActionIds {

	public static final String OPEN_LINK_IN_TAB = "openLinkInTab";
	//attrs
	public static final String OPEN_LINK_IN_TAB_ATTR_TAB_LABEL = "tabLabel";
	public static final String OPEN_LINK_IN_TAB_ATTR_LINK = "link";
	public static final String OPEN_LINK_IN_TAB_ATTR_TAB_ID = "tabId";

}
