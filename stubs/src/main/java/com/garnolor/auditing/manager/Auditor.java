// Replacement for the auditing library type com.garnolor.auditing.manager.Auditor.
package com.garnolor.auditing.manager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.garnolor.auditing.bus.IEventBus;
import com.garnolor.auditing.handlers.HandlersCollection;

/**
 * Listens to event types on a bus and gives each matching event, as an audit entry, to every
 * writer. Entries of events that arrive before {@link #start()} are kept and written on start;
 * after {@link #stop()} the auditor is off the bus.
 */
public class Auditor {

    private static final Logger LOG = Logger.getLogger(Auditor.class.getName());

    private final List<IAuditWriter> writers = new CopyOnWriteArrayList<>();
    private final HandlersCollection registrations = new HandlersCollection();
    private final List<IAuditEntry> pending = new ArrayList<>();
    private boolean started;
    private boolean stopped;

    public Auditor() {
    }

    public void appendWriter(IAuditWriter writer) {
        writers.add(writer);
    }

    /**
     * Audits the events of one type.
     *
     * @param operations operations whose events are audited; null for all
     * @param adapter makes the audit entry of an event
     */
    public <T> void auditEvents(IEventBus bus, IEventBus.EventType<T> type, Collection<String> operations,
            IEventAuditorAdapter<T> adapter) {
        final Set<String> wanted = operations == null ? null : new HashSet<>(operations);
        registrations.add(bus.addHandler(type, event -> {
            if (wanted == null || wanted.contains(event.getOperation())) {
                audit(adapter.asAuditEntry(event));
            }
        }));
    }

    private void audit(IAuditEntry entry) {
        synchronized (this) {
            if (stopped) {
                return;
            }
            if (!started) {
                pending.add(entry);
                return;
            }
        }
        write(entry);
    }

    private void write(IAuditEntry entry) {
        for (IAuditWriter w : writers) {
            try {
                w.write(entry);
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "Audit writer failed.", e);
            }
        }
    }

    /**
     * Writes the entries kept so far and then each new one as it comes.
     */
    public void start() {
        List<IAuditEntry> kept;
        synchronized (this) {
            if (started || stopped) {
                return;
            }
            started = true;
            kept = new ArrayList<>(pending);
            pending.clear();
        }
        for (IAuditEntry e : kept) {
            write(e);
        }
    }

    /**
     * Leaves the bus; nothing is written afterwards.
     */
    public void stop() {
        synchronized (this) {
            stopped = true;
            pending.clear();
        }
        registrations.dispose();
    }
}
