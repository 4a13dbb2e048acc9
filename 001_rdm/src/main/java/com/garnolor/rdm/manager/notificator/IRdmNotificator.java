/*
 * Opens a notification session that builds summaries with the given summary creator.
 */
package com.garnolor.rdm.manager.notificator;

public interface IRdmNotificator {
	
	IRdmNotificatorSession createSession(IRdmNotificatorSummaryCreator summaryCreator);
	
}
