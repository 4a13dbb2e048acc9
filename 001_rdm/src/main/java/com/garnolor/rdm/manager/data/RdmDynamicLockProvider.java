/*
 * Hands out one local lock manager per key object, creating it lazily through a single shared
 * RdmLockManager and caching it in a map keyed by the object's equals and hashCode.
 */
package com.garnolor.rdm.manager.data;

import com.garnolor.auditing.bus.IEventBus;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;

import java.util.HashMap;
import java.util.Map;

public class RdmDynamicLockProvider {
    private final RdmLockManager lockManager;
    private final Map<Object, RdmLockManager.RdmLocalLockManager<?>> locks = new HashMap<>();

    public RdmDynamicLockProvider(IEventBus eventBus, IRdmServerMessages<RdmMessageTO> serverMessages) {
        lockManager = new RdmLockManager(eventBus, serverMessages);
    }

    private void ensureLock(Object o) {
        RdmLockManager.RdmLocalLockManager<?> lock = getLockInternal(o);
        if (lock == null) {
            lock = lockManager.createLocalManager(o);
            locks.put(o, lock);
        }
    }

    private RdmLockManager.RdmLocalLockManager<?> getLockInternal(Object key) {
        return locks.get(key);
    }

    @SuppressWarnings("unchecked")
    public <T> RdmLockManager.RdmLocalLockManager<T> getLock(T o) {
        // Null keys are rejected here, so the map never holds a null key.
        AssertUtil.assertNotNull(o, "Cannot create lock for null object");
        ensureLock(o);
        return (RdmLockManager.RdmLocalLockManager<T>) getLockInternal(o);
    }

    public void dropLock(Object o) throws RdmLockedObjectException {
        RdmLockManager.RdmLocalLockManager<?> lock = getLockInternal(o);
        if (lock == null) {
            return;
        }
        // Dispose runs before removal, so if it throws RdmLockedObjectException the entry stays
        // cached; keys that were never registered return without effect.
        lock.dispose();
        locks.remove(o);
    }
}
