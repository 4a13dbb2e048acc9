/*
 * Confirmation strategy that builds RdmMoveToWaitingForConfirmStrategySpi instances on the shared
 * table descriptions. It adds a waiting-for-confirm filter condition and lets publishing proceed.
 */
package com.garnolor.rdm.manager.data;

import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition;
import com.garnolor.rdm.manager.persistence.IRdmConfirmStrategySpi;
import com.garnolor.rdm.manager.persistence.RdmMoveToWaitingForConfirmStrategySpi;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;

public class RdmTableMoveToWaitingForConfirmStrategy implements IRdmTableConfirmStrategy {

	private final RdmPhysicalDescriptionsForEntity tablesDescriptions;

	public RdmTableMoveToWaitingForConfirmStrategy(RdmPhysicalDescriptionsForEntity tablesDescriptions) {
		this.tablesDescriptions = tablesDescriptions;
	}



	@Override
	public IRdmConfirmStrategySpi createStrategySpi() {
		return new RdmMoveToWaitingForConfirmStrategySpi(tablesDescriptions);
	}



	@Override
	public void addWaitingForConfirmCondition(RdmFilterDefinition persFilter, RdmTableFilter.IRdmColumnProvider columnProvider, RdmFilterDefinition.IRdmMultiOperator andConfirm) {
		// Appends to the AND group a test that the workflow-state column equals the literal
		// Waiting for confirm; the literal is typed from the edit-state column.
		andConfirm.addExpression((persFilter.createBinaryOperator("=", persFilter.createColumnExpression(columnProvider.getWorkflowStateColumn()),persFilter.createLiteralExpression("Waiting for confirm", columnProvider.getEditStateColumn().getType()))));
	}



	@Override
	public boolean omitMoveToPublish() {
		// False, so the move-to-publish step is not skipped for this strategy.
		return false;
	}

}
