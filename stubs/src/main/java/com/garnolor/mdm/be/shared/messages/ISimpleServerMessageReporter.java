// Replacement for the mdm-be-shared library type com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter.
package com.garnolor.mdm.be.shared.messages;

/**
 * Sink for messages reported while the server validates or starts something.
 */
public interface ISimpleServerMessageReporter {

    void error(String message);

    void error(String message, Throwable cause);

    void warning(String message);

    void warning(String message, Throwable cause);

    void info(String message);

    /**
     * Reports a message built by the caller.
     */
    void report(IServerMessage message);

    /**
     * True when an error has been reported.
     */
    boolean hasFatals();
}
