/*
 * Compiles a table's workflow configuration once into a tree of edit actions, ordered steps and
 * statements with their compiled conditions and e-mail groups, then answers per-row questions
 * against that tree. A row's progress is an array of state beans: advancing appends a bean for
 * each step entered, rejecting marks beans invalid and appends a bean for the reopened step, and
 * the number of valid beans selects the next model step. Advancing and rejecting return a
 * StateMessenger holding the new array, an expiry date and an EDIT, WORKFLOW or PUBLISH outcome.
 * E-mails are registered as notification creators whose templates are rendered only when the
 * receiving session calls init on them.
 */
package com.garnolor.rdm.manager.data.workflow;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.DateUtil;
import com.garnolor.mdm.gwt.GwtEncodingUtil;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.commons.utils.RdmByteUtil;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.config.RdmEmailConfig;
import com.garnolor.rdm.manager.config.RdmEmailsConfig;
import com.garnolor.rdm.manager.config.RdmPublishedEmailsConfig;
import com.garnolor.rdm.manager.config.RdmUsersGroupConfig;
import com.garnolor.rdm.manager.config.RdmWorkflowColumnConfig;
import com.garnolor.rdm.manager.config.RdmWorkflowEditActionConfig;
import com.garnolor.rdm.manager.config.RdmWorkflowEditActionTypeConfig;
import com.garnolor.rdm.manager.config.RdmWorkflowEmailConfig;
import com.garnolor.rdm.manager.config.RdmWorkflowEntityConfig;
import com.garnolor.rdm.manager.config.RdmWorkflowStatementConfig;
import com.garnolor.rdm.manager.config.RdmWorkflowStatementStepConfig;
import com.garnolor.rdm.manager.data.IRdmColumn;
import com.garnolor.rdm.manager.data.RdmChanges;
import com.garnolor.rdm.manager.data.RdmRowEditState;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;
import com.garnolor.rdm.manager.data.RdmStateBean;
import com.garnolor.rdm.manager.expressions.RdmDqcCompiler;
import com.garnolor.rdm.manager.expressions.RdmDqcExpression;
import com.garnolor.rdm.manager.notificator.IRdmNotificationCreator;
import com.garnolor.rdm.manager.notificator.IRdmNotificationKey;
import com.garnolor.rdm.manager.notificator.IRdmNotificatorSession;
import com.garnolor.rdm.manager.notificator.RdmNotificationKey;
import com.garnolor.rdm.utils.RdmUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.stringtemplate.v4.ST;

/**
 * Implementation of workflow engine for RDM. Transforms workflow configuration tree into graph:
 * <ul>
 * <li>{@link RdmWorkflowEntityConfig} is compiled into {@link WorkflowCompiled}</li>
 * <li>{@link RdmWorkflowEditActionConfig} is compiled into {@link EditActionCompiled}</li>
 * <li>{@link RdmWorkflowStatementStepConfig} is compiled into {@link StepCompiled}</li>
 * <li>{@link RdmWorkflowStatementConfig} is compiled into {@link StatementCompiled}</li>
 * </ul>
 * 
 * <p>
 * Uses graphs and sessions to walk through workflow.
 * Session uses graphs to find which state is next, what steps are disabled and so on.
 * 
 *
 */
public class RdmWorkflowEngine implements IRdmWorkflowEngine {
    
	/**
	 * Actions which it can emulate.
	 *
	 */
	public static enum WorkflowActionResultState {
		/**
		 * Outcome of a move. EDIT is returned when a rejection leaves no valid bean. WORKFLOW is
		 * returned while a step is current, or when a bean names a step the model lacks. PUBLISH
		 * is returned once the last step is passed or no further step exists.
		 * StateMessenger.getStateName turns EDIT and PUBLISH into fixed names and WORKFLOW into
		 * the last bean's step name.
		 */
		EDIT,
		WORKFLOW,
		PUBLISH;
	}
	
    /**
     * Built once in the constructor; every lookup by row state and every queued e-mail goes
     * through this tree.
     */
    private final WorkflowCompiled workflowCompiled;
    /**
     * Put into both mail links, the "tableName" template attribute and the notification keys.
     */
    private final String tableName;
    /**
     * Base of the mail links; when it does not end with a slash, one is added as each link is
     * built.
     */
    private final String appServer;
	/**
	 * Only passed to templates as the "tableLabel" attribute.
	 */
	private final String tableLabel;
	private final IRdmServerMessages<RdmMessageTO> serverMessages;

    /**
     * All conditions and e-mail template references are compiled here, so a condition that fails
     * to compile or a reference to an unknown template name stops construction instead of failing
     * later while a row moves.
     */
    public RdmWorkflowEngine(RdmWorkflowEntityConfig config, RdmEmailConfig emailConfig, String tableName, String appServer, String tableLabel, IRdmColumn[] columns, IRdmServerMessages<RdmMessageTO> serverMessages) throws RdmException {
    	this.serverMessages = serverMessages;
        AssertUtil.assertNotNull(config, "Internal error.");
        workflowCompiled = new WorkflowCompiled(config, columns, new EmailsCompiled(emailConfig), serverMessages);
        this.tableName = tableName;
        this.appServer = appServer;
		this.tableLabel = tableLabel;
    }
    
    @Override
	public IRdmWorkflowSession createSession(String serializedStates, RdmRowEditState rowState, Long id, Date now, Date expiryDate, IRdmNotificatorSession notificatorSession) {
        // The session receives this engine and calls back into the package-private move and query
        // methods below with its own bean array and providers.
        return new RdmWorkflowSession(serializedStates, this, rowState, id, notificatorSession, expiryDate, now, serverMessages);
    }

    /**
     * Moves the workflow forward even if the current step is still blocked.
     */
    StateMessenger moveToNextState(RdmStateBean[] states, Date expiryDate, RdmRowEditState rowState, RdmWorkflowSession session, RdmSessionWorkflowRowStateProvider rowStateProvider, RdmSessionWorkflowChangesProvider changesProvider, Function<RdmUsersGroupConfig, Collection<CaseCapableString>> usersProvider) throws RdmException {
        // force only lifts the blocked check for the step that is current on entry; the recursive
        // walk after it runs with force off, so a later step that is still blocked stops the walk
        // as usual.
        return tryNextState(true, states, expiryDate, rowState, session, true, rowStateProvider, changesProvider, usersProvider);
    }

    /**
     * Normal approve or reject entry; on approval a blocked current step leaves the array
     * unchanged and returns WORKFLOW with the expiry date passed in.
     */
    StateMessenger tryNextState(boolean agree, RdmStateBean[] states, Date expiryDate, RdmRowEditState rowState, RdmWorkflowSession session, RdmSessionWorkflowRowStateProvider rowStateProvider, RdmSessionWorkflowChangesProvider changesProvider, Function<RdmUsersGroupConfig, Collection<CaseCapableString>> usersProvider) throws RdmException {
        return tryNextState(agree, states, expiryDate, rowState, session, false, rowStateProvider, changesProvider, usersProvider);
    }

    /**
     * Approves (agree) or rejects the current step. On approval moves on through all steps which are not blocked.
     */
    private StateMessenger tryNextState(boolean agree, RdmStateBean[] states, Date expiryDate, RdmRowEditState rowState, RdmWorkflowSession session, boolean force, RdmSessionWorkflowRowStateProvider rowStateProvider, RdmSessionWorkflowChangesProvider changesProvider, Function<RdmUsersGroupConfig, Collection<CaseCapableString>> usersProvider) throws RdmException {
        // A null current bean means the workflow has not started or every bean was invalidated by
        // a rejection, so nothing can move.
        RdmStateBean currentState = getCurrentState(states);
        if (currentState == null) {
            return new StateMessenger(states, expiryDate, WorkflowActionResultState.WORKFLOW);
        }
        EditActionCompiled ac = workflowCompiled.getEditAction(rowState);
        // Blocked and omitted are evaluated once, here, against the current bean and the present
        // row values.
        StepSession step = ac.getStatementsStep(currentState, rowStateProvider, usersProvider);
        // A bean naming a step that the edit action no longer has invalidates the session and
        // leaves the array as it was.
        if (step == null) {
            session.invalidate();
            return new StateMessenger(states, expiryDate, WorkflowActionResultState.WORKFLOW);
        }
        if (agree) {
            // A step counts as blocked while a statement that is neither omitted nor without users
            // still waits for one of its users; an omitted step is never blocked, so it is passed
            // through automatically.
            if (!force && step.isBlocked()) {
                return new StateMessenger(states, expiryDate, WorkflowActionResultState.WORKFLOW);
            }
            // Passing the last step queues the action's waiting-for-confirm e-mails and then the
            // step's finish e-mails, and clears the expiry because nothing is pending.
            if (ac.isLastStep(states)) {
                ac.addCompletionEmail(session, rowState, changesProvider, usersProvider);
                step.addFinishEmails(rowState, session, changesProvider, usersProvider);
                return new StateMessenger(states, null, WorkflowActionResultState.PUBLISH);
            }
            step.addFinishEmails(rowState, session, changesProvider, usersProvider);
            // The next model step is indexed by the count of valid beans: with steps A, B, C and
            // valid beans [A], index 1 selects B.
            StepSession nextStep = ac.getNextStep(states, rowStateProvider, usersProvider);
            RdmStateBean newState = new RdmStateBean();
            newState.setState(nextStep.getName());
            // The appended bean makes B the current step for the recursive call; the old array is
            // copied, not changed.
            RdmStateBean[] newStates = addStateBean(states, newState);
            // Approvers of the newly entered step are notified before it is evaluated; nothing is
            // sent when its condition omits it.
            nextStep.addStatementEmails(rowState, session, changesProvider, usersProvider);
            // Recursion with the new step's expiry. Trace: valid beans [A], A approved, B
            // appended; if B is blocked the call returns [A, B] with B's expiry; if B is omitted
            // it is passed and C is appended; passing C yields PUBLISH.
            return tryNextState(true, newStates, nextStep.getExpiryDate(session.getNow()), rowState, session, rowStateProvider, changesProvider, usersProvider);
        }
        // Any non-approval, blocked or not, goes to rollback.
        return rollbackCurrentState(ac, expiryDate, states, rowState, session, rowStateProvider, changesProvider, usersProvider, step);
    }

