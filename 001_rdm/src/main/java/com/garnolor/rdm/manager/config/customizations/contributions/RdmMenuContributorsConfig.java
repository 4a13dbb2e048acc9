/*
 * Wraps the array of menu contributors; unlike the empty-array defaults in
 * RdmMenuContributorConfig, contributors stays null until set.
 */
package com.garnolor.rdm.manager.config.customizations.contributions;

@SuppressWarnings("unused")
public class RdmMenuContributorsConfig {

	private RdmMenuContributorConfig[] contributors;

	public RdmMenuContributorConfig[] getContributors() {
		return contributors;
	}

	public void setContributors(RdmMenuContributorConfig[] contributors) {
		this.contributors = contributors;
	}
}
