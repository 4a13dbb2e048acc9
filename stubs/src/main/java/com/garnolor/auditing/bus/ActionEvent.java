// Replacement for the auditing library type com.garnolor.auditing.bus.ActionEvent.
package com.garnolor.auditing.bus;

import java.util.Date;

/**
 * An event sent over an {@link IEventBus}: its type, its data and the session that caused it.
 * The date is when the event was made.
 *
 * @param <T> data type
 */
public class ActionEvent<T> {

    private final IEventBus.EventType<T> type;
    private final T data;
    private final IEventSessionDescription source;
    private final Date date = new Date();

    public ActionEvent(IEventBus.EventType<T> type, T data, IEventSessionDescription source) {
        this.type = type;
        this.data = data;
        this.source = source;
    }

    public IEventBus.EventType<T> getType() {
        return type;
    }

    public T getData() {
        return data;
    }

    /**
     * @return the session that caused the event, or null
     */
    public IEventSessionDescription getSource() {
        return source;
    }

    /**
     * @return the source's user name, or null without a source
     */
    public String getUserId() {
        return source == null ? null : source.getUsername();
    }

    /**
     * @return the source's operation, or null without a source
     */
    public String getOperation() {
        return source == null ? null : source.getOperation();
    }

    /**
     * @return when the event was made (a copy)
     */
    public Date getDate() {
        return new Date(date.getTime());
    }
}
