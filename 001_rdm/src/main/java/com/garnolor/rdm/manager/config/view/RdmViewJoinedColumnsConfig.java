/*
 * Lombok bean for a join: relation, its columns, and nested joins forming a tree.
 */
package com.garnolor.rdm.manager.config.view;

import lombok.Getter;
import lombok.Setter;

/**
 * View joins.
 */
@Getter
@Setter
public class RdmViewJoinedColumnsConfig {
	private String relation;
	private RdmViewColumnConfig[] columns;
	private RdmViewJoinedColumnsConfig[] joinedColumns; 
}
