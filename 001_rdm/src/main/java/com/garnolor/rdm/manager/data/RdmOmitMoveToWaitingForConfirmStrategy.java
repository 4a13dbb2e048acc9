/*
 * Confirm strategy that skips the waiting-for-confirm step. Every row's workflow state is
 * "Edited", whatever the confirm flag. The waiting-for-confirm SQL and filter conditions add no
 * real restriction, and omitMoveToPublish reports true.
 */
package com.garnolor.rdm.manager.data;

import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition;
import com.garnolor.rdm.manager.persistence.IRdmConfirmStrategySpi;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;

public class RdmOmitMoveToWaitingForConfirmStrategy implements IRdmConfirmStrategy {

	@Override
	public IRdmTableConfirmStrategy createTableStrategy(RdmPhysicalDescriptionsForEntity descr) {
		return new IRdmTableConfirmStrategy() {
			@Override
			public IRdmConfirmStrategySpi createStrategySpi() {
				return new IRdmConfirmStrategySpi() {
					@Override
					public String computeWorkflowState(boolean confirm) {
						return "Edited";
					}

					@Override
					public void appendWaitingForConfirmCondition(IRdmSqlBuilder b, boolean and, String t) {
						// Without AND, something must still form a predicate, so the always-true
						// (0 = 0) keeps the SQL valid. When joined with AND, appending nothing
						// leaves the existing condition unchanged.
						if (!and) {
							b.append(" (0 = 0) ");
						}
					}
				};
			}

			@Override
			public void addWaitingForConfirmCondition(RdmFilterDefinition condition,
					RdmTableFilter.IRdmColumnProvider provider, RdmFilterDefinition.IRdmMultiOperator and) {
				// nothing needed here
			}

			@Override
			public boolean omitMoveToPublish() {
				return true;
			}
		};
	}

	@Override
	public String[] getWorkflowStateNames() {
		// Lists exactly the one state that computeWorkflowState returns.
		return new String[] {"Edited"};
	}

}
