// Stand-in of the plan engine's error processing of a running process: it keeps what the steps
// report. The engine itself is not part of this project.
package com.garnolor.dqc.model.environment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.garnolor.dqc.commons.error.IRuntimeErrorProcessingSupport;
import com.garnolor.dqc.commons.error.RuntimeErrorSeverity;

/**
 * Keeps the reported problems in order. abortExecution records the problem and marks the process
 * aborted; it does not throw, so the step goes on to its next statement (steps report details
 * after an abort) and the host decides on the run by isAborted().
 */
public class RuntimeErrors implements IRuntimeErrorProcessingSupport {

    /**
     * One reported problem.
     */
    public static final class Entry {
        private final RuntimeErrorSeverity severity;
        private final String messageKey;
        private final String detail;
        private final Throwable cause;
        private final Object[] args;
        private final boolean abort;

        Entry(RuntimeErrorSeverity severity, String messageKey, String detail, Throwable cause, Object[] args, boolean abort) {
            this.severity = severity;
            this.messageKey = messageKey;
            this.detail = detail;
            this.cause = cause;
            this.args = args == null ? new Object[0] : args;
            this.abort = abort;
        }

        public RuntimeErrorSeverity getSeverity() {
            return severity;
        }

        public String getMessageKey() {
            return messageKey;
        }

        public String getDetail() {
            return detail;
        }

        public Throwable getCause() {
            return cause;
        }

        public Object[] getArgs() {
            return args;
        }

        /**
         * @return true for an abortExecution
         */
        public boolean isAbort() {
            return abort;
        }

        @Override
        public String toString() {
            return severity + " " + messageKey + Arrays.toString(args) + (detail == null || detail.isEmpty() ? "" : ": " + detail);
        }
    }

    private final List<Entry> entries = new ArrayList<>();
    private volatile boolean aborted;

    @Override
    public synchronized void reportError(RuntimeErrorSeverity severity, String detail, String messageKey, Object... args) {
        entries.add(new Entry(severity, messageKey, detail, null, args, false));
    }

    @Override
    public synchronized void abortExecution(RuntimeErrorSeverity severity, String messageKey, String detail, Object... args) {
        entries.add(new Entry(severity, messageKey, detail, null, args, true));
        aborted = true;
    }

    @Override
    public synchronized void abortExecution(RuntimeErrorSeverity severity, String messageKey, Throwable cause, Object... args) {
        entries.add(new Entry(severity, messageKey, cause == null ? null : String.valueOf(cause.getMessage()), cause, args, true));
        aborted = true;
    }

    public boolean isAborted() {
        return aborted;
    }

    public synchronized List<Entry> getEntries() {
        return Collections.unmodifiableList(new ArrayList<>(entries));
    }
}
