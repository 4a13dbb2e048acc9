// Replacement for the mdm-be-shared library type com.garnolor.mdm.be.shared.sql.IRdmProgressMonitor.
package com.garnolor.mdm.be.shared.sql;

/**
 * Progress of a long operation, in units of work. A monitor may be split into labelled
 * sub-monitors for the parts of the operation.
 */
public interface IRdmProgressMonitor {

    /**
     * Starts the monitored work with the given number of units.
     */
    void start(long maxUnits);

    /**
     * One unit done.
     */
    void inc();

    /**
     * The given number of units done.
     */
    void inc(long units);

    /**
     * All work done.
     */
    void done();

    /**
     * A monitor for a labelled part of this work.
     */
    IRdmProgressMonitor createSubProgress(String label);
}
