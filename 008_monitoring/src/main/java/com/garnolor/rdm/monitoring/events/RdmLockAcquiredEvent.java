/*
 * Bus event that reports the result of an attempt to take a monitored lock. The RdmMonitoredLock
 * is the payload, and the flag records whether the attempt got the semaphore.
 */
package com.garnolor.rdm.monitoring.events;

import com.garnolor.auditing.bus.ActionEvent;
import com.garnolor.auditing.bus.IEventBus;
import com.garnolor.auditing.bus.IEventSessionDescription;

public class RdmLockAcquiredEvent extends ActionEvent<RdmMonitoredLock> {

	/**
	 * Not declared final, but only the constructor writes it, so it does not change after the
	 * event is built.
	 */
	private boolean acquired;

    public static IEventBus.EventType<RdmMonitoredLock> TYPE = new IEventBus.EventType<RdmMonitoredLock>() {

        @Override
        public String getName() {
            return "LockAcquired";
        }
    };

    public RdmLockAcquiredEvent(boolean acquired, RdmMonitoredLock lock, IEventSessionDescription source) {
        super(TYPE, lock, source);
        this.acquired = acquired;
    }

    /**
     * @return true if the lock semaphore has been acquired, false otherwise
     */
    public boolean isAcquired() {
        return acquired;
    }
}
