package com.garnolor.rdm.manager.startup;

import com.garnolor.rdm.manager.startup.context.IRdmStartupContext;

/**
 * Startup phase interface.
 */
public interface IRdmStartupPhase<T extends IRdmStartupContext> {

	/**
	 * Unique phase code.
	 * 
	 * @return Phase code.
	 */
	StartupPhaseCode getCode();

	/**
	 * Phase name for logs.
	 * 
	 * @return Phase name for logging.
	 */
	String getName();

	/**
	 * Conditional check.
	 * 
	 * @param ctx active context
	 * @return true if this phase should be run on rdm startup
	 * @throws Exception on check failure
	 */
	default boolean isApplicable(T ctx) throws Exception {
		// By default every phase is applicable for every context. Override to make a phase
		// conditional; an exception here reports a failed check.
		return true;
	}

	/**
	 * Execute phase.
	 * 
	 * @param context context
	 * @throws Exception on run failure
	 */
	void run(T context) throws Exception;

}
