/*
 * Maps a workflow state name to a coarse category: null gives NONE, the two fixed names give their
 * constants, and any other string gives STATEMENTS.
 */
package com.garnolor.rdm.manager.data.workflow;

public enum RdmWorkflowState {
    NONE,
    EDITED,
    WAITING_FOR_CONFIRM,
    STATEMENTS;

    public static RdmWorkflowState fromStateString(String stateString) {
        if (stateString == null) {
            return NONE;
        }
        if ("Edited".equals(stateString)) {
            return EDITED;
        }
        if ("Waiting for confirm".equals(stateString)) {
            return WAITING_FOR_CONFIRM;
        }
        return STATEMENTS;
    }
}
