/*
 * Supplies the subject and message of one notification once init has prepared it.
 */
package com.garnolor.rdm.manager.notificator;

import com.garnolor.rdm.commons.exceptions.RdmException;

public interface IRdmNotificationCreator {
	void init() throws RdmException;
	
	String getSubject();
	
	String getMessage();
	
}
