/*
 * Notifier configuration with a name and sender address, validated against a model configuration.
 */
package com.garnolor.rdm.manager.notificator;

import com.garnolor.rdm.manager.config.RdmModelConfig;

public interface IRdmNotificatorConfig {
	void validate(RdmModelConfig conf);
	
	String getName();
	
	public String getFromAddress();
}
