/*
 * Keeps one row's workflow history as an array of state beans, read from XML text when built and
 * written back to XML after each change. Each action passes the history to RdmWorkflowEngine,
 * wrapping the table providers in session adapters and passing this session. The session then
 * adopts the states and expiry date from the engine's StateMessenger and returns them, with the
 * new XML, in an RdmWorkflowStateMessenger. The last bean is the current state only while it is
 * still valid. Notifications the engine wants sent are passed on to the notificator session
 * through addEmail.
 */
package com.garnolor.rdm.manager.data.workflow;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.reflect.BeanUtil;
import com.garnolor.dqc.commons.util.reflect.ReflectionException;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.data.RdmRowEditState;
import com.garnolor.rdm.manager.data.RdmSecurityException;
import com.garnolor.rdm.manager.data.RdmStateBean;
import com.garnolor.rdm.manager.data.workflow.RdmWorkflowEngine.StateMessenger;
import com.garnolor.rdm.manager.data.workflow.RdmWorkflowEngine.WorkflowActionResultState;
import com.garnolor.rdm.manager.notificator.IRdmNotificationCreator;
import com.garnolor.rdm.manager.notificator.IRdmNotificationKey;
import com.garnolor.rdm.manager.notificator.IRdmNotificatorSession;

import java.util.Collection;
import java.util.Date;

import org.w3c.dom.Element;

/**
 * One instance serves one row, identified by id, and its history changes with every transition it
 * performs.
 */
public class RdmWorkflowSession implements IRdmWorkflowSession {

    /**
     * Ordered history with the current state last; empty when no serialized data was given, and
     * replaced wholesale after each engine call.
     */
    private RdmStateBean[] states;

    /**
     * Not final because each transition takes the expiry date the engine returns.
     */
    private Date expiryDate;

    private final RdmWorkflowEngine engine;

    private final RdmRowEditState rowState;

    private final Long id;

    private final IRdmNotificatorSession sessionNotificator;

    /**
     * Fixed moment supplied by the caller, so every step in this session sees the same time
     * through getNow.
     */
    private final Date now;

    private final IRdmServerMessages<RdmMessageTO> serverMessages;

    /**
     * Blank input means no history, so " " gives an empty array. Any other text must be valid XML
     * or deserialize throws RdmSqlException.
     */
    RdmWorkflowSession(String serializedBean, RdmWorkflowEngine engine, RdmRowEditState rowState, Long id, IRdmNotificatorSession emailNotificator, Date expiryDate, Date now, IRdmServerMessages<RdmMessageTO> serverMessages) {
        this.engine = engine;
        this.rowState = rowState;
        this.id = id;
        this.sessionNotificator = emailNotificator;
        this.expiryDate = expiryDate;
        this.now = now;
        this.serverMessages = serverMessages;
        if (StringUtil.trimToNull(serializedBean) == null) {
            states = new RdmStateBean[0];
        } else {
            states = deserialize(serializedBean);
        }
    }

    /**
     * Parses the text into a root element and builds one RdmStateBean per child element. Parse and
     * reflection errors alike come back as RdmSqlException.
     */
    private static RdmStateBean[] deserialize(String data) {
        RdmStateBean[] states;
        try {
            Element statesEl = XmlDomUtil.createRootElementFromString(data);
            states = BeanUtil.setUpArray(RdmStateBean.class, statesEl);
        } catch (Exception e) {
            throw new RdmSqlException(e);
        }
        return states;
    }

    /**
     * Inverse of deserialize: beans are written under a "states" root element, so its output can
     * be read back by the constructor or returnToEditSerialized.
     */
    private static String serializeStates(RdmStateBean[] states) {
        String res;
        final Element statesEl = XmlDomUtil.createSingleElementDocument("states");
        try {
            BeanUtil.serialize(statesEl, (Object[])states);
            res = XmlDomUtil.xmlToString(statesEl);
        } catch (ReflectionException e) {
            throw new RdmSqlException(e);
        }
        return res;
    }

    @Override
    public RdmStateBean[] allRowStates() {
        return states;
    }

    @Override
    public CaseCapableString[] waitingForUsers(IRdmTableRowStateProvider rowStateProvider, RdmSession userSession) {
        // Read-only query; the history is not changed.
        return engine.waitingForUsers(states, rowState, new RdmSessionWorkflowRowStateProvider(rowStateProvider), userSession.getUsersProvider());
    }

    private CaseCapableString[] allAllowedUsers(IRdmTableRowStateProvider rowStateProvider, RdmSession userSession) {
        return engine.allAllowedUsers(states, rowState, new RdmSessionWorkflowRowStateProvider(rowStateProvider), userSession.getUsersProvider());
    }

    /**
     * Null for an empty history, and also once the last bean is invalid; after invalidate every
     * bean is invalid, so this returns null.
     */
    private RdmStateBean currentRowState() {
        if (states.length == 0) {
            return null;
        }
        RdmStateBean bean = states[states.length - 1];
        return bean.isValid() ? bean : null;
    }

    @Override
    public RdmWorkflowStateMessenger moveToWaitingForConfirm(IRdmTableRowStateProvider rowStateProvider, IRdmTableRowChangesProvider changesProvider, RdmSession userSession) throws RdmException {
        StateMessenger stateMessenger = engine.moveToWaitingForConfirm(states, rowState, this, new RdmSessionWorkflowRowStateProvider(rowStateProvider),
                                                                       new RdmSessionWorkflowChangesProvider(changesProvider, id), userSession.getUsersProvider());
        // The history is replaced before serializing so the returned XML describes the new state,
        // not the old one.
        states = stateMessenger.getStates();
        expiryDate = stateMessenger.getExpiryDate();
        return new RdmWorkflowStateMessenger(stateMessenger.getResultState(), serializeStates(states), stateMessenger.getStateName(), expiryDate);
    }

