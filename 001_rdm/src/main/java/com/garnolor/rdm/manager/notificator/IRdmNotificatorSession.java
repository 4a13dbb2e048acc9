/*
 * One batch of notifications. Each registerNotification call returns whether its message was
 * queued, and finish ends the batch and receives whether the batch succeeded.
 */
package com.garnolor.rdm.manager.notificator;

import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.commons.exceptions.RdmExecException;

import java.util.Collection;

public interface IRdmNotificatorSession {
	
	boolean registerNotification(CaseCapableString username, Collection<IRdmNotificationKey> keys, IRdmNotificationCreator notificationCreator) throws RdmException;
	
	void finish(boolean success) throws RdmExecException;
}