    /**
     * Invalidates the current state and returns to the previous step which is not omitted.
     */
    private StateMessenger rollbackCurrentState(EditActionCompiled ac, Date expiryDate, RdmStateBean[] states, RdmRowEditState rowState, RdmWorkflowSession session, RdmSessionWorkflowRowStateProvider rowStateProvider, RdmSessionWorkflowChangesProvider changesProvider, Function<RdmUsersGroupConfig, Collection<CaseCapableString>> usersProvider, StepSession currentStep) throws RdmException {
        // Reject needs at least one valid bean; tryNextState only gets here after finding a valid
        // last bean, so this guards direct misuse.
        if (validStatesEmpty(states)) {
            throw new IllegalStateException("Internal error, required workflow state reject - but workflow is not started yet");
        }
        // The rejected step's reject e-mails are queued before any bean changes; unlike finish
        // e-mails they are not skipped for omitted steps.
        currentStep.addRejectEmails(rowState, session, changesProvider, usersProvider);
        // The last bean is the current one, so invalidating it ends the rejected step.
        states[states.length - 1].setValid(false);
        RdmStateBean previousState;
        StepSession step;
        // Walks back over earlier valid beans, invalidating each one visited. With valid beans [A,
        // B, C] and C rejected, B is invalidated; if B's condition omits it, A is invalidated too
        // and becomes the reopened step.
        do {
            previousState = getPreviousValidStateBean(states);
            if (previousState != null) {
                previousState.setValid(false);
            }
            // Nothing valid is left, so the row returns to editing and every bean in the array is
            // now invalid.
            if (previousState == null) {
                return new StateMessenger(states, null, WorkflowActionResultState.EDIT);
            }
            // This session is built from a bean that was just invalidated; only its omitted flag
            // is read, and that depends only on the step condition and row values.
            step = ac.getStatementsStep(previousState, rowStateProvider, usersProvider);
            if (step == null) {
                session.invalidate();
                return new StateMessenger(states, expiryDate, WorkflowActionResultState.WORKFLOW);
            }
        } while (step.isOmitted());
        // The reopened step gets a fresh bean with the same name appended, while the invalidated
        // beans stay in the array; no expiry is set.
        RdmStateBean[] newStates = addStateBean(states, new RdmStateBean(previousState.getState()));
        return new StateMessenger(newStates, null, WorkflowActionResultState.WORKFLOW);
    }

    /**
     * Latest valid bean, scanning from the end; null for a null or empty array or when all beans
     * are invalid.
     */
    private RdmStateBean getPreviousValidStateBean(RdmStateBean[] states) {
        int size = states != null ? states.length : 0;
        if (size == 0) {
            return null;
        }
        for (int i = size - 1; i >= 0; i--) {
            if (states[i].isValid()) {
                return states[i];
            }
        }
        return null;
    }

    /**
     * @return The last state if it is valid, otherwise null.
     */
    private static RdmStateBean getCurrentState(RdmStateBean[] states) {
        if (validStatesEmpty(states)) {
            return null;
        }
        // The last bean itself must be valid; after a rejection that returned to editing the
        // trailing bean is invalid, so no step is current.
        RdmStateBean bean = states[states.length - 1];
        return bean.isValid() ? bean : null;
    }

    /**
     * True for a null array, an empty array, or an array with no valid bean.
     */
    private static boolean validStatesEmpty(RdmStateBean[] allStates) {
        RdmStateBean[] validOnes = getValidStates(allStates);
        return validOnes == null || validOnes.length == 0;
    }

    /**
     * Keeps the beans' order. Null only for null or empty input; an array whose beans are all
     * invalid gives an empty array. Callers use the length as the number of steps passed so far.
     */
    static RdmStateBean[] getValidStates(RdmStateBean[] allStates) {
        int size = allStates != null ? allStates.length : 0;
        if (size == 0) {
            return null;
        }
        List<RdmStateBean> validOnes = new ArrayList<>();
        for (RdmStateBean b : allStates) {
            if (b.isValid()) {
                validOnes.add(b);
            }
        }
        return validOnes.toArray(new RdmStateBean[0]);
    }

    /**
     * Entry point when a row is submitted. It resumes a current step that is still blocked, or
     * else enters the next step and walks forward. Without an edit action for the row state it
     * publishes at once without queuing any e-mails.
     */
    StateMessenger moveToWaitingForConfirm(RdmStateBean[] states, RdmRowEditState rowState, RdmWorkflowSession session, RdmSessionWorkflowRowStateProvider rowStateProvider, RdmSessionWorkflowChangesProvider changesProvider, Function<RdmUsersGroupConfig, Collection<CaseCapableString>> usersProvider) throws RdmException {
        EditActionCompiled editAction = workflowCompiled.getEditAction(rowState);
        if (editAction == null) {
            return new StateMessenger(states, null, WorkflowActionResultState.PUBLISH);
        }
        // When a step is current it is re-evaluated first; a step that is still blocked keeps the
        // row there, with an expiry recomputed from the session's now.
        if (!validStatesEmpty(states)) {
            StepSession currentStep = editAction.getStatementsStep(getCurrentState(states), rowStateProvider, usersProvider);
            if (currentStep == null) {
                session.invalidate();
                return new StateMessenger(states, null, WorkflowActionResultState.WORKFLOW);
            }
            if (currentStep.isBlocked()) {
                return new StateMessenger(states, currentStep.getExpiryDate(session.getNow()), WorkflowActionResultState.WORKFLOW);
            }
        }
        // Null here means either that no steps are configured or that each model step already has
        // a valid bean.
        StepSession firstStatementStep = editAction.getNextStep(states, rowStateProvider, usersProvider);
        if (firstStatementStep == null) {
            // Nothing left to approve: the waiting-for-confirm e-mails are queued and the row goes
            // straight to PUBLISH.
            editAction.addCompletionEmail(session, rowState, changesProvider, usersProvider);
            return new StateMessenger(states, null, WorkflowActionResultState.PUBLISH);
        }
        firstStatementStep.addStatementEmails(rowState, session, changesProvider, usersProvider);
        states = addStateBean(states, new RdmStateBean(firstStatementStep.getName()));
        // Approves the entered step at once, so it stays current only if blocked; omitted or
        // unblocked steps are passed in the same call.
        return tryNextState(true, states, firstStatementStep.getExpiryDate(session.getNow()), rowState, session, rowStateProvider, changesProvider, usersProvider);
    }

    /**
     * Returns a new array one longer with the bean last; the input is not modified, and a null or
     * empty input yields a one-element array.
     */
    private RdmStateBean[] addStateBean(RdmStateBean[] states, RdmStateBean bean) {
        if (states != null && states.length != 0) {
            int size = states.length;
            RdmStateBean[] newStates = new RdmStateBean[size + 1];
            System.arraycopy(states, 0, newStates, 0, size);
            newStates[size] = bean;
            return newStates;
        }
        return new RdmStateBean[] {bean};
    }

    /**
     * False when no edit action matches the row state; otherwise the edit action checks the step
     * selected by the count of valid beans.
     */
    boolean requiresStatement(RdmStateBean[] states, RdmRowEditState rowState, CaseCapableString username, RdmSessionWorkflowRowStateProvider rowStateProvider, Function<RdmUsersGroupConfig, Collection<CaseCapableString>> usersProvider) {
        EditActionCompiled editAction = workflowCompiled.getEditAction(rowState);
        if (editAction == null) {
            return false;
        }
        return editAction.requiresStatement(states, username, rowStateProvider, usersProvider);
    }

