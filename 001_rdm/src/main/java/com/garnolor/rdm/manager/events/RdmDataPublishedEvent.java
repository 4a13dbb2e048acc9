/*
 * Audit event for published data: it hands its data-action parent a single static event type named
 * "Data publishing", a new EventAttributes object and the session source.
 */
package com.garnolor.rdm.manager.events;

import com.garnolor.auditing.bus.IEventBus;
import com.garnolor.auditing.bus.IEventSessionDescription;

/**
 * event for logging of published data
 */
public class RdmDataPublishedEvent extends RdmDataActionEvent {

    /**
     * One static type object shared by every publishing event, so they all report the same type.
     */
    public static final IEventBus.EventType<RdmDataActionEvent.EventAttributes> TYPE = new IEventBus.EventType<RdmDataActionEvent.EventAttributes>() {
        @Override
        public String getName() {
            return "Data publishing";
        }
    };

    public RdmDataPublishedEvent(String user, String operation, IEventSessionDescription source) {
        super(TYPE, new EventAttributes(), source);
    }

}
