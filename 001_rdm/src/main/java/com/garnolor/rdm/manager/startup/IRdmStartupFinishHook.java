package com.garnolor.rdm.manager.startup;

/**
 * Hook for after startup done.
 */
public interface IRdmStartupFinishHook {

	/**
	 * Callback for when startup ends; receives the resulting state and the context ownership flag
	 * unchanged.
	 */
	void finished(RdmStartupState state, boolean isContextOwner);
}
