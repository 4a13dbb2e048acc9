/*
 * Groups contributed menu entry instances in the order add appends them, along with a
 * separate-block flag and a block label fixed at construction.
 */
package com.garnolor.rdm.manager.config.customizations.contributions;

import com.garnolor.rdm.manager.customization.contributors.MenuContributedEntryInstance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MenuContributionModel {

	private List<MenuContributedEntryInstance> entries = new ArrayList<>();
	private boolean separateBlock;
	private String blockLabel;


	public MenuContributionModel(boolean separateBlock, String blockLabel) {
		this.separateBlock = separateBlock;
		this.blockLabel = blockLabel;
	}

	/**
	 * Returns the internal list itself, so changes made through it alter this model's entries.
	 */
	public Collection<MenuContributedEntryInstance> getEntries() {
		return entries;
	}

	public void add(MenuContributedEntryInstance entry) {
		entries.add(entry);
	}

	public boolean separateBlock() {
		return separateBlock;
	}

	public String getBlockLabel() {
		return blockLabel;
	}
}