    @Override
    public RdmWorkflowStateMessenger returnToEditState(String id) {
        states = new RdmStateBean[0];
        return new RdmWorkflowStateMessenger(WorkflowActionResultState.EDIT, serializeStates(states), "Edited", null);
    }

    @Override
    public RdmWorkflowStateMessenger addStatement(Long id, String statementText, boolean agree, CaseCapableString username, IRdmTableRowStateProvider rowStateProvider,
                                                  IRdmTableRowChangesProvider changesProvider, RdmSession userSession) throws RdmException {
        // Without a valid current state nothing is recorded and the caller gets a messenger whose
        // isOk is false.
        RdmStateBean currentRowState = currentRowState();
        if (currentRowState == null) {
            return new RdmWorkflowStateMessenger(false);
        }
        // The statement is added before the engine runs so that tryNextState counts this vote when
        // deciding the next state.
        currentRowState.addStatement(statementText, agree, username);

        StateMessenger stateMessenger = engine.tryNextState(agree, states, expiryDate, rowState, this, new RdmSessionWorkflowRowStateProvider(rowStateProvider),
                                                            new RdmSessionWorkflowChangesProvider(changesProvider, id), userSession.getUsersProvider());
        // When the engine sends the row back to editing, the beans held before the result is
        // adopted are marked invalid.
        if (WorkflowActionResultState.EDIT.equals(stateMessenger.getResultState())) {
            invalidate();
        }
        states = stateMessenger.getStates();
        expiryDate = stateMessenger.getExpiryDate();
        return new RdmWorkflowStateMessenger(stateMessenger.getResultState(), serializeStates(states), stateMessenger.getStateName(), expiryDate);
    }

    /**
     * Works on stored XML without a session. Each valid state, from last to first, gets a
     * disagreeing "<rollback to edit>" statement by userName. Then every bean is invalidated and
     * the new XML is returned.
     */
    public static String returnToEditSerialized(String serialized, CaseCapableString userName) {
        RdmStateBean[] states = deserialize(serialized);
        RdmStateBean[] validStates = RdmWorkflowEngine.getValidStates(states);
        // getValidStates may return null, in which case no statements are added but states are
        // still invalidated.
        if (validStates != null) {
            for (int i = validStates.length - 1; i >= 0; i--) {
                RdmStateBean state = validStates[i];
                state.addStatement("<rollback to edit>", false, userName);
            }
        }
        invalidateStates(states);
        return serializeStates(states);
    }

    /**
     * Afterwards currentRowState returns null, so addStatement returns not-ok and moveToNextState
     * throws until the history is replaced.
     */
    public void invalidate() {
        invalidateStates(this.states);
    }
    
    private static void invalidateStates(RdmStateBean[] states) {
        for (RdmStateBean state : states) {
            state.setValid(false);
        }
    }

    /**
     * Passes only when username equals one of the users the engine allows for this row. A null
     * username fails the assertion, and any other user gets an RdmSecurityException carrying the
     * server message.
     */
    private void checkAddStatement(RdmStateBean rowState, IRdmTableRowStateProvider rowStateProvider, CaseCapableString username, RdmSession userSession) throws RdmException {
        AssertUtil.assertNotNull(username, "Username null.");
        for (CaseCapableString un : allAllowedUsers(rowStateProvider, userSession)) {
            if (username.equals(un)) {
                return;
            }
        }
        throw new RdmSecurityException(serverMessages.permissionsUserCannotAddStatementsToRow(username.toString()));
    }

    @Override
    public boolean requiresStatement(IRdmTableRowStateProvider rowStateProvider, RdmSession userSession) {
        return engine.requiresStatement(states, rowState, userSession.getUsername(), new RdmSessionWorkflowRowStateProvider(rowStateProvider), userSession.getUsersProvider());
    }

    /**
     * Forwards the engine's notification request to the notificator session given at construction.
     */
    void addEmail(CaseCapableString notificationUsername, Collection<IRdmNotificationKey> keys, IRdmNotificationCreator notificationCreator) throws RdmException {
        sessionNotificator.registerNotification(notificationUsername, keys, notificationCreator);
    }

    @Override
    public Long getGpk() {
        return id;
    }

    public RdmRowEditState getState() {
        return rowState;
    }

    public Date getNow() {
        return now;
    }

    @Override
    public RdmWorkflowStateMessenger moveToNextState(IRdmTableRowStateProvider rowStateProvider, IRdmTableRowChangesProvider changesProvider, RdmSession userSession)
            throws RdmException {
        // Unlike addStatement, a missing valid state here is reported as an internal error
        // exception, not a not-ok result.
        RdmStateBean currentRowState = currentRowState();
        if (currentRowState == null) {
            throw new RdmException(serverMessages.applicationInternalError());
        }

        StateMessenger stateMessenger = engine.moveToNextState(states, expiryDate, rowState, this, new RdmSessionWorkflowRowStateProvider(rowStateProvider),
                                                               new RdmSessionWorkflowChangesProvider(changesProvider, id), userSession.getUsersProvider());
        states = stateMessenger.getStates();
        expiryDate = stateMessenger.getExpiryDate();
        return new RdmWorkflowStateMessenger(stateMessenger.getResultState(), serializeStates(states), stateMessenger.getStateName(), expiryDate);
    }

    @Override
    public boolean isEditable(String name, IRdmTableRowStateProvider rowStateProvider, RdmSession userSession) {
        // The engine decides per field name and current user whether the row may be edited in its
        // present state.
        return engine.isEditable(states, name, rowState, userSession.getUsername(), new RdmSessionWorkflowRowStateProvider(rowStateProvider), userSession.getUsersProvider());
    }
}
