package com.garnolor.rdm.manager.data;

import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;

/**
 * Supplies workflow state names and builds a per-table confirm strategy from physical
 * descriptions.
 */
public interface IRdmConfirmStrategy {

	public String[] getWorkflowStateNames();
	
	public IRdmTableConfirmStrategy createTableStrategy(RdmPhysicalDescriptionsForEntity physicalDescriptions);
	
}
