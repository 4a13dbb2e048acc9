// Replacement for the auditing library type com.garnolor.auditing.bus.IEventBus.
package com.garnolor.auditing.bus;

import com.garnolor.auditing.handlers.IHandlerRegistration;

/**
 * Delivers events to the handlers registered for their type.
 */
public interface IEventBus {

    /**
     * Calls each handler registered for the event's type.
     */
    <T> void fireEvent(ActionEvent<T> event);

    /**
     * Registers a handler for one event type.
     *
     * @return the registration, to remove the handler
     */
    <T> IHandlerRegistration addHandler(EventType<T> type, IRdmActionEventHandler<T> handler);

    /**
     * A kind of event. Types are compared by identity: each event class keeps one instance.
     *
     * @param <T> data type of the events
     */
    interface EventType<T> {

        String getName();
    }

    /**
     * Receives events of one type.
     *
     * @param <T> data type of the events
     */
    interface IRdmActionEventHandler<T> {

        void execute(ActionEvent<T> event);
    }
}
