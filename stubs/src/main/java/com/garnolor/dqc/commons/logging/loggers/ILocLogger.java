// Replacement for the dqc-commons library type com.garnolor.dqc.commons.logging.loggers.ILocLogger.
package com.garnolor.dqc.commons.logging.loggers;

/**
 * A logger of localized messages; the tree only passes it on.
 */
public interface ILocLogger {
}
