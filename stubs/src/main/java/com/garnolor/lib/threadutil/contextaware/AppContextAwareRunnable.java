// Replacement for the thread utility library type
// com.garnolor.lib.threadutil.contextaware.AppContextAwareRunnable.
package com.garnolor.lib.threadutil.contextaware;

/**
 * Runs a task with the application context of the thread that made it: the context class loader
 * of the creating thread is set while the task runs and the runner's own is put back afterwards.
 */
public class AppContextAwareRunnable implements Runnable {

    private final Runnable task;
    private final ClassLoader contextClassLoader;

    public AppContextAwareRunnable(Runnable task) {
        this.task = task;
        this.contextClassLoader = Thread.currentThread().getContextClassLoader();
    }

    @Override
    public void run() {
        Thread t = Thread.currentThread();
        ClassLoader own = t.getContextClassLoader();
        t.setContextClassLoader(contextClassLoader);
        try {
            task.run();
        } finally {
            t.setContextClassLoader(own);
        }
    }
}
