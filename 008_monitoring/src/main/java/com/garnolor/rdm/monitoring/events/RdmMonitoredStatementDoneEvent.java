/*
 * Bus event that announces a monitored statement has finished. It carries the statement action and
 * session source, plus a success flag, under the type named "MonitoredStatementDone".
 */
package com.garnolor.rdm.monitoring.events;

import com.garnolor.auditing.bus.ActionEvent;
import com.garnolor.auditing.bus.IEventBus;
import com.garnolor.auditing.bus.IEventSessionDescription;

public class RdmMonitoredStatementDoneEvent extends ActionEvent<RdmMonitoredStatementAction> {

    public static final IEventBus.EventType<RdmMonitoredStatementAction> TYPE = new IEventBus.EventType<RdmMonitoredStatementAction>() {

        @Override
        public String getName() {
            return "MonitoredStatementDone";
        }
    };

    /**
     * Chosen by whoever creates the event; this class only stores it.
     */
    private final boolean success;

    public RdmMonitoredStatementDoneEvent(RdmMonitoredStatementAction action, boolean success, IEventSessionDescription source) {
        super(TYPE, action, source);
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
