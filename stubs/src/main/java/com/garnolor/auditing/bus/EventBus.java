// Replacement for the auditing library's in-process event bus (an implementation of
// com.garnolor.auditing.bus.IEventBus).
package com.garnolor.auditing.bus;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.garnolor.auditing.handlers.IHandlerRegistration;

/**
 * In-process event bus: {@link #fireEvent(ActionEvent)} calls the handlers of the event's type
 * in the calling thread, in the order they were added. A handler that throws is logged and the
 * other handlers still run.
 */
public class EventBus implements IEventBus {

    private static final Logger LOG = Logger.getLogger(EventBus.class.getName());

    private final Map<EventType<?>, List<IRdmActionEventHandler<?>>> handlers = new ConcurrentHashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T> void fireEvent(ActionEvent<T> event) {
        List<IRdmActionEventHandler<?>> list = handlers.get(event.getType());
        if (list == null) {
            return;
        }
        for (IRdmActionEventHandler<?> h : list) {
            try {
                ((IRdmActionEventHandler<T>) h).execute(event);
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "Handler of event '" + event.getType().getName() + "' failed.", e);
            }
        }
    }

    @Override
    public <T> IHandlerRegistration addHandler(EventType<T> type, IRdmActionEventHandler<T> handler) {
        List<IRdmActionEventHandler<?>> list = handlers.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>());
        list.add(handler);
        return () -> list.remove(handler);
    }
}
