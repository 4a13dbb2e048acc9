/*
 * Row type that adds no state or behavior to RdmRow; its constructor forwards the gpk, ggid, edit
 * state, lock owner, workflow state and name, and validation state unchanged.
 */
package com.garnolor.rdm.manager.data;

import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.manager.data.validations.RdmValidationResultContainer;
import com.garnolor.rdm.manager.data.workflow.RdmWorkflowState;

public class RdmDetailRow extends RdmRow {
    public RdmDetailRow(Long gpk, Long ggid, RdmRowEditState status, CaseCapableString usernameLocked, RdmWorkflowState state, String workflowStateName, RdmValidationResultContainer validationState) {
        super(gpk, ggid, status, usernameLocked, state, workflowStateName, validationState);
    }
}
