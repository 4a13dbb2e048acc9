/*
 * A named key carrying one object and child keys, so keys form a tree.
 */
package com.garnolor.rdm.manager.notificator;

import java.util.Collection;

public interface IRdmNotificationKey {
	
	String getName();
	
	Object getObject();
	
	Collection<IRdmNotificationKey> getChildKeys();
}
