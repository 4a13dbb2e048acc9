package com.garnolor.rdm.templates.server.validation;

/**
 * Context used for reporting template related errors and warnings.
 */
public interface ITemplateReportingContext {

    /**
     * Report error.
     *
     * @param msg error
     */
    public void error(String msg);

    /**
     * Report error with specified exception.
     *
     * @param msg error message
     * @param e   exception
     */
    public void error(String msg, Throwable e);

    /**
     * Report warning.
     *
     * @param msg warning message
     */
    public void warning(String msg);

    /**
     * Report info.
     *
     * @param msg information
     */
    public void info(String msg);

    /**
     * Checks if an error was already reported
     *
     * @return true if errors were reported, false otherwise
     */
    public boolean hasErrors();
}
