/*
 * Bus event that announces a monitored action has finished. It carries the action as payload, the
 * session source and whether the action succeeded, under the shared type named
 * "MonitoredActionDone".
 */
package com.garnolor.rdm.monitoring.events;

import com.garnolor.auditing.bus.ActionEvent;
import com.garnolor.auditing.bus.IEventBus;
import com.garnolor.auditing.bus.IEventSessionDescription;

public class MonitoredActionDoneEvent extends ActionEvent<IRdmMonitoredAction> {

	public static final IEventBus.EventType<IRdmMonitoredAction> TYPE = new IEventBus.EventType<IRdmMonitoredAction>() {

		@Override
		public String getName() {
			return "MonitoredActionDone";
		}
	};

	/**
	 * Set once by the creator of the event; this class only stores it and does not judge the
	 * outcome.
	 */
	private final boolean success;

	public MonitoredActionDoneEvent(IRdmMonitoredAction action, boolean success, IEventSessionDescription source) {
		super(TYPE, action, source);
		this.success = success;
	}

	public boolean isSuccess() {
		return success;
	}
}
