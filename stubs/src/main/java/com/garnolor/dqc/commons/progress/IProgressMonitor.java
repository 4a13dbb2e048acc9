// Replacement for the dqc-commons library type com.garnolor.dqc.commons.progress.IProgressMonitor.
package com.garnolor.dqc.commons.progress;

/**
 * Progress of a piece of work that can be cancelled.
 */
public interface IProgressMonitor {

    void cancel();

    boolean isCanceled();
}
