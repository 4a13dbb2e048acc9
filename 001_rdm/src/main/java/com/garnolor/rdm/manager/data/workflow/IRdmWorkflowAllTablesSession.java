package com.garnolor.rdm.manager.data.workflow;

import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.commons.exceptions.RdmExecException;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.data.RdmRowEditState;

import java.util.Date;

/**
 * Session over all tables sharing one notificator session, so emails of more actions are aggregated to one summary.
 * Creates the {@link IRdmWorkflowSession} for the tables.
 */
public interface IRdmWorkflowAllTablesSession {

    /**
     * Callback handed to the table's engine, which gives it a sender. The runner passes the edit
     * states of the rejected rows.
     */
    interface IRdmWorkflowRejectEmailsRunner {
        /**
         * Varargs, so a call with no states is allowed.
         */
        public void send(IRdmWorkflowRejectEmailsSender sender, RdmRowEditState... rejectRowsEditStates) throws RdmException;
    }

    /**
     * Sends the reject email of exactly one row.
     */
    public interface IRdmWorkflowRejectEmailsSender {
        /**
         * Takes a single gpk, so each rejected row needs its own call.
         */
        public void sendEmail(Long gpk, RdmRowEditState rejectedRowState, IRdmTableRowChangesProvider changesProvider) throws RdmException;

    }

    /**
     * Create session for the table with given gpk and row state.
     *
     * @param tableName            the name table
     * @param serializedStates     table's serialized workflow states
     * @param rowState             current state of the row
     * @param gpk                  gpk of the row
     * @param session              current session
     * @param now                  current date
     * @param expirationDate       date to check expiration
     * @return created session
     */
    IRdmWorkflowSession createSession(String tableName, String serializedStates,
            RdmRowEditState rowState, Long gpk, RdmSession session, Date now, Date expirationDate);

    /**
     * Sends publish emails of the row using the workflow engine of the table.
     *
     * @param tableName         table name
     * @param gpk               row gpk
     * @param newState          the new row state
     * @param changesProvider   table history changes
     * @param storageSession    current storage session
     * @param hcn               history change number
     * @throws RdmException
     */
    void sendPublishEmails(String tableName, Long gpk, RdmRowEditState newState, IRdmTableRowHistoryChangesProvider changesProvider, RdmSession storageSession, Long hcn) throws RdmException;


    /**
     * Sends reject emails using the workflow engine of the table.
     *
     * @param tableName            the table name
     * @param rejectRowsRunner     caller that will use {@link RdmRowEditState rdm statuses} of the rejected rows and
     * {@link IRdmTableRowChangesProvider workflow changes provider}
     * @param userSession          current user session
     * @throws RdmException
     */
    void sendRejectEmails(String tableName, IRdmWorkflowRejectEmailsRunner rejectRowsRunner, RdmSession userSession) throws RdmException;

    /**
     * Finishes the session.
     */
    void finish(boolean sendEmail) throws RdmExecException;
}