    CaseCapableString[] allAllowedUsers(RdmStateBean[] states, RdmRowEditState rowState, RdmSessionWorkflowRowStateProvider rowStateProvider, Function<RdmUsersGroupConfig, Collection<CaseCapableString>> usersProvider) {
        // Includes every non-omitted statement's users, whether or not the current bean still
        // waits for them.
        return waitingForUsers(states, rowState, rowStateProvider, usersProvider, true);
    }

    CaseCapableString[] waitingForUsers(RdmStateBean[] states, RdmRowEditState rowState, RdmSessionWorkflowRowStateProvider rowStateProvider, Function<RdmUsersGroupConfig, Collection<CaseCapableString>> usersProvider) {
        // Includes only users of statements that the current bean still waits for.
        return waitingForUsers(states, rowState, rowStateProvider, usersProvider, false);
    }

    /**
     * @param all If true, users of all not omitted statements are returned, otherwise only users the current state waits for.
     */
    private CaseCapableString[] waitingForUsers(RdmStateBean[] states, RdmRowEditState rowState, RdmSessionWorkflowRowStateProvider rowStateProvider, Function<RdmUsersGroupConfig, Collection<CaseCapableString>> usersProvider, boolean all) {
        // No current step, or a bean naming an unknown step, gives an empty array instead of null.
        RdmStateBean currentState = getCurrentState(states);
        if (currentState == null) {
            return new CaseCapableString[0];
        }
        StepCompiled stepConfig = getConfigState(currentState, rowState);
        if (stepConfig == null) {
            return new CaseCapableString[0];
        }
        Collection<CaseCapableString> waitingUsers = new ArrayList<>();
        for (StatementCompiled s : stepConfig.getStatements()) {
            // A statement is included when all is set or the bean still waits for one of its
            // users, and only if the statement is not omitted for the present row values.
            if ((all || !currentState.doesNotWaitForOneOfUsers(s.getUserNames(usersProvider))) && !s.omitsStatement(rowStateProvider)) {
                // Collected into a list, so a user who belongs to two statements appears twice.
                waitingUsers.addAll(s.getUserNames(usersProvider));
            }
        }
        return waitingUsers.toArray(new CaseCapableString[0]);
    }

    /**
     * First model step whose name equals the bean's state; null when no edit action matches or no
     * step has that name.
     */
    private StepCompiled getConfigState(RdmStateBean state, RdmRowEditState rowState) {
        EditActionCompiled foundEa = workflowCompiled.getEditAction(rowState);
        if (foundEa == null) {
            return null;
        }
        for (StepCompiled ss : foundEa.getStatementSteps()) {
            if (ss.getName().equals(state.getState())) {
                return ss;
            }
        }
        return null;
    }

    /**
     * Compiled tree model.
     * Root element is associated with whole workflow tree.
     */
    private class WorkflowCompiled {
    	
        /**
         * Kept only for the null check in getEditAction; the compiled actions are what is queried.
         */
        private final RdmWorkflowEntityConfig config;
        private EditActionCompiled[] actions;

        WorkflowCompiled(RdmWorkflowEntityConfig config, IRdmColumn[] columns, EmailsCompiled emailsCompiled, IRdmServerMessages<RdmMessageTO> serverMessages) throws RdmException {
            super();
            this.config = config;
            // One compiled action per configured edit action, at the same index.
            actions = new EditActionCompiled[config.getEditActions().length];

            // A single condition compiler, built from the table columns, is shared by every step
            // and statement condition.
            RdmDqcCompiler compiler = new RdmDqcCompiler(columns, serverMessages);
            for (int i = 0; i < actions.length; i++) {
                actions[i] = new EditActionCompiled(config.getEditActions()[i], compiler, emailsCompiled);
            }
        }

        /**
         * Every action is scanned and the last match wins; ALL matches any row state. With actions
         * [ALL, EDIT], CHANGED selects EDIT and NEW selects ALL; with [EDIT, ALL] every state
         * selects ALL. Null when nothing matches.
         */
        EditActionCompiled getEditAction(RdmRowEditState rowState) {

            if(config == null) {
                return null;
            }

            EditActionCompiled foundEa = null;
            for (EditActionCompiled ea : actions) {
                switch (ea.getType()) {
                    case EDIT:
                        if (rowState.equals(RdmRowEditState.CHANGED)) {
                            foundEa = ea;
                        }
                        break;
                    case DELETE:
                        if (rowState.equals(RdmRowEditState.DELETED)) {
                            foundEa = ea;
                        }
                        break;
                    case NEW:
                        if (rowState.equals(RdmRowEditState.NEW)) {
                            foundEa = ea;
                        }
                        break;
                    case ALL:
                        foundEa = ea;
                        break;
                    default:
                        // An action type outside these four stops the lookup with an exception.
                        throw new IllegalStateException("Action of type '" + ea.getType() + "' does not exists.");
                }
            }
            return foundEa;
        }
        
        /**
         * True when any step of any edit action has an expiry period configured.
         */
        boolean canExpire() {
        	for (EditActionCompiled a : actions) {
        		if (a.canExpire()) {
        			return true;
        		}
        	}
        	return false;
        }

		/**
		 * The two fixed names are the ones StateMessenger reports for EDIT and PUBLISH; the set
		 * merges step names repeated across actions, and the result order is not defined.
		 */
		public String[] getWorkflowStateNames() {
			Set<String> names = new HashSet<>();
			names.add("Edited");
			names.add("Waiting for confirm");
			for (EditActionCompiled ac : actions) {
				for (StepCompiled sc : ac.steps) {
					names.add(sc.getName());
				}
			}
			return names.toArray(new String[0]);
		}

		/**
		 * Row states for which some edit action has reject notifications, with ALL expanded to all
		 * three states. This ignores which action getEditAction would choose for a state, so
		 * sendRejectEmails looks the action up again.
		 */
		RdmRowEditState[] getRejectRowStates() {
			Set<RdmRowEditState> states = new HashSet<>();
			for (EditActionCompiled a : actions) {
				if (a.rejectedEmails.length > 0) {
					switch (a.getType()) {
					case EDIT:
						states.add(RdmRowEditState.CHANGED);
						break;
					case DELETE:
						states.add(RdmRowEditState.DELETED);
						break;
					case NEW:
						states.add(RdmRowEditState.NEW);
						break;
					case ALL:
						states.add(RdmRowEditState.CHANGED);
						states.add(RdmRowEditState.DELETED);
						states.add(RdmRowEditState.NEW);
						break;
					default:
						throw new IllegalStateException("Action of type '" + a.getType() + "' does not exists.");
					}
				}
			}
			return states.toArray(new RdmRowEditState[0]);
		}
    }

    /**
     * Holder of email templates with email names as keys.
     */
    private static class EmailsCompiled {
        
    	/**
    	 * Name to template map, filled once in the constructor and only read afterwards.
    	 */
    	private Map<String, EmailCompiled> name2Email = new HashMap<>();
        
        EmailsCompiled(RdmEmailConfig emailsConfig) {
        	// A later template with the same name replaces an earlier one. A workflow without
        	// e-mails has none (RdmEmailConfig.getEmail, the notificator set-up).
        	if (emailsConfig.getEmails() == null) {
        		return;
        	}
        	for (RdmWorkflowEmailConfig emailConfig : emailsConfig.getEmails()) {
        		name2Email.put(emailConfig.getName(), new EmailCompiled(emailConfig));
        	}
        }
        
        /**
         * Both overloads map the three row states to templates; this one pairs them with a
         * row-history renderer.
         */
        EmailGroupCompiled createEmailGroup(RdmPublishedEmailsConfig emailConfig, ICreateHistoryEmail emailCreator) {
    		return new EmailGroupCompiled(createStateToEmails(emailConfig), emailConfig.getUsers(), emailCreator);
        }
        
        /**
         * Same mapping, paired with a session-based renderer.
         */
        EmailGroupCompiled createEmailGroup(RdmPublishedEmailsConfig emailConfig, ICreateEmail emailCreator) {
    		return new EmailGroupCompiled(createStateToEmails(emailConfig), emailConfig.getUsers(), emailCreator);
        }
        
        /**
         * Each configured reference maps one row state to its template. A state without a
         * reference gets no entry, so users are not e-mailed for it. A reference to an unknown
         * name fails the assertion.
         */
        private Map<RdmRowEditState, EmailCompiled> createStateToEmails(RdmPublishedEmailsConfig emailConfig) {
        	Map<RdmRowEditState, EmailCompiled> state2Emails = new HashMap<>();
        	
        	String newEmailRef = emailConfig.getNewEmailRef();
			if (newEmailRef != null) {
				EmailCompiled emailNewCompiled = name2Email.get(newEmailRef);
				AssertUtil.assertNotNull(emailNewCompiled, "No email template with name '"+newEmailRef+"'.");
            	state2Emails.put(RdmRowEditState.NEW, emailNewCompiled);
			}
        	String editedEmailRef = emailConfig.getEditedEmailRef();
			if (editedEmailRef != null) {
				EmailCompiled emailEditedCompiled = name2Email.get(editedEmailRef);
				AssertUtil.assertNotNull(emailEditedCompiled, "No email template with name '"+editedEmailRef+"'.");
            	state2Emails.put(RdmRowEditState.CHANGED, emailEditedCompiled);
			}
        	String deletedEmailRef = emailConfig.getDeletedEmailRef();
			if (deletedEmailRef != null) {
				EmailCompiled emailDeletedCompiled = name2Email.get(deletedEmailRef);
				AssertUtil.assertNotNull(emailDeletedCompiled, "No email template with name '"+deletedEmailRef+"'.");
            	state2Emails.put(RdmRowEditState.DELETED, emailDeletedCompiled);
			}
        	
			return state2Emails;
        }
        
