/*
 * Routes workflow operations to per-table engines registered by table name and builds the email
 * summaries that group notifications of several actions. The constructor maps action types whose
 * mail is configured to summary creators that render StringTemplate text, with built-in text for
 * GENERIC when its mail is missing. createSession opens one notificator session with the creator
 * of the requested action type, GENERIC as fallback, and returns an all-tables session whose
 * per-table sessions and email calls share it until finish. An engine must be registered for a
 * table before any session or query names it.
 */
package com.garnolor.rdm.manager.data.workflow;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.commons.exceptions.RdmExecException;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.config.RdmEmailConfig;
import com.garnolor.rdm.manager.config.RdmWorkflowConfig;
import com.garnolor.rdm.manager.config.RdmWorkflowEmailConfig;
import com.garnolor.rdm.manager.data.RdmRowEditState;
import com.garnolor.rdm.manager.notificator.IRdmNotificator;
import com.garnolor.rdm.manager.notificator.IRdmNotificatorSession;
import com.garnolor.rdm.manager.notificator.IRdmNotificatorSummaryCreator;
import com.garnolor.rdm.utils.RdmUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.stringtemplate.v4.ST;

/**
 * The default workflow engine of tables
 *
 */
public class RdmWorkflowAllTablesEngine implements IRdmWorkflowAllTablesEngine {

    /**
     *
     * Workflow engines by table name.
     */
    private final Map<String, IRdmWorkflowEngine> tableToWorkflowEngine = new HashMap<>();

    private final IRdmNotificator notificator;

    /**
     * Filled only in the constructor; an action type without an entry is served by the GENERIC
     * creator.
     */
    private final Map<RdmWorkflowActionType, IRdmNotificatorSummaryCreator> workflowActionToSummaryCreator = new HashMap<>();

    public RdmWorkflowAllTablesEngine(RdmWorkflowConfig workflowConfig, IRdmNotificator notificator) {
        super();
        this.notificator = notificator;
        // Each call looks up the mail named by the ref in the shared email config; refs with no
        // mail leave their action type unregistered, except GENERIC.
        registerSummaryCreator(workflowConfig.getEmails(), workflowConfig.getGenericSummaryMailRef(), RdmWorkflowActionType.GENERIC);
        registerSummaryCreator(workflowConfig.getEmails(), workflowConfig.getConfirmSummaryMailRef(), RdmWorkflowActionType.CONFIRM);
        registerSummaryCreator(workflowConfig.getEmails(), workflowConfig.getMoveSummaryMailRef(), RdmWorkflowActionType.MOVE);
        registerSummaryCreator(workflowConfig.getEmails(), workflowConfig.getRejectSummaryMailRef(), RdmWorkflowActionType.REJECT);
    }

    /**
     * Replaceable count object.
     */
    public static class RdmStringTemplatesObjectCount extends RdmStringTemplatesObject {

        private final IRdmNotificatorSummaryCreator.IRdmNotificatorSummaryObjectsCount objectCount;

        RdmStringTemplatesObjectCount(IRdmNotificatorSummaryCreator.IRdmNotificatorSummaryObjectsCount objectCount) {
            // A count is itself a summary-objects value, so the superclass builds its nested key
            // map too and a template can descend from a count into its own objects.
            super(objectCount);
            this.objectCount=objectCount;
        }

        public Object getObject() {
            return objectCount.getObject();
        }

        public int getCount() {
            return objectCount.getCount();
        }

    }

    /**
     * Replaceable object providing access to the replaceable object counts.
     */
    public static class RdmStringTemplatesObject {

        /**
         * Runs after the nameToObjects initializer even though that field is declared below,
         * because Java runs field initializers before the constructor body. Each key maps to a
         * list of adapted counts in iteration order; a key with two counts becomes a list of two
         * RdmStringTemplatesObjectCount wrappers, each built recursively.
         */
        RdmStringTemplatesObject(IRdmNotificatorSummaryCreator.IRdmNotificatorSummaryObjects objectCounts) {
            for (String key : objectCounts.getKeys()) {
                Collection<RdmStringTemplatesObjectCount> objectCountsAdapted = new ArrayList<>();
                for (IRdmNotificatorSummaryCreator.IRdmNotificatorSummaryObjectsCount objectCount : objectCounts.getObjectCounts(key)) {
                    objectCountsAdapted.add(new RdmStringTemplatesObjectCount(objectCount));
                }
                nameToObjects.put(key, objectCountsAdapted);
            }
        }

        /**
         * Exposed as a getter so a template can reach it as root.objects; the map itself is
         * returned, not a copy.
         */
        public Map<String, Collection<RdmStringTemplatesObjectCount>> getObjects() {
            return nameToObjects;
        }

        private final Map<String, Collection<RdmStringTemplatesObjectCount>> nameToObjects = new HashMap<>();

    }

