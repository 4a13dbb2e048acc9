// Replacement for the mdm-be-shared library type com.garnolor.mdm.be.shared.messages.IServerMessage.
package com.garnolor.mdm.be.shared.messages;

/**
 * One message reported by the server, e.g. during startup or validation.
 */
public interface IServerMessage {

    ServerMessageSeverity getSeverity();

    String getMessage();

    /**
     * The exception behind the message, or null.
     */
    Throwable getCause();

    /**
     * One-line text form: severity, message and, if there is one, the cause.
     */
    String asString();
}
