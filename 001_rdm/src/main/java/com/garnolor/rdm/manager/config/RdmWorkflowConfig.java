/*
 * Holds the workflow settings: per-entity workflow configs, email and notification configs, four
 * summary mail references and a per-session message limit. It only stores values and has no
 * validation of its own.
 */
package com.garnolor.rdm.manager.config;

import com.garnolor.rdm.manager.config.notifications.RdmNotificationsConfig;

/**
 * Workflow configuration.
 */
public class RdmWorkflowConfig {
	/**
	 * These defaults keep entities, emails and notifications non-null unless a setter is given
	 * null.
	 */
	private RdmWorkflowEntityConfig[] entities = new RdmWorkflowEntityConfig[0];

	private RdmEmailConfig emails = new RdmEmailConfig();

	private RdmNotificationsConfig notifications = new RdmNotificationsConfig();

	/**
	 * The four summary mail references default to null; nothing here resolves them against the
	 * email config.
	 */
	private String confirmSummaryMailRef;
	
	private String rejectSummaryMailRef;
	
	private String genericSummaryMailRef;
	
	private String moveSummaryMailRef;

	public String getConfirmSummaryMailRef() {
		return confirmSummaryMailRef;
	}

	public void setConfirmSummaryMailRef(String confirmSummaryMailRef) {
		this.confirmSummaryMailRef = confirmSummaryMailRef;
	}

	public String getMoveSummaryMailRef() {
		return moveSummaryMailRef;
	}

	public void setMoveSummaryMailRef(String moveSummaryMailRef) {
		this.moveSummaryMailRef = moveSummaryMailRef;
	}


    /**
     * Defaults to 1; the setter stores any int, including zero or negatives, as given.
     */
    private int maxMessagesPerSession = 1;

	/** @return the entities. */
	public RdmWorkflowEntityConfig[] getEntities() {
		return entities;
	}

	/**
	 * @param entities Sets the entities.
	 */
	public void setEntities(RdmWorkflowEntityConfig[] entities) {
		this.entities = entities;
	}

	/**
	 * @param emails Sets the emails.
	 */
	public void setEmails(RdmEmailConfig emails) {
		// Replaces the default instance created with this object.
		this.emails = emails;
	}

	/** @return the emails. */
	public RdmEmailConfig getEmails() {
		return emails;
	}

    /**
     * @return the maximal number of messages per session.
     */
    public int getMaxMessagesPerSession() {
        return maxMessagesPerSession;
    }
    
    /**
     * @param messagesPerSession Sets the number of messages per session.
     */
    public void setMaxMessagesPerSession(int messagesPerSession) {
        this.maxMessagesPerSession = messagesPerSession;
    }

	public String getGenericSummaryMailRef() {
		return genericSummaryMailRef;
	}

	public void setGenericSummaryMailRef(String genericSummaryMailRef) {
		this.genericSummaryMailRef = genericSummaryMailRef;
	}

	public String getRejectSummaryMailRef() {
		return rejectSummaryMailRef;
	}

	public void setRejectSummaryMailRef(String rejectSummaryMailRef) {
		this.rejectSummaryMailRef = rejectSummaryMailRef;
	}

	public RdmNotificationsConfig getNotifications() {
		return notifications;
	}

	/**
	 * Replaces the default notifications config; passing null makes getNotifications() return
	 * null.
	 */
	public void setNotifications(RdmNotificationsConfig notifications) {
		this.notifications = notifications;
	}

}
