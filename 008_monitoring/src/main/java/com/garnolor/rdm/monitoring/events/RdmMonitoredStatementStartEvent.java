/*
 * Bus event that announces a monitored statement has started. It carries the
 * RdmMonitoredStatementAction and session source under the type named "MonitoredStatementStart",
 * and unlike the done event it records no outcome.
 */
package com.garnolor.rdm.monitoring.events;

import com.garnolor.auditing.bus.ActionEvent;
import com.garnolor.auditing.bus.IEventBus;
import com.garnolor.auditing.bus.IEventSessionDescription;

public class RdmMonitoredStatementStartEvent extends ActionEvent<RdmMonitoredStatementAction> {

    public static IEventBus.EventType<RdmMonitoredStatementAction> TYPE = new IEventBus.EventType<RdmMonitoredStatementAction>() {

        @Override
        public String getName() {
            return "MonitoredStatementStart";
        }
    };

    public RdmMonitoredStatementStartEvent(RdmMonitoredStatementAction action, IEventSessionDescription source) {
        super(TYPE, action, source);
    }

}
