/*
 * Stands in as a table workflow engine that performs no workflow. Each session it creates keeps
 * only the row gpk, answers transitions with fixed outcomes (confirm goes straight to PUBLISH,
 * rejection back to EDIT), reports no states, users or required statements, and sends no emails.
 * Only the workflow state names come from the injected confirm strategy, so callers still get
 * names to show while every other query returns an empty, false or fixed result.
 */
package com.garnolor.rdm.manager.data.workflow;

import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.data.IRdmConfirmStrategy;
import com.garnolor.rdm.manager.data.RdmRowEditState;
import com.garnolor.rdm.manager.data.RdmStateBean;
import com.garnolor.rdm.manager.notificator.IRdmNotificatorSession;

import java.util.Date;

/**
 * Return dummy session if workflow not set.
 */
public class RdmDummyWorkflowEngine implements IRdmWorkflowEngine {

    private final IRdmConfirmStrategy confirmStrategy;

    public RdmDummyWorkflowEngine(IRdmConfirmStrategy confirmStrategy) {
        super();
        this.confirmStrategy = confirmStrategy;
    }

    @Override
    public IRdmWorkflowSession createSession(String serializedStates, RdmRowEditState rowState, Long gpk, Date now,
                                             Date expirationDate, IRdmNotificatorSession notificatorSession) {
        // Serialized states, row state, dates and notificator session are ignored; the session
        // holds nothing but the gpk, so it never adds to a shared notificator summary.
        return new WorkflowSession(gpk);
    }

    private static class WorkflowSession implements IRdmWorkflowSession {

        private final Long gpk;

        WorkflowSession(Long gpk) {
            super();
            this.gpk = gpk;
        }

        @Override
        public RdmStateBean[] allRowStates() {
            return new RdmStateBean[0];
        }

        @Override
        public CaseCapableString[] waitingForUsers(IRdmTableRowStateProvider rowState, RdmSession session) {
            return new CaseCapableString[0];
        }

        @Override
        public RdmWorkflowStateMessenger moveToWaitingForConfirm(IRdmTableRowStateProvider rowState, IRdmTableRowChangesProvider changesProvider, RdmSession storageSession) {
            // With no confirmation step, moving to waiting-for-confirm reports PUBLISH at once,
            // labelled with the waiting-for-confirm state name.
            return new RdmWorkflowStateMessenger(RdmWorkflowEngine.WorkflowActionResultState.PUBLISH, null, WAITING_FOR_CONFIRM_STATE, null);
        }

        @Override
        public RdmWorkflowStateMessenger returnToEditState(String gpk) {
            // The comment argument is ignored; the result is EDIT labelled with the edited state
            // name.
            return new RdmWorkflowStateMessenger(RdmWorkflowEngine.WorkflowActionResultState.EDIT, null, BEING_EDITED, null);
        }

        @Override
        public RdmWorkflowStateMessenger addStatement(Long gpk, String comment, boolean confirm, CaseCapableString username, IRdmTableRowStateProvider rowState, IRdmTableRowChangesProvider changesProvider, RdmSession storageSession) {
            // Example: confirm=true yields PUBLISH with the waiting-for-confirm label,
            // confirm=false yields EDIT with the edited label; gpk, user, row state and changes
            // are not consulted.
            final String traceMethod = confirm ? WAITING_FOR_CONFIRM_STATE : BEING_EDITED;
             RdmWorkflowEngine.WorkflowActionResultState state;
            if (confirm) {
                state = RdmWorkflowEngine.WorkflowActionResultState.PUBLISH;
            } else {
                state = RdmWorkflowEngine.WorkflowActionResultState.EDIT;
            }
            return new RdmWorkflowStateMessenger(state, null, traceMethod, null);
        }

       @Override
        public boolean requiresStatement(IRdmTableRowStateProvider rowState, RdmSession session) {
            return false;
        }

        @Override
        public Long getGpk() {
            return gpk;
        }

        @Override
        public RdmWorkflowStateMessenger moveToNextState(IRdmTableRowStateProvider rowState, IRdmTableRowChangesProvider changesProvider, RdmSession storageSession) {
            // Rows cannot be promoted through a dummy session; any call fails with this exception
            // instead of returning a result.
            throw new IllegalStateException("Internal error.");
        }

        @Override
        public boolean isEditable(String modName, IRdmTableRowStateProvider rowState, RdmSession session) {
           // No module may edit a row through this session, whatever the state or user.
           return false;
       }

    }

    /**
     * Publishing sends nothing and adds nothing to the notificator session.
     */
    @Override
    public void sendPublishEmails(Long gpk, RdmRowEditState state, RdmSession session, IRdmTableRowHistoryChangesProvider changesProvider, IRdmNotificatorSession notificatorSession, Long hcn) {
    }

    @Override
    public boolean canExpire() {
        return false;
    }

    @Override
    public String[] getWorkflowStateNames() {
        return confirmStrategy.getWorkflowStateNames();
    }

    @Override
    public RdmRowEditState[] getRejectRowsEditStates() {
        // No reject rows for dummy workflow engine.
        return new RdmRowEditState[0];
    }

    @Override
    public void sendRejectEmails(IRdmWorkflowAllTablesSession.IRdmWorkflowRejectEmailsRunner runner, IRdmNotificatorSession notificatorSession, RdmSession session) {

    }
}
