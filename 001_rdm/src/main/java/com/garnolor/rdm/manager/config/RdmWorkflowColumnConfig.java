/*
 * Checks that a column named in a workflow statement exists in the entity's column list, reporting
 * problems through the reporter instead of throwing.
 */
package com.garnolor.rdm.manager.config;

import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.rdm.manager.RdmConfigurationModel;

public class RdmWorkflowColumnConfig {
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void validate(RdmConfigurationModel configurationModel, String entityName, String statementName,
			ISimpleServerMessageReporter reporter) {
		// A null name is reported and validation stops before the entity lookup.
		if (name == null) {
			reporter.error("Column name can't be null in workflow definition for entity '" + entityName
					+ "', statement '" + statementName + "'");

			return;
		}

		RdmEntityConfig entity = configurationModel.getModel().getEntity(entityName);

		// The comparison is called on name, so columns with a null name simply fail to match.
		for (RdmColumnConfig col : entity.getColumns()) {
			if (name.equals(col.getName())) {
				return;
			}
		}

		reporter.error("Invalid column name '" + name + "' in workflow statement '" + statementName + "' for entity '"
				+ entityName + "'");
	}
}
