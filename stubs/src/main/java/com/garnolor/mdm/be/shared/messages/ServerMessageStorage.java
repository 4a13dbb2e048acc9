// Replacement for the mdm-be-shared library type com.garnolor.mdm.be.shared.messages.ServerMessageStorage.
package com.garnolor.mdm.be.shared.messages;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Message reporter that hands every message to its appenders and remembers the most serious
 * severity reported since the last {@link #clearSeverity()}. It is itself an appender, so one
 * storage can feed another.
 */
public class ServerMessageStorage implements ISimpleServerMessageReporter, IMessageAppender<IServerMessage> {

    private final List<IMessageAppender<IServerMessage>> appenders = new CopyOnWriteArrayList<>();

    private volatile ServerMessageSeverity severity;

    public void addAppender(IMessageAppender<IServerMessage> appender) {
        if (appender != null && appender != this) {
            appenders.add(appender);
        }
    }

    public void removeAppender(IMessageAppender<IServerMessage> appender) {
        appenders.remove(appender);
    }

    @Override
    public void error(String message) {
        report(new ServerMessage(ServerMessageSeverity.ERROR, message, null));
    }

    @Override
    public void error(String message, Throwable cause) {
        report(new ServerMessage(ServerMessageSeverity.ERROR, message, cause));
    }

    @Override
    public void warning(String message) {
        report(new ServerMessage(ServerMessageSeverity.WARNING, message, null));
    }

    @Override
    public void warning(String message, Throwable cause) {
        report(new ServerMessage(ServerMessageSeverity.WARNING, message, cause));
    }

    @Override
    public void info(String message) {
        report(new ServerMessage(ServerMessageSeverity.INFO, message, null));
    }

    /**
     * Records the severity and passes the message to every appender.
     */
    @Override
    public void report(IServerMessage message) {
        if (message == null) {
            return;
        }
        synchronized (this) {
            ServerMessageSeverity s = message.getSeverity();
            if (s != null && (severity == null || s.compareTo(severity) > 0)) {
                severity = s;
            }
        }
        for (IMessageAppender<IServerMessage> appender : appenders) {
            appender.message(message);
        }
    }

    /**
     * As an appender, a storage reports what it receives.
     */
    @Override
    public void message(IServerMessage message) {
        report(message);
    }

    /**
     * True when an error was reported since the last {@link #clearSeverity()}.
     */
    @Override
    public boolean hasFatals() {
        return severity == ServerMessageSeverity.ERROR;
    }

    /**
     * Forgets the severity reported so far; the appenders keep their messages.
     */
    public synchronized void clearSeverity() {
        severity = null;
    }

    /**
     * Closes the appenders. Storages fed by this one (parents) live on and are not closed.
     */
    @Override
    public void close() {
        for (IMessageAppender<IServerMessage> appender : appenders) {
            if (!(appender instanceof ServerMessageStorage)) {
                appender.close();
            }
        }
    }
}
