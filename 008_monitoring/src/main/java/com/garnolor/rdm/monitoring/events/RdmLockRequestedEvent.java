/*
 * Bus event that announces a request for a monitored lock, with the RdmMonitoredLock as payload
 * under the type named "LockRequest".
 */
package com.garnolor.rdm.monitoring.events;

import com.garnolor.auditing.bus.ActionEvent;
import com.garnolor.auditing.bus.IEventBus;
import com.garnolor.auditing.bus.IEventSessionDescription;

public class RdmLockRequestedEvent extends ActionEvent<RdmMonitoredLock> {

	public static IEventBus.EventType<RdmMonitoredLock> TYPE = new IEventBus.EventType<RdmMonitoredLock>() {

		@Override
		public String getName() {
			return "LockRequest";
		}
	};

	public RdmLockRequestedEvent(RdmMonitoredLock lock, IEventSessionDescription source) {
		super(TYPE, lock, source);
	}

}
