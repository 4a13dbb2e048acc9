// Replacement for the dqc-commons library type com.garnolor.dqc.commons.logging.loggers.StdOutLogger.
package com.garnolor.dqc.commons.logging.loggers;

/**
 * Logs to the standard streams: fatal messages with their stack trace go to standard error.
 */
public class StdOutLogger implements ILogger {

    public StdOutLogger() {
    }

    @Override
    public void fatal(String message, Throwable t) {
        System.err.println("FATAL: " + message);
        if (t != null) {
            t.printStackTrace(System.err);
        }
    }
}
