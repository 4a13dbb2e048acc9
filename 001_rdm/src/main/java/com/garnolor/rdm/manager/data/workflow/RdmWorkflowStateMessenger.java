/*
 * Immutable result of a workflow action, carrying the outcome type, the serialized state history,
 * the state name and the expiry date back to the caller.
 */
package com.garnolor.rdm.manager.data.workflow;

import com.garnolor.rdm.manager.data.workflow.RdmWorkflowEngine.WorkflowActionResultState;

import java.util.Date;

public class RdmWorkflowStateMessenger {

    private final String serializedState;

    private final String stateName;

    private final WorkflowActionResultState stateType;

    private final Date expiryDate;

    /**
     * False only when built through the boolean constructor with false.
     */
    private final boolean ok;

    /**
     * Leaves every other field null. RdmWorkflowSession uses it with false when no valid current
     * state exists.
     */
    public RdmWorkflowStateMessenger(boolean ok) {
        this.ok = ok;
        this.serializedState = null;
        this.stateName = null;
        this.expiryDate = null;
        this.stateType = null;
    }

    /**
     * Always marks the result as ok; expiryDate may be null, as after a return to editing.
     */
    public RdmWorkflowStateMessenger(WorkflowActionResultState stateType, String serializedState, String stateName, Date expiryDate) {
        this.serializedState = serializedState;
        this.stateName = stateName;
        this.expiryDate = expiryDate;
        this.stateType = stateType;
        this.ok = true;
    }

    public String getSerializedState() {
        return serializedState;
    }

    public String getStateName() {
        return stateName;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public WorkflowActionResultState getStateType() {
        return stateType;
    }

    public boolean isOk() {
        return ok;
    }
}
