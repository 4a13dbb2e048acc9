package com.garnolor.rdm.manager.events;

import com.garnolor.auditing.bus.ActionEvent;
import com.garnolor.auditing.bus.IEventBus;
import com.garnolor.auditing.bus.IEventSessionDescription;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the events fired for actions on data (read, modified, published, exported). Their
 * data is a set of named attributes that the auditor writes with the entry.
 */
public abstract class RdmDataActionEvent extends ActionEvent<RdmDataActionEvent.EventAttributes> {

    protected RdmDataActionEvent(IEventBus.EventType<EventAttributes> type, EventAttributes attributes, IEventSessionDescription source) {
        super(type, attributes, source);
    }

    /**
     * Named attributes of an event, kept in the order they were added. Adding a name again
     * replaces its value.
     */
    public static class EventAttributes {
        private final Map<String, Object> attributes = new LinkedHashMap<>();

        public void add(String name, Object value) {
            attributes.put(name, value);
        }

        /**
         * A null map adds nothing.
         */
        public void addAll(Map<String, Object> values) {
            if (values != null) {
                attributes.putAll(values);
            }
        }

        public Map<String, Object> getAttributes() {
            return attributes;
        }
    }
}
