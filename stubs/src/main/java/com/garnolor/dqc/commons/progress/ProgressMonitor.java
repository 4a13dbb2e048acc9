// Replacement for the dqc-commons library type com.garnolor.dqc.commons.progress.ProgressMonitor.
package com.garnolor.dqc.commons.progress;

/**
 * A progress monitor over a known amount of work; cancelling may come from any thread.
 */
public class ProgressMonitor implements IProgressMonitor {

    private final int totalWork;
    private volatile boolean canceled;

    public ProgressMonitor(int totalWork) {
        this.totalWork = totalWork;
    }

    @Override
    public void cancel() {
        canceled = true;
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public String toString() {
        return "ProgressMonitor[total=" + totalWork + (canceled ? ", canceled]" : "]");
    }
}
