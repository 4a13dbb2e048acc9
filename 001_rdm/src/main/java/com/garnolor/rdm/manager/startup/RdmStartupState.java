package com.garnolor.rdm.manager.startup;

/**
 * Rdm startup context states
 */
public enum RdmStartupState {
	/**
	 * created rdm context.
	 */
	INITIAL,
	/**
	 * context was used once, but is resetted from data model point of view.
	 */
	RESETTED,
	/**
	 * resumed from breakpoint, need to call run() to resume.
	 */
	WAITING_FOR_ACTION,
	/**
	 * processing stopped. Was some error detected also? Check getSeverity() for ServerMessageSeverity to know how
	 * to proceed.
	 */
	STOPPED,
	/**
	 * brake called.
	 */
	BREAK_CALLED,
	/**
	 * Processing running.
	 */
	STARTING,
	/**
	 * All steps passed without error
	 */
	SUCCESS,
	/**
	 * Standard staring of RdmEnvironment should be prohibited, because phases were finished without success.
	 * Check getSeverity() for details.
	 */
	FAILURE;
}
