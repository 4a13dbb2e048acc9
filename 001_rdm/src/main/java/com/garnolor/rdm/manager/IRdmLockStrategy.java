package com.garnolor.rdm.manager;

import java.util.Collection;

/**
 * Maps a primary key to the objects that must be locked for it.
 */
public interface IRdmLockStrategy {

	Collection<Object> getLockObjects(Object pk);

}
