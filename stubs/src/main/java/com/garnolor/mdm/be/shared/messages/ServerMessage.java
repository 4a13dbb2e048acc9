// Replacement for the mdm-be-shared library type com.garnolor.mdm.be.shared.messages.ServerMessage.
package com.garnolor.mdm.be.shared.messages;

/**
 * Immutable server message.
 */
public class ServerMessage implements IServerMessage {

    private final ServerMessageSeverity severity;

    private final String message;

    private final Throwable cause;

    public ServerMessage(ServerMessageSeverity severity, String message, Throwable cause) {
        this.severity = severity;
        this.message = message;
        this.cause = cause;
    }

    @Override
    public ServerMessageSeverity getSeverity() {
        return severity;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public Throwable getCause() {
        return cause;
    }

    /**
     * E.g. "ERROR: Cannot read file (java.io.IOException: denied)".
     */
    @Override
    public String asString() {
        StringBuilder b = new StringBuilder();
        b.append(severity).append(": ").append(message);
        if (cause != null) {
            b.append(" (").append(cause).append(")");
        }
        return b.toString();
    }

    @Override
    public String toString() {
        return asString();
    }
}
