/*
 * Bus event that marks the end of a scheduled operation, with the RdmMonitoredScheduledOperation
 * as payload under the type named "ScheduledOperationEnd". RdmScheduledOperationStartedEvent
 * carries the same payload type.
 */
package com.garnolor.rdm.monitoring.events;

import com.garnolor.auditing.bus.ActionEvent;
import com.garnolor.auditing.bus.IEventBus;
import com.garnolor.auditing.bus.IEventSessionDescription;

public class RdmScheduledOperationEndEvent extends ActionEvent<RdmMonitoredScheduledOperation> {

    public final static IEventBus.EventType<RdmMonitoredScheduledOperation> TYPE = new IEventBus.EventType<RdmMonitoredScheduledOperation>() {

        @Override
        public String getName() {
            return "ScheduledOperationEnd";
        }
    };

    public RdmScheduledOperationEndEvent(RdmMonitoredScheduledOperation data, IEventSessionDescription source) {
        super(TYPE, data, source);
    }
}
