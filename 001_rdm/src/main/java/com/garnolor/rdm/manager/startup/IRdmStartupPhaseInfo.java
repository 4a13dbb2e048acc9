package com.garnolor.rdm.manager.startup;

/**
 * Common interface for all phases.
 */
public interface IRdmStartupPhaseInfo {

	/**
	 * Phase code.
	 * 
	 * @return phase code
	 */
	StartupPhaseCode getCode();

	/**
	 * Name for GUI.
	 * 
	 * @return phase name
	 */
	String getName();

	/**
	 * runtime state.
	 * 
	 * @return phase running state
	 */
	RdmStartupState getState();

	/**
	 * @return if this is finally phase.
	 */
	boolean isFinalizer();
}