        /**
         * A missing config or template reference yields null instead of a group, so callers check
         * for null; otherwise one template serves every row state.
         */
        EmailGroupCompiled createEmailGroup(RdmEmailsConfig emailConfig, ICreateEmail emailCreator) {
			if (emailConfig == null || emailConfig.getEmailRef() == null) {
				return null;
			}
        	EmailCompiled emailCompiled = name2Email.get(emailConfig.getEmailRef());
        	AssertUtil.assertNotNull(emailCompiled, "No email template with name '"+emailConfig.getEmailRef()+"'.");
			return new EmailGroupCompiled(emailCompiled, emailConfig.getUsers(), emailCreator);
        }
    }
    
    /**
     * Groups emails depending on row state into groups. Also holds reference on users, who shall recieve emails.
     *
     */
    private static class EmailGroupCompiled {

        /**
         * Exactly one of the two creators is set, depending on the constructor. The session
         * variant of addEmail renders with emailCreator; the notificator variant renders with
         * emailHistoryCreator.
         */
        private final ICreateEmail emailCreator;
        private final ICreateHistoryEmail emailHistoryCreator;
        /**
         * Resolved through the caller's users provider each time e-mails are added, so group
         * membership is read when the e-mail is queued, not when compiled.
         */
        private final RdmUsersGroupConfig users;
        /**
         * Row state to template; a state absent from the map sends nothing for this group.
         */
        private final Map<RdmRowEditState, EmailCompiled> state2Emails = new HashMap<>();
        
		/**
		 * Fills every row state with the same template, so the row state never changes what is
		 * sent.
		 */
		EmailGroupCompiled(EmailCompiled emailCompiled, RdmUsersGroupConfig users, ICreateEmail emailCreator) {
			for (RdmRowEditState s : RdmRowEditState.values()) {
				state2Emails.put(s, emailCompiled);
    		}
			this.users = users;
			this.emailCreator = emailCreator;
			this.emailHistoryCreator = null;
		}

		EmailGroupCompiled(Map<RdmRowEditState, EmailCompiled> state2Emails, RdmUsersGroupConfig users, ICreateHistoryEmail emailCreator) {
			this.users = users;
			this.emailHistoryCreator = emailCreator;
			this.emailCreator = null;
    		this.state2Emails.putAll(state2Emails);
		}

		EmailGroupCompiled(Map<RdmRowEditState, EmailCompiled> state2Emails, RdmUsersGroupConfig users, ICreateEmail emailCreator) {
			this.users = users;
			this.emailHistoryCreator = null;
			this.emailCreator = emailCreator;
    		this.state2Emails.putAll(state2Emails);
		}
		
		private EmailCompiled getEmailCompiled(RdmRowEditState state) {
            return state2Emails.get(state);
		}
		
        /**
         * Adds email notifications for all users of the group into the workflow session.
         * 
         * @param session
         * @param rowState
         * @throws RdmException 
         */
        void addEmail(RdmWorkflowSession session, RdmRowEditState rowState, String stepName, RdmSessionWorkflowChangesProvider changesProvider, Function<RdmUsersGroupConfig, Collection<CaseCapableString>> usersProvider, Collection<IRdmNotificationKey> keys) throws RdmException {
            // One notification per resolved user, all sharing the same key collection; no user is
            // sent anything when the row state has no template.
            Collection<CaseCapableString> userNames = usersProvider.apply(users);
            for (CaseCapableString username : userNames) {
            	EmailCompiled emailCompiled = getEmailCompiled(rowState);
				if (emailCompiled != null) {
					emailCompiled.addEmail(session, emailCreator, username, stepName, changesProvider, keys);
				}
            }
        }
		
        /**
         * Registers email notifications for all users of the group in the notificator session.
         * 
         * @param rowState
         * @param notificatorSession
         * @throws RdmException 
         */
        void addEmail(Long id, IRdmTableRowChangesProvider changesProvider, Function<RdmUsersGroupConfig, Collection<CaseCapableString>> usersProvider, RdmRowEditState rowState, IRdmNotificatorSession notificatorSession, Collection<IRdmNotificationKey> keys, Long hcn) throws RdmException {
            // Same per-user loop for published and rejected rows; hcn is passed through to the
            // link builder.
            Collection<CaseCapableString> userNames = usersProvider.apply(users);
            for (CaseCapableString username : userNames) {
            	EmailCompiled emailCompiled = getEmailCompiled(rowState);
				if (emailCompiled != null) {
					emailCompiled.addEmail(id, changesProvider, username, rowState, emailHistoryCreator, notificatorSession, keys, hcn);
				}
            }
        }
    }
    
    /**
     * Holder of email template.
     *
     */
    private static class EmailCompiled {

        /**
         * Raw template texts; a fresh template is created from them for every rendering, so
         * attributes added for one recipient never leak into another.
         */
        private final String bodyTemplate;
        private final String subjectTemplate;

        EmailCompiled(RdmWorkflowEmailConfig emailConfig) {
            this.bodyTemplate = emailConfig.getTemplate();
            this.subjectTemplate = emailConfig.getSubject();
        }
        
        void addEmail(Long id, IRdmTableRowChangesProvider changesProvider, CaseCapableString usernameNameTo, RdmRowEditState state, ICreateHistoryEmail emailCreator, IRdmNotificatorSession notificatorSession, Collection<IRdmNotificationKey> keys, Long hcn) throws RdmException {
            // Only a creator is registered here; body and subject are rendered when the
            // notificator session calls init on it.
            notificatorSession.registerNotification(usernameNameTo, keys, new NotificationCreator() {

				@Override
				public String[] initInject() throws RdmException {
					// Body first, then subject, matching the order NotificationCreator.init reads.
					// The subject is rendered by the same creator, so it can use the same
					// attributes as the body.
					return new String[] {
						emailCreator.createEmailBody(RdmUtil.createST(bodyTemplate), id, changesProvider, state, usernameNameTo, hcn),
						emailCreator.createEmailBody(RdmUtil.createST(subjectTemplate), id, changesProvider, state, usernameNameTo, hcn),
					};
				}
            	
            });
        }
        
        void addEmail(RdmWorkflowSession session, ICreateEmail emailCreator, CaseCapableString usernameSentTo, String stepName, RdmSessionWorkflowChangesProvider changesProvider, Collection<IRdmNotificationKey> keys) throws RdmException {
            // Queued in the workflow session rather than the notificator session; rendering is
            // again deferred to init.
            session.addEmail(usernameSentTo, keys, new NotificationCreator() {
            	
				@Override
				public String[] initInject() throws RdmException {
					return new String[] {
						emailCreator.createEmailBody(RdmUtil.createST(EmailCompiled.this.bodyTemplate), session, stepName, usernameSentTo, changesProvider),
						emailCreator.createEmailBody(RdmUtil.createST(EmailCompiled.this.subjectTemplate), session, stepName, usernameSentTo, changesProvider),
					};
				}
            });
        }
    }
    
    /**
     * Message and subject stay null until init has run, so init must be called before either
     * getter.
     */
    private static abstract class NotificationCreator implements IRdmNotificationCreator {

    	protected String message;
    	protected String subject;
		
		@Override
		public String getSubject() {
			return subject;
		}
	
		@Override
		public String getMessage() {
			return message;
		}
		
		/**
		 * Must return exactly body at index 0 and subject at index 1.
		 */
		public abstract String[] initInject() throws RdmException;
		
		@Override
		public void init() throws RdmException {
			String[] messageAndSubject = initInject();
			message = messageAndSubject[0];
			subject = messageAndSubject[1];
		}
    	
    }

    /**
     * Creates email from session and template.
     *
     */
    private interface ICreateEmail {

        /**
         * Renders a template for one recipient from workflow session data; the step name may be
         * empty when no step applies.
         */
        String createEmailBody(ST template, RdmWorkflowSession session, String stepName, CaseCapableString usernameSentTo, RdmSessionWorkflowChangesProvider changesProvider) throws RdmException;
        
    }
    
    /**
     * Creates email from row history and template.
     *
     */
    private interface ICreateHistoryEmail {

        /**
         * Renders a template for one recipient from a row id and its change history; hcn may be
         * null.
         */
        String createEmailBody(ST template, Long id, IRdmTableRowChangesProvider changesProvider, RdmRowEditState state, CaseCapableString usernameSentTo, Long hcn) throws RdmException;
        
    }
    
