/*
 * Lombok-generated getters and setters expose every field; validate checks only the name, columns
 * and label and reports problems through the given reporter.
 */
package com.garnolor.rdm.manager.config.view;

import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.rdm.manager.config.RdmFilterConfig;

import lombok.Getter;
import lombok.Setter;

/**
 * Holds information about RDM view that is necessary to define view on top of RDM.
 */
@Getter
@Setter
public class RdmViewConfig {
	private String name;
	private String description;
	private String docLink;
	private String label;
	private String rootEntity;
	private RdmViewColumnConfig[] columns;
	private RdmViewJoinedColumnsConfig[] joinedColumns;
	private RdmFilterConfig filter;
	private String[] columnOrder;
	private boolean supportsIncremental;
	/**
	 * Views appear in all tables unless configuration sets this to false.
	 */
	private boolean showInAllTables = true;
	
	/**
	 * A missing name or null columns stops checking at once; an empty column array and a missing
	 * label are both reported. The index i identifies the view when it has no name.
	 */
	public void validate(int i, ISimpleServerMessageReporter rep) {
		if (name == null) {
			rep.error("View["+i+"] must not have empty name.");
			return;		
		}
		if (columns == null) {
			rep.error("Columns in view '"+name+"' can't be null.");
			return;
		}
		if (columns.length == 0) {
			rep.error("View '"+name+"' has 0 columns.");
		}
		if (label == null) {
			rep.error("View '"+name+"' must have label.");
		}
	}
}
