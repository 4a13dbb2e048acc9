/*
 * Bus event that reports a released lock. Unlike the request and acquire events, its payload is
 * only an Integer, which matches RdmMonitoredLock.getSemaphoreHash, rather than the lock object.
 */
package com.garnolor.rdm.monitoring.events;

import com.garnolor.auditing.bus.ActionEvent;
import com.garnolor.auditing.bus.IEventBus;
import com.garnolor.auditing.bus.IEventSessionDescription;

public class RdmLockReleasedEvent extends ActionEvent<Integer> {

	public static IEventBus.EventType<Integer> TYPE = new IEventBus.EventType<Integer>() {

		@Override
		public String getName() {
			return "LockReleased";
		}
	};

	// lock is identified by the hash code of it's semaphore
	public RdmLockReleasedEvent(int semaphoreHash, IEventSessionDescription source) {
		// The int is autoboxed to the Integer payload that ActionEvent expects.
		super(TYPE, semaphoreHash, source);
	}

}
