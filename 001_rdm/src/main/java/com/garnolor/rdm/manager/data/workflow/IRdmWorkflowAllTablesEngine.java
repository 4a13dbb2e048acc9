package com.garnolor.rdm.manager.data.workflow;

/**
 * Workflow engine for all tables at once. Each call of createSession creates a new {@link IRdmWorkflowAllTablesSession}
 * which delegates to the {@link com.garnolor.rdm.manager.data.workflow.IRdmWorkflowEngine} registered for the table.
 */
public interface IRdmWorkflowAllTablesEngine {

    /**
     * Type of action causing sending email. From it the email summary template is get. 
     */
    public enum RdmWorkflowActionType {
        /**
         * Picks the summary template of the emails; a type without its own template falls back to
         * GENERIC.
         */
        CONFIRM, MOVE, GENERIC, REJECT;

    }

    /**
     * Each call opens a new notificator session, so only emails of one session are aggregated.
     */
    IRdmWorkflowAllTablesSession createSession(RdmWorkflowActionType actionType);

    /**
     * Check if workflow rows of the table may expire.
     *
     * @param tableName        the table to check
     * @return true if expires
     */
    boolean canExpire(String tableName);

    /**
     * Get the names of the workflow states of the table.
     *
     * @param tableName the table to check
     * @return workflow state names
     */
    String[] getWorkflowStateNames(String tableName);

    boolean isDummy();

}