    /**
     * Creates email from session and template.
     *
     */
    private class StatementEmailCreator implements ICreateEmail {

		/**
		 * Adds the statement link, a detail link in EDIT mode and the step name, then the shared
		 * attributes; the changes are fetched per recipient, so each user sees their own view.
		 */
		@Override
		public String createEmailBody(ST template, RdmWorkflowSession session, String stepName, CaseCapableString usernameSentTo, RdmSessionWorkflowChangesProvider changesProvider) throws RdmException {
			RdmChanges changes = changesProvider.getChanges(usernameSentTo);
			template.add("statement_href", createStatementLink(session));
			template.add("detail_href", RdmWorkflowEngine.createLinkToDetail(tableName, appServer, session.getGpk(), "EDIT", null));
			template.add("step", stepName);
            setEmailTemplateAttributes(session.getState(), template, changes);
			return template.render();
		}
		
		/**
		 * Builds a one-element JSON array holding the row id bytes and table name, prefixes it
		 * with "workflowTab=", encodes it with GwtEncodingUtil and appends it after
		 * "mailLink.html#" on the server base.
		 */
		private String createStatementLink(RdmWorkflowSession session) {
			JSONArray out = new JSONArray();
			try {
				JSONObject detailJ = new JSONObject();
				idToJson(session.getGpk(), detailJ);
			    detailJ.put("tableName", tableName);
			    out.put(detailJ);
			    StringBuilder b = new StringBuilder();
				b.append(appServer);
				// A null base is appended by StringBuilder as the text "null", which also gets the
				// slash.
				if (appServer == null || !appServer.endsWith("/")) {
					b.append("/");
				}
				b.append("mailLink.html#").append(GwtEncodingUtil.encodeUtf8ToAsciiString("workflowTab=" + out.toString()));
				return b.toString();
			} catch (JSONException e) {
				// JSON errors are rethrown unchecked, because the ICreateEmail signature declares
				// only RdmException.
				throw new RuntimeException(e);
			}
		}
    }
    
    /**
     * The id is turned into bytes by RdmByteUtil, and each byte is stored as a signed JSON number
     * from -128 to 127.
     */
    private static void idToJson(Long id, JSONObject json) throws JSONException {
    	JSONArray ids = new JSONArray();
        for (byte b : RdmByteUtil.longToByteArray(id)) {
        	ids.put(Long.valueOf(b));
        }
        json.put("id", ids);
    }
    
    /**
     * Creates email from session and template.
     *
     */
    private class EmailDetailCreator implements ICreateEmail {

        /**
         * Mode written into the detail link; waiting-for-confirm groups are built with "EDIT".
         */
        private final String detailMode;

		EmailDetailCreator(String detailMode) {
			this.detailMode = detailMode;
		}

		@Override
		public String createEmailBody(ST template, RdmWorkflowSession session, String stepName, CaseCapableString usernameSentTo, RdmSessionWorkflowChangesProvider changesProvider) throws RdmException {
			RdmChanges changes = changesProvider.getChanges(usernameSentTo);
			template.add("detail_href", RdmWorkflowEngine.createLinkToDetail(tableName, appServer, session.getGpk(), detailMode, null));
            setEmailTemplateAttributes(session.getState(), template, changes);
			return template.render();
		}
    }
    
    /**
     * Creates email from row history and template.
     *
     */
    private class EmailCreator implements ICreateHistoryEmail {

        /**
         * "PUBLISHED" for published groups and "EDIT" for rejected groups; overridden in the link
         * when hcn is set.
         */
        private final String detailMode;

        EmailCreator(String detailMode) {
            this.detailMode = detailMode;
        }

        @Override
		public String createEmailBody(ST template, Long id, IRdmTableRowChangesProvider changesProvider, RdmRowEditState state, CaseCapableString usernameSentTo, Long hcn) throws RdmException {
            RdmChanges changes = changesProvider.getChanges(id, usernameSentTo);
            template.add("detail_href", RdmWorkflowEngine.createLinkToDetail(tableName, appServer, id, detailMode, hcn));
            setEmailTemplateAttributes(state, template, changes);
            return template.render();
        }
    }

