/*
 * Confirm strategy that creates a move-to-waiting-for-confirm table strategy for each entity
 * description and reports two workflow state names, edited and waiting for confirm.
 */
package com.garnolor.rdm.manager.data;

import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;

public class RdmMoveToWaitingForConfirmStrategy implements IRdmConfirmStrategy {


	@Override
	public IRdmTableConfirmStrategy createTableStrategy(RdmPhysicalDescriptionsForEntity descr) {
		return new RdmTableMoveToWaitingForConfirmStrategy(descr);
	}

	@Override
	public String[] getWorkflowStateNames() {
		return new String[]{"Edited","Waiting for confirm"};
	}

}