    private void registerSummaryCreator(RdmEmailConfig emailConfig, String mailRef, RdmWorkflowActionType actionType) {

        // With no email config no creator is registered, not even the GENERIC default, so
        // getSummaryCreator then returns null.
        if (emailConfig == null) {
            return;
        }

        RdmWorkflowEmailConfig email = emailConfig.getEmail(mailRef);

        if (email != null) {
            workflowActionToSummaryCreator.put(actionType, new IRdmNotificatorSummaryCreator() {

                @Override
                public String getMessage(IRdmNotificatorSummaryCreator.IRdmNotificatorSummaryObjects objectCounts) {
                    // The template is parsed and the adapter rebuilt on each call, so every
                    // summary reflects the counts passed in, visible to the template under the
                    // attribute root.
                    ST template = RdmUtil.createST(email.getTemplate());
                    RdmStringTemplatesObject value = new RdmStringTemplatesObject(objectCounts);
                    template.add("root", value);
                    return template.render();
                }

                @Override
                public String getSubject(IRdmNotificatorSummaryCreator.IRdmNotificatorSummaryObjects objectCounts) {
                    ST template = RdmUtil.createST(email.getSubject());
                    RdmStringTemplatesObject value = new RdmStringTemplatesObject(objectCounts);
                    template.add("root", value);
                    return template.render();
                }
            });
        } else {
            // In case the GENERIC mail isn't defined, we need to create a default creator.
            if (RdmWorkflowActionType.GENERIC.equals(actionType)) {
                // Fallback texts for GENERIC so a summary can still be produced when other action
                // types lack a mail and defer to GENERIC.
                workflowActionToSummaryCreator.put(actionType, new IRdmNotificatorSummaryCreator() {

                    @Override
                    public String getMessage(IRdmNotificatorSummaryCreator.IRdmNotificatorSummaryObjects objectCounts) {
                        return "There occurred more actions which would cause more messages to be sent and therefore only one generic summary message was sent. Contant administrator to define custom message.";
                    }

                    @Override
                    public String getSubject(IRdmNotificatorSummaryCreator.IRdmNotificatorSummaryObjects objectCounts) {
                        return "Summary message";
                    }
                });
            }
        }
    }
    /**
     * Register workflow engine of table.
     *
     * @param tableName        the table for which the engine is registered
     * @param workflowEngine   the engine to register
     */
    public void registerWorkflow(String tableName, IRdmWorkflowEngine workflowEngine) {
        // Registering a table again replaces its previous engine.
        tableToWorkflowEngine.put(tableName, workflowEngine);
    }

    private IRdmNotificatorSummaryCreator getSummaryCreator(RdmWorkflowActionType actionType) {
        // Example: with mails configured for CONFIRM and GENERIC only, a MOVE or REJECT request
        // gets the GENERIC creator.
        IRdmNotificatorSummaryCreator summaryCreator = workflowActionToSummaryCreator.get(actionType);
        if (summaryCreator != null) {
            return summaryCreator;
        } else {
            summaryCreator = workflowActionToSummaryCreator.get(RdmWorkflowActionType.GENERIC);
            return summaryCreator;
        }
    }

    @Override
    public IRdmWorkflowAllTablesSession createSession(RdmWorkflowActionType actionType) {

        // One notificator session per all-tables session: every table session and email call below
        // passes this same instance, which is how actions are aggregated into one summary.
        final IRdmNotificatorSession notificatorSession = notificator.createSession(getSummaryCreator(actionType));

        return new IRdmWorkflowAllTablesSession() {

            @Override
            public IRdmWorkflowSession createSession(String tableName, String serializedStates, RdmRowEditState rowState, Long gpk, RdmSession session, Date now, Date expirationDate) {
                return getEngine(tableName).createSession(serializedStates, rowState, gpk, now, expirationDate, notificatorSession);
            }

            @Override
            public void sendPublishEmails(String tableName, Long gpk, RdmRowEditState state, IRdmTableRowHistoryChangesProvider changesProvider, RdmSession userSession, Long hcn) throws RdmExecException, RdmException {
                getEngine(tableName).sendPublishEmails(gpk, state, userSession, changesProvider, notificatorSession, hcn);

            }

            @Override
            public void finish(boolean commit) throws RdmExecException {
                // Passes the flag straight to the shared notificator session; no table engine
                // takes part in finishing.
                notificatorSession.finish(commit);
            }

            @Override
            public void sendRejectEmails(String tableName, IRdmWorkflowRejectEmailsRunner runner, RdmSession userSession) throws RdmException {
                RdmRowEditState[] rejectRowsEditStates = getEngine(tableName).getRejectRowsEditStates();
                // The engine receives the caller's runner together with the shared notificator
                // session and performs the sending.
                getEngine(tableName).sendRejectEmails(runner, notificatorSession, userSession);

            }
        };
    }

    private IRdmWorkflowEngine getEngine(String tableName) {
        final IRdmWorkflowEngine workflowEngine = tableToWorkflowEngine.get(tableName);
        // A table with no registered engine fails this assertion with an internal error instead of
        // yielding null.
        AssertUtil.assertNotNull(workflowEngine, "Internal error.");
        return workflowEngine;
    }

    @Override
    public boolean canExpire(String tableName) {
        return getEngine(tableName).canExpire();
    }

    @Override
    public String[] getWorkflowStateNames(String tableName) {
        return getEngine(tableName).getWorkflowStateNames();
    }

    @Override
    public boolean isDummy() {
        // Marks this engine as a real all-tables engine; registering dummy per-table engines does
        // not change the answer.
        return false;
    }

}
