package com.garnolor.rdm.manager.data.workflow;

import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.commons.exceptions.RdmExecException;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.data.RdmStateBean;

/**
 * Session of one row which calls workflow methods
 *
 *
 */
public interface IRdmWorkflowSession {

    /**
     * State name given by the dummy session when moving to waiting for confirm, or when a
     * statement confirms.
     */
    public final static String WAITING_FOR_CONFIRM_STATE = "Waiting for confirm";

    /**
     * State name given by the dummy session when returning to edit, or when a statement does not
     * confirm.
     */
    public static final String BEING_EDITED = "Edited";

    /**
     * Interface fields are implicitly public, static and final, so this is a constant like the
     * ones above even without modifiers.
     */
    static final String STATE_WORKFLOW_STEP = "workflow";

    /**
     * A different string from BEING_EDITED; the two must not be mixed up.
     */
    static final String STATE_EDIT = "edit";

    /**
     * List of all workflow states of the row.
     *
     * @return states of the row
     */
    public RdmStateBean[] allRowStates();

    /**
     * List all users that are relevant to the workflow session.
     *
     * @param rowState row state
     * @param session current session
     * @return users
     */
    public CaseCapableString[] waitingForUsers(IRdmTableRowStateProvider rowState, RdmSession session) throws RdmException;

    /**
     * Move to the state waiting for confirm.
     *
     * @param changesProvider row changes for email processing
     * @return operation result
     * @throws RdmException
     */
    public RdmWorkflowStateMessenger moveToWaitingForConfirm(IRdmTableRowStateProvider rowState, IRdmTableRowChangesProvider changesProvider, RdmSession storageSession) throws RdmException;

    /**
     * Return to the edit state.
     *
     * @param comment move statement
     * @return operation result
     * @throws RdmExecException
     */
    public RdmWorkflowStateMessenger returnToEditState(String comment) throws RdmExecException;

    /**
     * Add statement, usually rejection or accept comment to the duty workflow user.
     *
     * @param gpk             gpk of the workflow
     * @param comment         comment message
     * @param confirm         if accept or not
     * @param username        the login of the right user
     * @param rowState        the current row state
     * @param changesProvider the provider of the row changes events
     * @param storageSession  storage session for processing of the promotion
     * @return operation result
     * @throws RdmException
     */
    public RdmWorkflowStateMessenger addStatement(Long gpk, String comment, boolean confirm, CaseCapableString username,
                                                  IRdmTableRowStateProvider rowState, IRdmTableRowChangesProvider changesProvider, RdmSession storageSession) throws RdmException;

    /**
     * Check if a statement is required.
     * @param rowState row state
     * @param storageSession current session
     * @return true if a statement is required
     * @throws RdmException
     */
    public boolean requiresStatement(IRdmTableRowStateProvider rowState, RdmSession storageSession) throws RdmException;

    /**
     * Get gpk of the workflow.
     *
     * @return gpk
     */
    public Long getGpk();

    /**
     * Move to the next workflow state.
     *
     * @param rowState record to promote
     * @param storageSession storage session for processing of the promotion
     * @return operation result
     * @throws RdmException
     */
    public RdmWorkflowStateMessenger moveToNextState(IRdmTableRowStateProvider rowState, IRdmTableRowChangesProvider changesProvider, RdmSession storageSession) throws RdmException;

    /**
     * Check if the row is editable given the modul and state and user that has rights to use this modul in given state.
     *
     * @param modName   modul
     * @param rowState row current state
     * @return true if editable
     * @throws RdmException
     */
    public boolean isEditable(String modName, IRdmTableRowStateProvider rowState, RdmSession session) throws RdmException;

}
