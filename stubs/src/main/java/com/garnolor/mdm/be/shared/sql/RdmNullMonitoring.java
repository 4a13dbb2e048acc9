// Replacement for the mdm-be-shared library type com.garnolor.mdm.be.shared.sql.RdmNullMonitoring.
package com.garnolor.mdm.be.shared.sql;

/**
 * Progress monitor that records nothing, for work nobody watches.
 */
public class RdmNullMonitoring implements IRdmProgressMonitor {

    @Override
    public void start(long maxUnits) {
    }

    @Override
    public void inc() {
    }

    @Override
    public void inc(long units) {
    }

    @Override
    public void done() {
    }

    /**
     * Sub-work is not watched either, so this monitor serves as its own sub-monitor.
     */
    @Override
    public IRdmProgressMonitor createSubProgress(String label) {
        return this;
    }
}
