/*
 * Bus event that announces a monitored action has started, with the action and session source as
 * its data. Unlike the done event it holds no outcome.
 */
package com.garnolor.rdm.monitoring.events;

import com.garnolor.auditing.bus.ActionEvent;
import com.garnolor.auditing.bus.IEventBus;
import com.garnolor.auditing.bus.IEventSessionDescription;

public class MonitoredActionStartEvent extends ActionEvent<IRdmMonitoredAction> {

	public static IEventBus.EventType<IRdmMonitoredAction> TYPE = new IEventBus.EventType<IRdmMonitoredAction>() {

		@Override
		public String getName() {
			return "MonitoredActionStart";
		}
	};

	public MonitoredActionStartEvent(IRdmMonitoredAction action, IEventSessionDescription source) {
		super(TYPE, action, source);
	}

}
