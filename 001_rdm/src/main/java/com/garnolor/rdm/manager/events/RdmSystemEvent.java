/*
 * Audit event for system operations that extends ActionEvent directly. It needs only a session
 * source and uses the data-action EventAttributes type under one static type named "System event".
 */
package com.garnolor.rdm.manager.events;

import com.garnolor.auditing.bus.ActionEvent;
import com.garnolor.auditing.bus.IEventBus;
import com.garnolor.auditing.bus.IEventSessionDescription;

/**
 * event for logging of system operation
 */
public class RdmSystemEvent extends ActionEvent<RdmDataActionEvent.EventAttributes> {

    /**
     * One static type object shared by every system event.
     */
    public static final IEventBus.EventType<RdmDataActionEvent.EventAttributes> TYPE = new IEventBus.EventType<RdmDataActionEvent.EventAttributes>() {
        @Override
        public String getName() {
            return "System event";
        }
    };

    public RdmSystemEvent(IEventSessionDescription source) {
        super(TYPE, new RdmDataActionEvent.EventAttributes(), source);
    }
}
