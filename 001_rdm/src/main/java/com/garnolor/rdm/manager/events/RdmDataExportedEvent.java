/*
 * Audit event for exported data: it hands its data-action parent a single static event type named
 * "Data export", a new EventAttributes object and the session source.
 */
package com.garnolor.rdm.manager.events;

import com.garnolor.auditing.bus.IEventBus;
import com.garnolor.auditing.bus.IEventSessionDescription;
import com.garnolor.mdm.shared.sql.CaseCapableString;

/**
 * event for logging of exported data
 */
public class RdmDataExportedEvent extends RdmDataActionEvent {

    /**
     * One static type object shared by every export event, so all of them report the same type and
     * name.
     */
    public static final IEventBus.EventType<RdmDataActionEvent.EventAttributes> TYPE = new IEventBus.EventType<RdmDataActionEvent.EventAttributes>() {
        @Override
        public String getName() {
            return "Data export";
        }
    };

    public RdmDataExportedEvent(CaseCapableString username, String operation, IEventSessionDescription source) {
        super(TYPE, new EventAttributes(), source);
    }
}