	/**
	 * Produces base + "mailLink.html#" + encoded "dataTabs=" + a JSON object with a single tab
	 * whose detailTab holds the id bytes, table name and a mode object.
	 */
	public static String createLinkToDetail(String tableName, String appServer, Long id, String mode, Long hcn) {
    	try {
			JSONObject out = new JSONObject();
			JSONArray tabsCollection = new JSONArray();
			JSONObject detailTab = new JSONObject();
			idToJson(id, detailTab);
			detailTab.put("tableName", tableName);
			JSONObject modeJ = new JSONObject();
			if (hcn != null) {
			    modeJ.put("hcn", hcn);
			}
			// The mode object is attached before it is complete; org.json keeps the reference, so
			// the mode written on the next line is still serialized.
			detailTab.put("mode", modeJ);
			// A non-null hcn forces ALL_HISTORY and also adds hcn to the mode object; otherwise
			// the given mode is used and no hcn is written.
			modeJ.put("mode", hcn != null ? RdmRowSelectionInfo.RdmViewMode.ALL_HISTORY.toString() : mode);
			JSONObject tab = new JSONObject();
			tab.put("detailTab", detailTab);
			tabsCollection.put(0, tab);
			out.put("tabs", tabsCollection);
			StringBuilder b = new StringBuilder();
			b.append(appServer);
			if (appServer == null || !appServer.endsWith("/")) {
				b.append("/");
			}
			b.append("mailLink.html#").append(GwtEncodingUtil.encodeUtf8ToAsciiString("dataTabs=" + out.toString()));
			return b.toString();
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
    
    /**
     * The attribute names every template may use. The username comes from the change set, while
     * the row state is supplied by the caller.
     */
    private void setEmailTemplateAttributes(RdmRowEditState rowState, ST instanceTemplate, RdmChanges changes) {
    	instanceTemplate.add("tableName", tableName);
    	instanceTemplate.add("username", changes.getUsername());
    	instanceTemplate.add("tableLabel", tableLabel);
    	instanceTemplate.add("rowState", rowState);
    	instanceTemplate.add("changes", changes.getChanges());
    	instanceTemplate.add("labelColumns", changes.getLabelFields());
    	instanceTemplate.add("columns", changes.getAllowedFields());
    	instanceTemplate.add("nonSystemColumns", changes.getNonSystemFields());
    	instanceTemplate.add("systemColumns", changes.getSystemFields());
    }
    
    /**
     * Nests a child key under a parent key, so a notification is matched by table and then by row
     * state.
     */
    private void addChildNotificationKey(RdmNotificationKey key, String keyName, Object object) {
    	key.addChildKey(new RdmNotificationKey(keyName, object));
    }
    
    private RdmNotificationKey addNotificationKey(Collection<IRdmNotificationKey> keys, String keyName, Object object) {
    	RdmNotificationKey key = new RdmNotificationKey(keyName, object);
		keys.add(key);
		return key;
    }
    
    /**
     * Two top-level keys, "tableName" and "table", each holding the table name with a "state"
     * child. Step finish and reject e-mails use only the "tableName" key.
     */
    private Collection<IRdmNotificationKey> createGenericNotificationKeys(RdmRowEditState state) {
    	Collection<IRdmNotificationKey> keys = new ArrayList<>();
    	RdmNotificationKey key = addNotificationKey(keys, "tableName", tableName);
    	addChildNotificationKey(key, "state", state);
    	key = addNotificationKey(keys, "table", tableName);
    	addChildNotificationKey(key, "state", state);
		return keys;
    }

	@Override
	public boolean canExpire() {
		// True when any step of any edit action has an expiry period configured.
		return workflowCompiled.canExpire();
	}
	
	@Override
	public String[] getWorkflowStateNames() {
		// Includes the two fixed result names plus every step name of every edit action.
		return workflowCompiled.getWorkflowStateNames();
	}
	
	/**
	 * Column-level edit check. Without a current step, a matching action or a known step name the
	 * column stays editable; otherwise the user must both require a statement in the current step
	 * and the column must be listed in that step.
	 */
	public boolean isEditable(RdmStateBean[] states, String name, RdmRowEditState rowState, CaseCapableString username, RdmSessionWorkflowRowStateProvider rowStateProvider, Function<RdmUsersGroupConfig, Collection<CaseCapableString>> usersProvider) {
		RdmStateBean currentState = getCurrentState(states);
		if (currentState == null) {
			return true;
		}
		EditActionCompiled ac = workflowCompiled.getEditAction(rowState);
		if (ac == null) {
			return true;
		}
		StepSession step = ac.getStatementsStep(currentState, rowStateProvider, usersProvider);
		if (step == null) {
			return true;
		}
		return step.isEditable(username, name, currentState, rowStateProvider, usersProvider);
	}

	@Override
	public RdmRowEditState[] getRejectRowsEditStates() {
		// Row states for which reject notifications are configured, recomputed from the compiled
		// actions on each call.
		return workflowCompiled.getRejectRowStates();
	}
	
	@Override
	public void sendRejectEmails(IRdmWorkflowAllTablesSession.IRdmWorkflowRejectEmailsRunner runner, IRdmNotificatorSession notificatorSession, RdmSession session) throws RdmException {
		// The runner calls back once per rejected row with its id, state and changes; rows whose
		// state has no edit action are skipped.
		runner.send((id, state, changesProvider) -> {
			EditActionCompiled editAction = workflowCompiled.getEditAction(state);
			if (editAction == null) {
				return;
			}
			editAction.sendRejectEmails(id, state, notificatorSession, changesProvider, session.getUsersProvider());
		}, workflowCompiled.getRejectRowStates());
	}

	/**
     * Compiled model of edit_action. Root element of edit_action model.
     *
     */
    private class EditActionCompiled {

        /**
         * Compiled from config in the constructor; the arrays keep the order of the configured
         * lists, and the steps array order is the approval order.
         */
        private final RdmWorkflowEditActionConfig config;
        private final StepCompiled[] steps;
        private final EmailGroupCompiled[] publishedEmails;
        private final EmailGroupCompiled[] waitingForConfirmEmails;
		private final EmailGroupCompiled[] rejectedEmails;

        /**
         * Published and rejected groups render from row history, while waiting-for-confirm groups
         * render from the workflow session; this decides which addEmail variant works for each.
         */
        EditActionCompiled(RdmWorkflowEditActionConfig config, RdmDqcCompiler compiler, EmailsCompiled emailsCompiled) throws RdmException {
            this.config = config;
            steps = new StepCompiled[config.getStatementSteps().length];

            publishedEmails = new EmailGroupCompiled[config.getPublishedNotifications().length];
            for (int i = 0; i < publishedEmails.length; i++) {
				publishedEmails[i] = emailsCompiled.createEmailGroup(config.getPublishedNotifications()[i], new EmailCreator("PUBLISHED"));
			}
            waitingForConfirmEmails = new EmailGroupCompiled[config.getWaitingForConfirmNotifications().length];
            for (int i = 0; i < waitingForConfirmEmails.length; i++) {
            	// Entries may be null when a notification names no template;
            	// sendWaitingForConfirmEmails skips them.
            	waitingForConfirmEmails[i] = emailsCompiled.createEmailGroup(config.getWaitingForConfirmNotifications()[i], new EmailDetailCreator("EDIT"));
			}
            for (int i = 0; i < steps.length; i++) {
                steps[i] = new StepCompiled(config.getStatementSteps()[i], compiler, emailsCompiled);
            }
            rejectedEmails = new EmailGroupCompiled[config.getRejectedNotifications().length];
            for (int i = 0; i < rejectedEmails.length; i++) {
                rejectedEmails[i] = emailsCompiled.createEmailGroup(config.getRejectedNotifications()[i], new EmailCreator("EDIT"));
            }
		}
        
        /**
         * True when any step has an expiry period configured.
         */
        boolean canExpire() {
        	for (StepCompiled s : steps) {
        		if (s.canExpire()) {
        			return true;
        		}
        	}
        	return false;
        }

        /**
         * True when the action has no steps, so a submitted row publishes directly.
         */
        boolean noWorkflow() {
        	return getStatementSteps() == null || getStatementSteps().length == 0;
        }

        /**
         * @param states
         * @return Next step to process.
         * @throws RdmException 
         */
        StepSession getNextStep(RdmStateBean[] states, RdmSessionWorkflowRowStateProvider rowStateProvider, Function<RdmUsersGroupConfig, Collection<CaseCapableString>> usersProvider) throws RdmException {
        	// Index equals the count of valid beans. With 3 steps and 2 valid beans, index 2
        	// selects the third step; with 3 valid beans the result is null.
        	RdmStateBean[] validStates = getValidStates(states);
			if (!noWorkflow() && (validStates == null || getStatementSteps().length > validStates.length)) {
				int index = validStates != null ? validStates.length : 0;
				// Built with a null bean; callers only read its name, omitted flag and expiry, and
				// use it to queue statement e-mails.
				return new StepSession(getStatementSteps()[index], null, rowStateProvider, usersProvider);
			} else {
				return null;
			}
        }
        
        /**
         * True with no steps or a null array, or when the last bean is valid and names the last
         * model step. It relies on the step name alone, not on how many steps were passed.
         */
        boolean isLastStep(RdmStateBean[] states) {
        	if (steps == null || steps.length == 0 || states == null) {
        		return true;
        	}
        	StepCompiled lastModelStep = steps[steps.length - 1];
        	RdmStateBean lastStep = states[states.length - 1];
        	return lastModelStep.getName().equals(lastStep.getState()) && lastStep.isValid();
        }
        
        /**
         * Keys are built once and shared by every published group, and each group renders from the
         * row's history with the given hcn.
         */
        void sendPublishEmails(Long id, RdmRowEditState state, IRdmNotificatorSession notificatorSession, IRdmTableRowHistoryChangesProvider changesProvider, Function<RdmUsersGroupConfig, Collection<CaseCapableString>> usersProvider, Long hcn) throws RdmException {
        	Collection<IRdmNotificationKey> keys = createGenericNotificationKeys(state);
			for (EmailGroupCompiled g : publishedEmails) {
				g.addEmail(id, changesProvider, usersProvider, state, notificatorSession, keys, hcn);
			}
        }

        /**
         * Same as publishing, but with the rejected groups and no hcn, so the links use EDIT mode.
         */
        void sendRejectEmails(Long id, RdmRowEditState state, IRdmNotificatorSession notificatorSession, IRdmTableRowChangesProvider changesProvider, Function<RdmUsersGroupConfig, Collection<CaseCapableString>> usersProvider) throws RdmException {
        	Collection<IRdmNotificationKey> keys = createGenericNotificationKeys(state);
			for (EmailGroupCompiled g : rejectedEmails) {
				g.addEmail(id, changesProvider, usersProvider, state, notificatorSession, keys, null);
			}
        }

        /**
         * Stores waiting for confirm e-mails.
         *
         * @param session
         * @param rowState
         * @throws RdmException 
         */
		private void sendWaitingForConfirmEmails(RdmWorkflowSession session, RdmRowEditState rowState, RdmSessionWorkflowChangesProvider changesProvider, Function<RdmUsersGroupConfig, Collection<CaseCapableString>> usersProvider) throws RdmException {
        	// Fresh keys per group; the step name is empty because no step is current at
        	// completion.
        	for (EmailGroupCompiled email : waitingForConfirmEmails) {
        		if (email != null) {
	            	Collection<IRdmNotificationKey> keys = createGenericNotificationKeys(rowState);
	        		email.addEmail(session, rowState, "", changesProvider, usersProvider, keys);
        		}
        	}
        }

        /**
         * Completion consists of the waiting-for-confirm e-mails only.
         */
        void addCompletionEmail(RdmWorkflowSession session, RdmRowEditState rowState, RdmSessionWorkflowChangesProvider changesProvider, Function<RdmUsersGroupConfig, Collection<CaseCapableString>> usersProvider) throws RdmException {
        	sendWaitingForConfirmEmails(session, rowState, changesProvider, usersProvider);
        }
        
        public StepCompiled[] getStatementSteps() {
            return steps;
        }

        /**
         * Decides which row states this action handles in WorkflowCompiled.getEditAction.
         */
        public RdmWorkflowEditActionTypeConfig getType() {
            return config.getType();
        }

        /**
         * @param state
         * @return Step session associated with step name from the given state.
         */
        StepSession getStatementsStep(RdmStateBean state, RdmSessionWorkflowRowStateProvider rowStateProvider, Function<RdmUsersGroupConfig, Collection<CaseCapableString>> usersProvider) {
            // First step with the bean's name wins; null lets callers invalidate the session.
            for (StepCompiled st : getStatementSteps()) {
                if (state.getState().equals(st.getName())) {
                    return new StepSession(st, state, rowStateProvider, usersProvider);
                }
            }
            return null;
        }

        /**
         * Determines whether the given user has to make a statement in the current step of the workflow.
         *
         * @param states
         * @param username
         * @return True if a statement of the given user is required.
         */
		boolean requiresStatement(RdmStateBean[] states, CaseCapableString username, RdmSessionWorkflowRowStateProvider rowStateProvider, Function<RdmUsersGroupConfig, Collection<CaseCapableString>> usersProvider) {
			// Without steps no statement is required.
			StepCompiled[] statementSteps = getStatementSteps();
			// Checks the step at index valid count minus one, which is the current step. With 2
			// steps and 2 valid beans the second step decides; with 3 valid beans nothing is
			// required.
			if (statementSteps == null || statementSteps.length == 0) {
				return false;
			}
			states = getValidStates(states);
			// Without valid states the first step decides.
			if ((states == null || states.length == 0) && statementSteps[0].requiresStatement(username, null, rowStateProvider, usersProvider)) {
				return true;
			}
			// With more states than model steps no statement is required, otherwise the current step decides.
			if (states == null || statementSteps.length < states.length) {
				return false;
			}
			// A null array leaves through the check above, and an empty array falls back to the
			// first step, evaluated again with a null bean.
			int currentStep = states.length == 0 ? 0 : states.length - 1;
			return statementSteps[currentStep].requiresStatement(username, getCurrentState(states), rowStateProvider, usersProvider);
        }
    }

    /**
     * Holds calculated context information about step and statements.
     *
     */
    private static class StepSession {
        
        /**
         * Pairs one compiled step with the blocked and omitted result for one bean.
         */
        private final StepCompiled step;
        /**
         * Computed once in the constructor; later changes to the bean or the row values are not
         * reflected.
         */
        private BlockedMessenger blockedResult;
		/**
		 * Kept only so addStatementEmails can recheck each statement's own condition.
		 */
		private final RdmSessionWorkflowRowStateProvider rowStateProvider;

        void addFinishEmails(RdmRowEditState rowState, RdmWorkflowSession session, RdmSessionWorkflowChangesProvider changesProvider, Function<RdmUsersGroupConfig, Collection<CaseCapableString>> usersProvider) throws RdmException {
        	// Omitted steps send no finish e-mails.
        	if (!blockedResult.isOmitted()) {
        		step.addFinishEmails(rowState, session, changesProvider, usersProvider);
        	}
        }

        void addRejectEmails(RdmRowEditState rowState, RdmWorkflowSession session, RdmSessionWorkflowChangesProvider changesProvider, Function<RdmUsersGroupConfig, Collection<CaseCapableString>> usersProvider) throws RdmException {
            // Sent even for omitted steps, unlike finish and statement e-mails.
            step.addRejectEmail(session, rowState, changesProvider, usersProvider);
        }
        
        Date getExpiryDate(Date now) {
        	return step.getExpiryDate(now);
        }

        void addStatementEmails(RdmRowEditState rowState, RdmWorkflowSession session, RdmSessionWorkflowChangesProvider changesProvider, Function<RdmUsersGroupConfig, Collection<CaseCapableString>> usersProvider) throws RdmException {
        	if (!blockedResult.isOmitted()) {
        		step.addStatementEmails(rowState, session, rowStateProvider, changesProvider, usersProvider);
        	}
        }

        boolean isOmitted() {
            return blockedResult.isOmitted();
        }

        boolean isBlocked() {
			return blockedResult.isBlocked();
		}

        public String getName() {
			return step.getName();
		}

        /**
         * A null state makes every statement that has users and is not omitted count as blocked.
         */
        StepSession(StepCompiled step, RdmStateBean state, RdmSessionWorkflowRowStateProvider rowStateProvider, Function<RdmUsersGroupConfig, Collection<CaseCapableString>> usersProvider) {
            this.step = step;
            this.rowStateProvider = rowStateProvider;
            this.blockedResult = step.isBlocked(state, rowStateProvider, usersProvider);
        }

        /**
         * Returns true if the given column is editable by the given username in the current step.
         *
         * @param username
         * @param state    Null if no statement was entered yet.
         * @return
         */
        public boolean isEditable(CaseCapableString username, String name, RdmStateBean state, RdmSessionWorkflowRowStateProvider rowStateProvider, Function<RdmUsersGroupConfig, Collection<CaseCapableString>> usersProvider) {
			// Delegates with the given bean and providers instead of the ones stored at
			// construction.
			return step.isEditable(username, name, state, rowStateProvider, usersProvider);
		}
    }

    /**
     * Result of calculations whether statements with the given state are blocked or if the step is omitted.
     */
    private static class BlockedMessenger {
    
    	/**
    	 * Set only when the step condition fails; an omitted step is always reported as not
    	 * blocked.
    	 */
    	private final boolean omitted;
        
        private final boolean blocked;

        boolean isOmitted() {
            return omitted;
        }

		boolean isBlocked() {
			return blocked;
		}

		/**
		 * Argument order is blocked, then omitted.
		 */
		BlockedMessenger(boolean blocked, boolean omitted) {
			this.blocked = blocked;
			this.omitted = omitted;
        }
    }

    /**
     * Compiled model of workflow_statement_step.
     *
     */
    private class StepCompiled {
    
    	/**
    	 * Supplies the step name, columns and expiry days at call time.
    	 */
    	private final RdmWorkflowStatementStepConfig config;
        /**
         * Null when the step has no condition, in which case the step is never omitted.
         */
        private final RdmDqcExpression condition;
        private final StatementCompiled[] statements;
        /**
         * Either group may be null when the config names no template; sendEmails checks for that.
         */
        private final EmailGroupCompiled finishEmails;
		private final EmailGroupCompiled rejectEmails;

        StepCompiled(RdmWorkflowStatementStepConfig config, RdmDqcCompiler compiler, EmailsCompiled emailsCompiled) throws RdmException {
            this.config = config;
            statements = new StatementCompiled[config.getStatements().length];

            for (int i = 0; i < statements.length; i++) {
                // Each statement gets this step so its e-mails can carry the step name.
                statements[i] = new StatementCompiled(config.getStatements()[i], compiler, emailsCompiled, this);
            }
            
            if (config.getCondition() != null) {
                condition = compiler.compileBooleanCondition(config.getCondition());
            } else {
                condition = null;
            }
            
            // Both groups render with StatementEmailCreator, so they include the statement link
            // and step name.
            finishEmails = emailsCompiled.createEmailGroup(config.getFinishEmails(), new StatementEmailCreator());
            rejectEmails = emailsCompiled.createEmailGroup(config.getRejectEmails(), new StatementEmailCreator());
        }

        boolean canExpire() {
        	// True when an expiry period in days is configured.
        	return config.getExpiresAfterDays() != null;
        }
        
        /**
         * Adds email to session for finish emails.
         *
         * @param session
         * @param rowState
         * @param changesProvider 
         * @throws RdmException 
         */
		void addFinishEmails(RdmRowEditState rowState, RdmWorkflowSession session, RdmSessionWorkflowChangesProvider changesProvider, Function<RdmUsersGroupConfig, Collection<CaseCapableString>> usersProvider) throws RdmException {
        	sendEmails(rowState, session, changesProvider, usersProvider, finishEmails);
        }
        
        /**
         * Builds a single "tableName" key with a "state" child and queues e-mails for the group's
         * users; a null group sends nothing.
         */
        private void sendEmails(RdmRowEditState rowState, RdmWorkflowSession session, RdmSessionWorkflowChangesProvider changesProvider, Function<RdmUsersGroupConfig, Collection<CaseCapableString>> usersProvider, EmailGroupCompiled emails) throws RdmException {
        	if (emails != null) {
            	Collection<IRdmNotificationKey> keys = new ArrayList<>();
            	RdmNotificationKey key = new RdmNotificationKey("tableName", tableName);
            	key.addChildKey(new RdmNotificationKey("state", rowState));
            	keys.add(key);
            	emails.addEmail(session, rowState, config.getName(), changesProvider, usersProvider, keys);
        	}
		}

		/**
         * Adds statement notification to a workflow session.
         *
         * @param rowState
         * @param session
         * @param changesProvider 
         * @throws RdmException 
         */
		void addStatementEmails(RdmRowEditState rowState, RdmWorkflowSession session, RdmSessionWorkflowRowStateProvider rowStateProvider, RdmSessionWorkflowChangesProvider changesProvider, Function<RdmUsersGroupConfig, Collection<CaseCapableString>> usersProvider) throws RdmException {
            // Each statement applies its own omit check, so one step can notify some approvers and
            // skip others.
            for (StatementCompiled s : statements) {
            	s.addStatementEmails(session, rowStateProvider, changesProvider, usersProvider);
            }
        }
        
        /**
         * Adds email to session for reject emails.
         *
         * @param session
         * @param rowState
         * @param changesProvider 
         * @throws RdmException 
         */
        void addRejectEmail(RdmWorkflowSession session, RdmRowEditState rowState, RdmSessionWorkflowChangesProvider changesProvider, Function<RdmUsersGroupConfig, Collection<CaseCapableString>> usersProvider) throws RdmException {
            // Reject e-mails for this step, using the same key layout as finish e-mails.
            sendEmails(rowState, session, changesProvider, usersProvider, rejectEmails);
        }

        /**
         * Returns {@link BlockedMessenger} object for statements with the given state and for this step in session.
         * It determines if the step is blocked or omitted or none of them - step is waiting for statements.
         *
         * @param currentState
         * @param rowStateProvider 
         * @return
         */
        BlockedMessenger isBlocked(RdmStateBean currentState, RdmSessionWorkflowRowStateProvider rowStateProvider, Function<RdmUsersGroupConfig, Collection<CaseCapableString>> usersProvider) {
            // If condition in step is not met then it is omitted step.
            if(conditionOmitsStep(rowStateProvider)) {
                return new BlockedMessenger(false, true);
            }
            // If at least one statement is blocked then the step is blocked.
            for (StatementCompiled s : statements) {
            	if (s.isBlocked(currentState, rowStateProvider, usersProvider)) {
            		return new BlockedMessenger(true, false);
            	}
            }
            return new BlockedMessenger(false, false);
        }

        /**
         * Returns true if any statement of this step requires a statement of the given username.
         *
         * @param username
         * @return
         */
		boolean requiresStatement(CaseCapableString username, RdmStateBean state, RdmSessionWorkflowRowStateProvider rowStateProvider, Function<RdmUsersGroupConfig, Collection<CaseCapableString>> usersProvider) {
            // An omitted step never requires a statement; otherwise one matching statement is
            // enough.
            if(conditionOmitsStep(rowStateProvider)) {
                return false;
            }
			for (StatementCompiled s : statements) {
				if (s.requiresStatement(username, state, rowStateProvider, usersProvider)) {
					return true;
				}
            }
			return false;
		}

        public StatementCompiled[] getStatements() {
			return statements;
		}

        public String getName() {
			return config.getName();
		}

        /**
         * The condition is evaluated on every call against the current row values and user, so a
         * step can become omitted or active as the row changes.
         */
        private boolean conditionOmitsStep(RdmSessionWorkflowRowStateProvider rowStateProvider) {
        	if (condition == null) {
        		return false;
        	}
			return !condition.validate(rowStateProvider.getCol2Values(), rowStateProvider.getUsername());
        }

        /**
         * For example, with 3 days configured, an approval at 10:00 on day 1 gives 10:00 on day 4
         * as the step expiry. Null means the step never expires.
         */
        Date getExpiryDate(Date now) {
        	if (config.getExpiresAfterDays() == null) {
        		return null;
        	} else {
        		return DateUtil.datetimeAdd(now, config.getExpiresAfterDays(), Calendar.DAY_OF_MONTH);
        	}
        }

		public boolean isEditable(CaseCapableString username, String name, RdmStateBean state, RdmSessionWorkflowRowStateProvider rowStateProvider, Function<RdmUsersGroupConfig, Collection<CaseCapableString>> usersProvider) {
			// Columns not listed in the step are never editable in it; listed columns are editable
			// only by users who still owe a statement.
			if(!containsColumn(name)) {
				return false;
			}
			return requiresStatement(username, state, rowStateProvider, usersProvider);
		}

		private boolean containsColumn(String name) {
			for (RdmWorkflowColumnConfig c : config.getColumns()) {
				if (c.getName().equals(name)) {
					return true;
				}
			}
			return false;
		}
    }

    /**
     * Compiled model of statement in step.
     * Wraps step statement.
     *
     */
    private class StatementCompiled {
    	
		/**
		 * Supplies the user group and the notification-only flag.
		 */
		private final RdmWorkflowStatementConfig config;
        /**
         * Null when the statement's user config names no template, so no statement e-mails are
         * sent for it.
         */
        private EmailGroupCompiled emails;
		/**
		 * Null when the statement has no condition; a failing condition omits only this statement,
		 * not the step.
		 */
		private final RdmDqcExpression condition;
		private final StepCompiled stepCompiled;
	
		StatementCompiled(RdmWorkflowStatementConfig config, RdmDqcCompiler compiler, EmailsCompiled emailsCompiled, StepCompiled stepCompiled) throws RdmException {
            this.config = config;
			this.stepCompiled = stepCompiled;
            // The same user config drives both the e-mail recipients and the statement's required
            // users.
            emails = emailsCompiled.createEmailGroup(config.getUsers(), new StatementEmailCreator());
            if (config.getCondition() != null) {
                condition = compiler.compileBooleanCondition(config.getCondition());
            } else {
                condition = null;
            }
        }
		
		/**
		 * Uses the session's row state for the keys and template choice, and the owning step's
		 * name for the template attribute.
		 */
		void addStatementEmails(RdmWorkflowSession session, RdmSessionWorkflowRowStateProvider rowStateProvider, RdmSessionWorkflowChangesProvider changesProvider, Function<RdmUsersGroupConfig, Collection<CaseCapableString>> usersProvider) throws RdmException {
			if (emails != null && !omitsStatement(rowStateProvider)) {
	        	Collection<IRdmNotificationKey> keys = createGenericNotificationKeys(session.getState());
				emails.addEmail(session, session.getState(), stepCompiled.getName(), changesProvider, usersProvider, keys);
			}
		}

        /**
         * Returns true if statement with the given state is required specified by username.
         *
         * @param username
         * @param state    Null if no statement was entered yet.
         * @return
         */
		boolean requiresStatement(CaseCapableString username, RdmStateBean state, RdmSessionWorkflowRowStateProvider rowStateProvider, Function<RdmUsersGroupConfig, Collection<CaseCapableString>> usersProvider) {
            // Omitted statements, including notification-only ones, never require anything.
            if(omitsStatement(rowStateProvider)) {
                return false;
            }
        	Collection<CaseCapableString> userNames = getUserNames(usersProvider);
        	// Membership uses CaseCapableString.equals, so how names are compared depends on that
        	// class.
        	boolean usernameInUsernames = userNames.stream().anyMatch(username::equals);
            if (!usernameInUsernames) {
                // The username is not one of the users of this statement.
                return false;
            }
            if (state == null) {
                // No statement was entered yet, so it is required.
                return true;
            }
            // Statement is required only while the state still waits for one of its users.
			return !state.doesNotWaitForOneOfUsers(userNames);
        }

		/**
		 * Resolved through the provider on each call; group membership is not cached.
		 */
		Collection<CaseCapableString> getUserNames(Function<RdmUsersGroupConfig, Collection<CaseCapableString>> usersProvider) {
			return usersProvider.apply(config.getUsers().getUsers());
		}

		/**
         * Determines if statement is allowed with respect to workflow state.
         *
         * @param currentState
         * @param rowStateProvider 
         * @return
         */
		boolean isBlocked(RdmStateBean currentState, RdmSessionWorkflowRowStateProvider rowStateProvider, Function<RdmUsersGroupConfig, Collection<CaseCapableString>> usersProvider) {
            // An omitted statement or one whose group resolves to no users never blocks, so a step
            // whose statements all have empty groups passes at once.
            if(omitsStatement(rowStateProvider)) {
                return false;
            }
        	Collection<CaseCapableString> userNames = getUserNames(usersProvider);
        	if (userNames.size() == 0) {
        		return false;
        	}
            // Statement is blocked while the current state still waits for one of its users.
			return currentState == null || !currentState.doesNotWaitForOneOfUsers(userNames);
        }
		
		/**
		 * Notification-only statements are always omitted, so they send statement e-mails only if
		 * not omitted, which means never.
		 */
		boolean omitsStatement(RdmSessionWorkflowRowStateProvider rowStateProvider) {
			return config.isOnlyNotification() || conditionOmitsStatement(rowStateProvider);
		}

		private boolean conditionOmitsStatement(RdmSessionWorkflowRowStateProvider rowStateProvider) {
			if (condition == null) {
				return false;
			}
			return !condition.validate(rowStateProvider.getCol2Values(), rowStateProvider.getUsername());
		}
    }

	@Override
	public void sendPublishEmails(Long id, RdmRowEditState state, RdmSession userSession, IRdmTableRowHistoryChangesProvider changesProvider, IRdmNotificatorSession notificatorSession, Long hcn) throws RdmException {
        EditActionCompiled editAction = workflowCompiled.getEditAction(state);
        if (editAction == null) {
        	return;
        }
        editAction.sendPublishEmails(id, state, notificatorSession, changesProvider, userSession.getUsersProvider(), hcn);
	}
	
	/**
	 * Object which conatains current state and related informations.
	 *
	 */
	static class StateMessenger {

		/**
		 * Null for PUBLISH, for a rollback, and when the entered step has no expiry period.
		 */
		private final Date expiryDate;
		/**
		 * The same array that was passed in when nothing moved, otherwise a new longer array.
		 */
		private final RdmStateBean[] states;
		private final WorkflowActionResultState resultState;
		
		StateMessenger(RdmStateBean[] states, Date expiryDate, WorkflowActionResultState resultState) {
			this.states = states;
			this.expiryDate = expiryDate;
			this.resultState = resultState;
		}

		Date getExpiryDate() {
			return expiryDate;
		}
		
		public RdmStateBean[] getStates() {
			return states;
		}

        /**
         * Requires a non-empty array.
         */
        RdmStateBean getLastState() {
            int stateCount = states.length;
            return states[stateCount - 1];
        }
        
        /**
         * WORKFLOW reports the last bean's step name, which is why getWorkflowStateNames adds the
         * two fixed names next to the step names.
         */
        public String getStateName() {
        	switch (resultState) {
        	case EDIT:
        		return "Edited";
        	case PUBLISH:
        		return "Waiting for confirm";
        	default:
        		return getLastState().getState();
        	}
        }

        WorkflowActionResultState getResultState() {
			return resultState;
        }
	}
}
