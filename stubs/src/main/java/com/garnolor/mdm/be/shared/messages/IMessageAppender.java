// Replacement for the mdm-be-shared library type com.garnolor.mdm.be.shared.messages.IMessageAppender.
package com.garnolor.mdm.be.shared.messages;

/**
 * Receiver of reported messages (a log, a memory record, another storage ...).
 *
 * @param <T> message type
 */
public interface IMessageAppender<T> {

    /**
     * Takes one message.
     */
    void message(T message);

    /**
     * Releases what the appender holds open.
     */
    void close();
}
