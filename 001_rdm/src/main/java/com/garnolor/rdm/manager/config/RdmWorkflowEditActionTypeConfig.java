/*
 * The kinds of edit a workflow action can be configured for: new, edit, delete or all.
 */
package com.garnolor.rdm.manager.config;

public enum RdmWorkflowEditActionTypeConfig {

	NEW,
	EDIT,
	DELETE,
	ALL;
}
