// Replacement for the mdm-be-shared library type com.garnolor.mdm.be.shared.LoggerWrapper.
package com.garnolor.mdm.be.shared;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger for a class within a named module, handing on to java.util.logging. Messages are
 * prefixed with the module name in brackets.
 */
public final class LoggerWrapper {

    private final Logger logger;

    private final String module;

    private LoggerWrapper(Logger logger, String module) {
        this.logger = logger;
        this.module = module;
    }

    /**
     * @param clazz class that logs
     * @param module name of the module the class belongs to, e.g. "rdm-core"
     */
    public static LoggerWrapper from(Class<?> clazz, String module) {
        return new LoggerWrapper(Logger.getLogger(clazz.getName()), module);
    }

    public void debug(String message) {
        logger.log(Level.FINE, prefix(message));
    }

    public void error(String message, Throwable t) {
        logger.log(Level.SEVERE, prefix(message), t);
    }

    private String prefix(String message) {
        return module == null ? message : "[" + module + "] " + message;
    }
}
