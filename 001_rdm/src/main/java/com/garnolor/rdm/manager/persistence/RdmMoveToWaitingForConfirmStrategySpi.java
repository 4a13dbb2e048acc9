/*
 * Confirm strategy that marks saved rows as waiting for confirmation and adds the matching SQL
 * condition. computeWorkflowState yields the state text, and appendWaitingForConfirmCondition
 * filters on the same literal, so the two strings must stay equal.
 */
package com.garnolor.rdm.manager.persistence;

import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;

public class RdmMoveToWaitingForConfirmStrategySpi implements
		IRdmConfirmStrategySpi {

	private final RdmPhysicalDescriptionsForEntity tablesDescriptions;

	public RdmMoveToWaitingForConfirmStrategySpi(
			RdmPhysicalDescriptionsForEntity tablesDescriptions) {
		this.tablesDescriptions = tablesDescriptions;
	}

	@Override
	public void appendWaitingForConfirmCondition(IRdmSqlBuilder b,
			boolean appendAnd, String tableAlias) {
		// With appendAnd true and alias "t", this writes " and t.", then the workflow state
		// column, then " = 'Waiting for confirm' ".
		if (appendAnd) {
			b.append(" and ");
		}
		if (tableAlias != null) {
			b.append(tableAlias).append(".");
		}
		b.append(tablesDescriptions.getWorkflowStateColumn())
				.append(" = '").append("Waiting for confirm")
				.append("' ");
	}

	@Override
	public String computeWorkflowState(boolean moveToPublish) {
		// true gives "Waiting for confirm", the value the condition above matches; false gives
		// "Edited".
		return moveToPublish ? "Waiting for confirm"
				: "Edited";
	}

}
