/*
 * Builds a subject and message from summary objects: counted objects grouped by key name. Each
 * counted object can hold further key names and counts, so a summary is walked as a tree.
 */
package com.garnolor.rdm.manager.notificator;

import java.util.Collection;

public interface IRdmNotificatorSummaryCreator {
	public interface IRdmNotificatorSummaryObjectsCount extends IRdmNotificatorSummaryObjects {
		int getCount();
		Object getObject();
	}
	
	public interface IRdmNotificatorSummaryObjects {
		Collection<IRdmNotificatorSummaryObjectsCount> getObjectCounts(String childKey);
		
		Collection<String> getKeys();
	}

	String getSubject(IRdmNotificatorSummaryObjects notificatorSummaryObjects);

	String getMessage(IRdmNotificatorSummaryObjects notificatorSummaryObjects);
}
