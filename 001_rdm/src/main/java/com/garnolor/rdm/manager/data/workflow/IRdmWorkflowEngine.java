package com.garnolor.rdm.manager.data.workflow;

import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.data.RdmRowEditState;
import com.garnolor.rdm.manager.notificator.IRdmNotificatorSession;

import java.util.Date;

/**
 *Workflow engine of one table; creates sessions.
 *
 */
public interface IRdmWorkflowEngine {

  /**
   * Creates the session of one row. The all-tables session passes the same notificator session to
   * every row it creates, so emails of all rows and tables end in one summary. serializedStates
   * holds the table's workflow states, and the dates decide expiration.
   */
  IRdmWorkflowSession createSession(String serializedStates, RdmRowEditState rowState, Long gpk, Date now,
                                    Date expirationDate, IRdmNotificatorSession notificatorSession);

  /**
   * Check if workflow rows may expire.
   * @return true if expires
   */
  boolean canExpire();

  /**
   * Get the names of the workflow states.
   * @return workflow state names
   */
  String[] getWorkflowStateNames();

  /**
   * Get the edit states of the rejected rows.
   * @return reject states
   */
  RdmRowEditState[] getRejectRowsEditStates();

  /**
   * Sends publish emails of the row.
   *
   * @param gpk
   * @param state
   * @param session
   * @param changesProvider
   * @param notificatorSession notificator session
   * @param historyRecordId
   * @throws RdmException
   */
  void sendPublishEmails(Long gpk, RdmRowEditState state, RdmSession session,
    IRdmTableRowHistoryChangesProvider changesProvider, IRdmNotificatorSession notificatorSession, Long historyRecordId) throws RdmException;

  /**
   * Sends reject emails.
   *
   * @param runner — notificator delegate
   * @param notificatorSession notificator session
   * @param session current session
   * @throws RdmException
   */
  void sendRejectEmails(IRdmWorkflowAllTablesSession.IRdmWorkflowRejectEmailsRunner runner, IRdmNotificatorSession notificatorSession, RdmSession session) throws RdmException;

}
