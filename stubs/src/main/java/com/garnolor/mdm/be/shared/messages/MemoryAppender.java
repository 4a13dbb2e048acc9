// Replacement for the mdm-be-shared library type com.garnolor.mdm.be.shared.messages.MemoryAppender.
package com.garnolor.mdm.be.shared.messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Appender that keeps the messages in memory, in the order received.
 */
public class MemoryAppender implements IMessageAppender<IServerMessage> {

    private final List<IServerMessage> messages = new ArrayList<>();

    @Override
    public synchronized void message(IServerMessage message) {
        messages.add(message);
    }

    /**
     * A copy of the messages received since the last clear.
     */
    public synchronized Collection<IServerMessage> getMessages() {
        return new ArrayList<>(messages);
    }

    /**
     * The most serious severity among the messages; INFO when there are none.
     */
    public synchronized ServerMessageSeverity resolveSeverity() {
        ServerMessageSeverity result = ServerMessageSeverity.INFO;
        for (IServerMessage m : messages) {
            if (m.getSeverity() != null && m.getSeverity().compareTo(result) > 0) {
                result = m.getSeverity();
            }
        }
        return result;
    }

    public synchronized void clear() {
        messages.clear();
    }

    @Override
    public void close() {
        // nothing held open
    }
}
