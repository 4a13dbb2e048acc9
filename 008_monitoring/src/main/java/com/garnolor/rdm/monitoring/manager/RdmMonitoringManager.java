/*
 * Listens on an event bus for the start and end of service methods, SQL statements and scheduled
 * background operations, and for lock requests, acquisitions and releases, and keeps in-memory
 * records of what is running, a bounded history of what has ended, and per-name aggregate
 * statistics. start() registers the bus handlers through bind(), and stop() disposes them. While
 * bound, each start handler stores an info object, in a running map keyed by id or, for locks, in
 * a multimap keyed by semaphore hash. The matching end handler removes that object, completes it
 * and appends it to a history capped at 1000 entries. Each shared collection is guarded by
 * synchronizing on the collection itself, and the public getters copy its contents into an array
 * under that lock.
 */
package com.garnolor.rdm.monitoring.manager;

import com.garnolor.auditing.bus.ActionEvent;
import com.garnolor.auditing.bus.IEventBus;
import com.garnolor.auditing.handlers.HandlersCollection;
import com.garnolor.dqc.commons.event.ListenerCollection;
import com.garnolor.dqc.commons.util.ArrayUtil;
import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.dqc.commons.util.MultiHashMap;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.rdm.monitoring.events.IRdmMonitoredAction;
import com.garnolor.rdm.monitoring.events.MonitoredActionDoneEvent;
import com.garnolor.rdm.monitoring.events.MonitoredActionStartEvent;
import com.garnolor.rdm.monitoring.events.RdmLockAcquiredEvent;
import com.garnolor.rdm.monitoring.events.RdmLockReleasedEvent;
import com.garnolor.rdm.monitoring.events.RdmLockRequestedEvent;
import com.garnolor.rdm.monitoring.events.RdmMonitoredLock;
import com.garnolor.rdm.monitoring.events.RdmMonitoredScheduledOperation;
import com.garnolor.rdm.monitoring.events.RdmMonitoredStatementAction;
import com.garnolor.rdm.monitoring.events.RdmMonitoredStatementDoneEvent;
import com.garnolor.rdm.monitoring.events.RdmMonitoredStatementStartEvent;
import com.garnolor.rdm.monitoring.events.RdmScheduledOperationEndEvent;
import com.garnolor.rdm.monitoring.events.RdmScheduledOperationStartedEvent;
import com.garnolor.rdm.monitoring.utils.RdmMonitoringUtils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Managed by Spring as a component, with the event bus passed to the constructor; monitoring
 * starts inactive and receives no events until start() binds the handlers.
 */
@Component
@SuppressWarnings({"squid:MethodCyclomaticComplexity", "squid:S1118"})
public class RdmMonitoringManager {

    // Upper bound for each history container; once a container is full, every further add drops
    // its oldest entry.
    private static final int CAPACITY = 1000;

    // Holds the listeners registered through addListener and removeListener, whose calls run under
    // this manager's monitor.
    private ListenerCollection<IRdmMonitoringListener> listeners = new ListenerCollection<>(IRdmMonitoringListener.class);

    // Obtained once from the listener collection; the bus handlers call listener methods on this
    // proxy rather than on individual listeners.
    private IRdmMonitoringListener listenersProxy = listeners.getProxy();

    /** is this object active. */
    private boolean monitoring = false;

    /** bus events are delivered from. */
    private final IEventBus bus;

    /** collection for bus listeners. */
    private HandlersCollection busListeners = new HandlersCollection();

    /** methods being run right now (before they are actually finished). */
    private final Map<Long, ActionInfo> runningMethods = new HashMap<>();

    // SQL statements started but not yet done, keyed by statement id; guarded by synchronizing on
    // this map.
    private final Map<Long, StatementInfo> runningSqlStatements = new HashMap<>();

    // Scheduled operations started but not yet ended, keyed by operation id; guarded by
    // synchronizing on this map.
    private final Map<Long, OperationInfo> runningBackgroundOperations = new HashMap<>();

    /** statistics for methods. */
    private Map<String, ActionStatistics> methodStatistics = new HashMap<>();

    // Statement statistics keyed by the query text, because StatementInfo.getName returns the
    // query and the stats helpers key by getName.
    private Map<String, ActionStatistics> sqlStatementsStatistics = new HashMap<>();

    /** method history. */
    private final HistoryContainer<ActionInfo> methodHistory = new HistoryContainer<>(CAPACITY);

    // Receives lock records after a failed acquisition or after a release.
    private final HistoryContainer<RdmMonitoringManager.LockInfo> lockHistory = new HistoryContainer<>(CAPACITY);

    // Receives operation records once their end event has supplied the finish date and any
    // throwable.
    private final HistoryContainer<RdmMonitoringManager.OperationInfo> backgroundOperationsHistory = new HistoryContainer<>(CAPACITY);

    // Receives statement records once the done event has marked them finished.
    private final HistoryContainer<RdmMonitoringManager.StatementInfo> sqlStatementsHistory = new HistoryContainer<>(CAPACITY);

    // Active lock records keyed by semaphore hash; several requests on one semaphore share a key,
    // so each key maps to a list, and a record leaves on a failed acquisition or on release.
    private final MultiHashMap<Integer, RdmMonitoringManager.LockInfo> locks = new MultiHashMap<>();

    // Only stores the bus; no handler is registered until start() calls bind().
    public RdmMonitoringManager(IEventBus bus) {
        this.bus = bus;
    }

    // Each addHandler result is collected in busListeners so that unbind() can dispose every
    // registration in one call.
    private void bind() {
        bindServiceMethods();
        bindLocks();
        bindBackgroundOperations();
        bindSqlStatements();
    }

    // Pairs a start handler with a done handler that are matched by the monitored action id.
    private void bindServiceMethods() {
        busListeners.add(bus.addHandler(MonitoredActionStartEvent.TYPE, new IEventBus.IRdmActionEventHandler<IRdmMonitoredAction>() {
            @Override
            public void execute(ActionEvent<IRdmMonitoredAction> event) {
                // Listeners are notified first, then the invocation is counted, and only then does
                // the record become visible in runningMethods.
                IRdmMonitoredAction action = event.getData();
                listenersProxy.serviceMethodInvoked(action.getId(), event.getUserId(), action.getName(), action.getArgs());

                // The record's start time is taken here, when the handler runs, so durations are
                // measured from handler time.
                ActionInfo ai = new ActionInfo(event.getData(), event.getUserId());
                addStartToStats(ai, methodStatistics);
                synchronized (runningMethods) {
                    runningMethods.put(event.getData().getId(), ai);
                }
            }
        }));
        busListeners.add(bus.addHandler(MonitoredActionDoneEvent.TYPE, new IEventBus.IRdmActionEventHandler<IRdmMonitoredAction>() {
            @Override
            public void execute(ActionEvent<IRdmMonitoredAction> event) {
                long id = event.getData().getId();
                ActionInfo start = null;
                synchronized (runningMethods) {
                    // Removing under the map's lock lets only one done handler claim the record; a
                    // done event whose id never arrived here, such as one started before binding,
                    // finds null and is ignored.
                    start = runningMethods.remove(id);
                }
                if (start != null) {
                    String actionName = event.getData().getName();
                    // The cast relies on this handler being registered for
                    // MonitoredActionDoneEvent.TYPE, so the bus hands it events of that class.
                    boolean success = ((MonitoredActionDoneEvent) event).isSuccess();
                    // Setting the finish first makes the duration valid for the statistics and the
                    // listener call that follow.
                    start.setFinished(success);
                    addFinishToStats(start, methodStatistics);
                    listenersProxy.serviceMethodDone(id, success, actionName, start.getDuration());
                    synchronized (methodHistory) {
                        methodHistory.add(start);
                    }
                }
            }
        }));
    }

    private void bindBackgroundOperations() {
        busListeners.add(
                bus.addHandler(RdmScheduledOperationStartedEvent.TYPE, new IEventBus.IRdmActionEventHandler<RdmMonitoredScheduledOperation>() {
                    @Override
                    public void execute(ActionEvent<RdmMonitoredScheduledOperation> event) {
                        // Unlike methods, the start date comes from the event data, not from the
                        // handler's clock.
                        final RdmMonitoredScheduledOperation data = event.getData();
                        OperationInfo oi = new OperationInfo(data.getOperationLabel(), data.getUserName(), data.getStart());
                        synchronized (runningBackgroundOperations) {
                            runningBackgroundOperations.put(data.getId(), oi);
                        }
                    }
                }));
        busListeners
                .add(bus.addHandler(RdmScheduledOperationEndEvent.TYPE, new IEventBus.IRdmActionEventHandler<RdmMonitoredScheduledOperation>() {
                    @Override
                    public void execute(ActionEvent<RdmMonitoredScheduledOperation> event) {
                        long id = event.getData().getId();
                        OperationInfo oi = null;
                        synchronized (runningBackgroundOperations) {
                            // An end event with no recorded start is dropped without touching the
                            // history.
                            oi = runningBackgroundOperations.remove(id);
                        }
                        if (oi != null) {
                            oi.setE(event.getData().getE());
                            oi.setFinish(event.getData().getFinish());
                            synchronized (backgroundOperationsHistory) {
                                backgroundOperationsHistory.add(oi);
                            }
                        }

                    }
                }));
    }

    private void bindLocks() {
        busListeners.add(bus.addHandler(RdmLockRequestedEvent.TYPE, new IEventBus.IRdmActionEventHandler<RdmMonitoredLock>() {
            @Override
            public void execute(ActionEvent<RdmMonitoredLock> event) {
                // A request always creates a new record stamped with the current time, even if the
                // same lock id is already listed.
                RdmMonitoredLock lock = event.getData();
                synchronized (locks) {
                    LockInfo li = new LockInfo(lock);
                    locks.put(lock.getSemaphoreHash(), li);
                }
                listenersProxy.lockRequested(lock);
            }
        }));
        busListeners.add(bus.addHandler(RdmLockAcquiredEvent.TYPE, new IEventBus.IRdmActionEventHandler<RdmMonitoredLock>() {
            @Override
            public void execute(ActionEvent<RdmMonitoredLock> event) {
                // The cast relies on this handler being registered for RdmLockAcquiredEvent.TYPE.
                RdmLockAcquiredEvent te = (RdmLockAcquiredEvent) event;
                RdmMonitoredLock lock = event.getData();
                LockInfo li = null;
                synchronized (locks) {
                    Integer key = lock.getSemaphoreHash();
                    // Matches the record for the same lock id on the same semaphore that is still
                    // waiting, meaning requested but not yet acquired.
                    li = findLockRequestInfo(lock);
                    // The exception leaves this handler before any listener is notified.
                    if (li == null) {
                        throw new IllegalStateException("Monitoring: acquiring lock on semaphore id=" + key + ", but there's no such requesting lock");
                    }
                    // The acquire time is stamped even on a failed attempt, so a failed record in
                    // the history still shows how long the request waited.
                    li.acquireTime = System.currentTimeMillis();
                    li.acquireResult = te.isAcquired();
                    // On success the record stays in locks in the acquired state until a release
                    // event removes it.
                    if (!li.acquireResult) {
                        // !result : it was an unsuccessful attempt,
                        // move the lock info to the history
                        removeLockInfo(li);
                    }
                }

                // The history is updated after the locks monitor is released, so the two monitors
                // are taken one after the other and never nested.
                if (!li.acquireResult) {
                    synchronized (lockHistory) {
                        lockHistory.add(li);
                    }
                }

                listenersProxy.lockGained(lock, li.acquireResult);
            }
        }));
        busListeners.add(bus.addHandler(RdmLockReleasedEvent.TYPE, new IEventBus.IRdmActionEventHandler<Integer>() {
            @Override
            public void execute(ActionEvent<Integer> event) {
                // A release event carries only the semaphore hash, so the record to close is
                // chosen by semaphore, not by lock id.
                Integer key = event.getData();
                LockInfo li = null;
                synchronized (locks) {
                    // Takes the first acquired record in that semaphore's list.
                    li = removeAcquiredLockInfo(key);
                    if (li == null) {
                        throw new IllegalStateException("Monitoring: releasing lock on semaphore ID=" + key + ", but there's no lock in acquired state");
                    }
                    // Setting releaseTime gives getAcquiredInterval a value; the record then moves
                    // to history.
                    li.releaseTime = System.currentTimeMillis();
                }
                // Released locks reach the history only through this step; successful acquisitions
                // are never added at acquire time.
                synchronized (lockHistory) {
                    lockHistory.add(li);
                }
            }
        }));
    }

    private void bindSqlStatements() {
        busListeners.add(bus.addHandler(RdmMonitoredStatementStartEvent.TYPE,
                new IEventBus.IRdmActionEventHandler<RdmMonitoredStatementAction>() {
                    @Override
                    public void execute(ActionEvent<RdmMonitoredStatementAction> event) {
                        // Listeners receive the statement id and query before the record is
                        // stored.
                        RdmMonitoredStatementAction data = event.getData();
                        listenersProxy.serviceStatementInvoked(data.getId(), data.getQuery());

                        // The user name comes from the event source, whereas service methods use
                        // event.getUserId().
                        StatementInfo si = new StatementInfo(data, event.getSource().getUsername());
                        // Keyed by StatementInfo.getName, so identical query texts share one
                        // statistics entry.
                        addStartToStats(si, sqlStatementsStatistics);
                        synchronized (runningSqlStatements) {
                            runningSqlStatements.put(data.getId(), si);
                        }
                    }
                }));
        busListeners.add(bus.addHandler(RdmMonitoredStatementDoneEvent.TYPE,
                new IEventBus.IRdmActionEventHandler<RdmMonitoredStatementAction>() {
                    @Override
                    public void execute(ActionEvent<RdmMonitoredStatementAction> event) {
                        long id = event.getData().getId();
                        StatementInfo si = null;
                        synchronized (runningSqlStatements) {
                            // A done event with an unknown id finds null and is ignored.
                            si = runningSqlStatements.remove(id);
                        }
                        if (si != null) {
                            // The cast relies on this handler being registered for
                            // RdmMonitoredStatementDoneEvent.TYPE.
                            boolean success = ((RdmMonitoredStatementDoneEvent) event).isSuccess();
                            si.setFinished(success);
                            addFinishToStats(si, sqlStatementsStatistics);
                            // Listeners receive the id and query but no success flag or duration,
                            // unlike serviceMethodDone.
                            listenersProxy.serviceStatementDone(event.getData().getId(), event.getData().getQuery());
                            synchronized (sqlStatementsHistory) {
                                sqlStatementsHistory.add(si);
                            }
                        }
                    }
                }));
    }

    // Boxes the hash into the Integer key of the multimap; callers treat a null result as no
    // records for that semaphore, and all of them run inside synchronized (locks).
    private List<RdmMonitoringManager.LockInfo> getLocksForSemaphore(int semaphoreId) {
        Integer k = semaphoreId;
        return locks.get(k);
    }

    // Example: requests for lock ids 7 and 9 on one semaphore, with 7 already acquired; an acquire
    // event for id 9 skips 7 because its acquireTime is set and returns the record for 9.
    private LockInfo findLockRequestInfo(RdmMonitoredLock lock) {
        List<RdmMonitoringManager.LockInfo> lis = getLocksForSemaphore(lock.getSemaphoreHash());
        if (lis == null) {
            return null;
        }
        for (RdmMonitoringManager.LockInfo li : lis) {
            // A requestTime of zero never occurs for records built by the LockInfo constructor, so
            // the test mainly separates waiting records from acquired ones.
            if (li.requestTime != 0 && li.acquireTime == 0 && li.lock.getId() == lock.getId()) {
                return li;
            }
        }
        return null;
    }

    // Matches by lock id alone within the semaphore's list, whatever the record's state, and
    // returns the removed record or null.
    private RdmMonitoringManager.LockInfo removeLockInfo(RdmMonitoringManager.LockInfo li) {
        List<RdmMonitoringManager.LockInfo> lis = getLocksForSemaphore(li.lock.getSemaphoreHash());
        if (lis == null) {
            return null;
        }
        RdmMonitoringManager.LockInfo out = null;
        for (RdmMonitoringManager.LockInfo ll : lis) {
            if (ll.lock.getId() == li.lock.getId()) {
                out = ll;
                break;
            }
        }

        if (out != null) {
            // Removes the record from the list obtained from the multimap, so the change is
            // applied to the stored list.
            lis.remove(out);
        }
        return out;
    }

    // Returns the first record in the semaphore's list that has both request and acquire times
    // set, or null when the list is missing or holds none.
    private RdmMonitoringManager.LockInfo removeAcquiredLockInfo(Integer key) {
        List<RdmMonitoringManager.LockInfo> lis = getLocksForSemaphore(key);
        if (lis == null) {
            return null;
        }

        RdmMonitoringManager.LockInfo out = null;
        for (RdmMonitoringManager.LockInfo li : lis) {
            // Failed attempts were removed at acquire time, so any record here with an acquire
            // time was acquired successfully.
            if (li.requestTime != 0 && li.acquireTime != 0) {
                out = li;
                break;
            }
        }
        if (out != null) {
            lis.remove(out);
        }
        return out;
    }

    // Get-or-create under the collection's lock, so concurrent first events for one name still
    // share a single statistics object.
    private ActionStatistics ensureStatElement(String id, Map<String, ActionStatistics> collection) {
        synchronized (collection) {
            ActionStatistics out = collection.get(id);
            if (out == null) {
                out = new ActionStatistics(id);
                collection.put(id, out);
            }
            return out;
        }
    }

    // The entry is fetched and updated in two separate synchronized blocks; this works because
    // entries are never removed from the map, so the object found stays the live one.
    private void addStartToStats(ActionInfo ai, Map<String, ActionStatistics> collection) {
        ActionStatistics as = ensureStatElement(ai.getName(), collection);
        // Counters are plain fields, so every update to them is made while holding the
        // collection's monitor.
        synchronized (collection) {
            as.invocations++;
            as.lastInvocationTime = ai.getStartTime();
            as.lastInvokedBy = ai.getUserName();
        }
    }

    // Called only after setFinished, so getDuration returns a real duration rather than -1.
    private void addFinishToStats(ActionInfo action, Map<String, ActionStatistics> collection) {
        ActionStatistics as = ensureStatElement(action.getName(), collection);
        synchronized (collection) {
            as.invocationsDone++;
            // Only an explicit FALSE counts as a failure; a null success is counted as done but
            // not as failed.
            if (Boolean.FALSE.equals(action.getSuccess())) {
                as.failures++;
            }
            // Durations are in milliseconds, because both times come from
            // System.currentTimeMillis.
            as.lastInvocationDuration = action.getDuration();
            as.totalTimeSpent += as.lastInvocationDuration;
            as.maxInvocationDuration = (as.maxInvocationDuration < as.lastInvocationDuration ? as.lastInvocationDuration : as.maxInvocationDuration);
            // The first finished invocation sets the minimum. Durations 40, 25 and 60 give min 25, max 60, total
            // 125 and an average of about 41.7 ms.
            as.minInvocationDuration = (as.invocationsDone == 1 ? as.lastInvocationDuration : (as.minInvocationDuration > as.lastInvocationDuration ? as.lastInvocationDuration : as.minInvocationDuration));
        }
    }

    // Only the bus registrations are disposed; running records, histories and statistics stay in
    // memory and remain readable after stop().
    private void unbind() {
        busListeners.dispose();
    }

    public boolean isMonitoring() {
        return monitoring;
    }

    // Guards only the getters that call it, getActiveServiceMethods and
    // getRunningBackgroundOperations.
    private void ensureMonitoring() {
        if (!monitoring) {
            throw new IllegalStateException("Monitoring is not running");
        }
    }

    // Copies the elements while holding sync, which must be the object guarding values, and builds
    // the array after the lock is released; example: three running methods give an ActionInfo[3]
    // holding the same three records.
    private <T> T[] toArraySync(Class<T> clazz, Object sync, Iterable<T> values) {
        List<T> out = new ArrayList<>();
        synchronized (sync) {
            for (T ai : values) {
                out.add(ai);
            }
        }

        // Array.newInstance creates an array whose runtime class matches clazz, so the unchecked
        // cast to T[] holds.
        T[] arr = (T[]) Array.newInstance(clazz, out.size());
        return out.toArray(arr);
    }

    // Throws IllegalStateException when monitoring is off, even if records remain from an earlier
    // run.
    public ActionInfo[] getActiveServiceMethods() {
        ensureMonitoring();
        return toArraySync(ActionInfo.class, runningMethods, runningMethods.values());
    }

    // History arrays run from oldest to newest, so the last count elements are the most recent
    // ones.
    public ActionInfo[] getHistoryServiceMethods(int count) {
        ActionInfo[] out = toArraySync(ActionInfo.class, methodHistory, methodHistory);
        return filterLastItems(out, count);
    }

    public ActionInfo[] getHistoryServiceMethods() {
        return toArraySync(ActionInfo.class, methodHistory, methodHistory);
    }

    // The array holds the live statistics objects, so their values keep changing as events arrive
    // after this returns.
    public ActionStatistics[] getMethodStatistics() {
        return toArraySync(ActionStatistics.class, methodStatistics, methodStatistics.values());
    }

    // A waiting record has no acquire time yet; its request is still pending.
    public LockInfo[] getWaitingLocks() {
        List<LockInfo> out = new ArrayList<>();
        synchronized (locks) {
            for (List<LockInfo> list : locks.valueLists()) {
                for (RdmMonitoringManager.LockInfo li : list) {
                    if (li.acquireTime == 0) {
                        out.add(li);
                    }
                }
            }
        }
        return out.toArray(new RdmMonitoringManager.LockInfo[0]);
    }

    // After a failed attempt the record is removed from locks, so those with an acquire time here
    // are held locks that are not yet released.
    public LockInfo[] getAcquiredLocks() {
        List<LockInfo> out = new ArrayList<LockInfo>();
        synchronized (locks) {
            for (List<LockInfo> list : locks.valueLists()) {
                for (RdmMonitoringManager.LockInfo li : list) {
                    if (li.acquireTime != 0) {
                        out.add(li);
                    }
                }
            }
        }
        return out.toArray(new RdmMonitoringManager.LockInfo[0]);
    }

    // Reads the running map without calling ensureMonitoring; once stopped, it returns whatever
    // records were left when the handlers were disposed.
    public StatementInfo[] getActiveStatements() {
        return toArraySync(StatementInfo.class, runningSqlStatements, runningSqlStatements.values());
    }

    public StatementInfo[] getHistoryStatements(int count) {
        StatementInfo[] out = toArraySync(StatementInfo.class, sqlStatementsHistory, sqlStatementsHistory);
        return filterLastItems(out, count);
    }

    public StatementInfo[] getHistoryStatements() {
        return toArraySync(StatementInfo.class, sqlStatementsHistory, sqlStatementsHistory);
    }

    public ActionStatistics[] getStatementsStatistics() {
        return toArraySync(ActionStatistics.class, sqlStatementsStatistics, sqlStatementsStatistics.values());
    }

    public LockInfo[] getHistoryLocks(int count) {
        LockInfo[] out = toArraySync(LockInfo.class, lockHistory, lockHistory);
        return filterLastItems(out, count);
    }

    public LockInfo[] getHistoryLocks() {
        return toArraySync(LockInfo.class, lockHistory, lockHistory);
    }

    // Throws IllegalStateException when monitoring is off.
    public OperationInfo[] getRunningBackgroundOperations() {
        ensureMonitoring();
        return toArraySync(OperationInfo.class, runningBackgroundOperations, runningBackgroundOperations.values());
    }

    public OperationInfo[] getHistoryBackgroundOperations(int count) {
        OperationInfo[] out = toArraySync(OperationInfo.class, backgroundOperationsHistory, backgroundOperationsHistory);
        return filterLastItems(out, count);
    }

    public OperationInfo[] getHistoryBackgroundOperations() {
        return toArraySync(OperationInfo.class, backgroundOperationsHistory, backgroundOperationsHistory);
    }

    // Record of one scheduled operation; finish and e stay null until the end event arrives, and e
    // stays null when the operation ended without a throwable.
    public static class OperationInfo {
        private final String operationLabel;
        private final String userName;
        private final Date start;
        private Date finish;
        private Throwable e;

        public String getOperationLabel() {
            return operationLabel;
        }

        public String getUserName() {
            return userName;
        }

        public Date getStart() {
            return start;
        }

        public String getStartAsString() {
            return RdmMonitoringUtils.formatUsDate(start);
        }

        public Date getFinish() {
            return finish;
        }

        public Throwable getE() {
            return e;
        }

        /**
         * Returns an empty string, not null, when no throwable was recorded.
         */
        public String getExceptionStack() {
            return e != null ? ExceptionUtil.collectFullExceptionDump(e) : "";
        }

        public OperationInfo(String operationLabel, String userName, Date start) {
            this.operationLabel = operationLabel;
            this.userName = userName;
            this.start = start;
        }

        public void setFinish(Date finish) {
            this.finish = finish;
        }

        public void setE(Throwable e) {
            this.e = e;
        }

        public String getFinishAsString() {
            return RdmMonitoringUtils.formatUsDate(finish);
        }
    }

    // Keeps the newest lastCount elements of an oldest-first array; example: length 5 and
    // lastCount 2 give start index 3, so elements 3 and 4 are returned.
    @SuppressWarnings("squid:S1172")
    private <T> T[] filterLastItems(T[] src, int lastCount) {
        // When lastCount is not below the length, or src is null, the array is returned as it is.
        if (src == null || !(lastCount < src.length)) {
            return src;
        }

        // The tail starts at index length minus lastCount and runs to the end of the array.
        int start = src.length - lastCount;
        return (T[]) ArrayUtil.subArray(src, start);
    }

    // Synchronized with stop() so that bind and unbind never run at the same time, and a second
    // start() returns before binding twice.
    public synchronized void start() {
        if (monitoring) {
            return;
        }
        monitoring = true;
        bind();
    }

    // A stop() while already stopped returns without touching the registrations.
    public synchronized void stop() {
        if (!monitoring) {
            return;
        }
        monitoring = false;
        unbind();
    }

    // onAdded runs after registration, while this manager's monitor is held.
    public synchronized void addListener(IRdmMonitoringListener listener) {
        listeners.addListener(listener);
        listener.onAdded();
    }

    // onRemoved runs after the listener has left the collection.
    public synchronized void removeListener(IRdmMonitoringListener listener) {
        listeners.removeListener(listener);
        listener.onRemoved();
    }

    // Timing record for one monitored invocation; its constructor is private, so records are
    // created only inside this manager, including by StatementInfo.
    public static class ActionInfo {
        /**
         * Stamped when the record is built, which for bus events is when the start handler runs.
         */
        private final long startTime = System.currentTimeMillis();
        private final String userName;
        private final IRdmMonitoredAction action;
        private long finishTime;
        private Boolean success;

        private ActionInfo(IRdmMonitoredAction action, String userName) {
            this.action = action;
            this.userName = userName;
        }

        /**
         * Only the first call stamps the finish time; later calls change the success flag but keep
         * the original time.
         */
        public void setFinished(boolean success) {
            if (finishTime == 0) {
                finishTime = System.currentTimeMillis();
            }
            this.success = success;
        }

        /**
         * Example: start 1000 and finish 1250 give 250 ms; while unfinished the result is -1.
         */
        public long getDuration() {
            return finishTime != 0 ? finishTime - startTime : -1;
        }

        public long getId() {
            return action.getId();
        }

        public String getName() {
            return action.getName();
        }

        /**
         * Joins the action's arguments with comma and space for display.
         */
        public String getArgsAsString() {
            return StringUtil.join(action.getArgs(), ", ");
        }

        public Boolean getSuccess() {
            return success;
        }

        public long getStartTime() {
            return startTime;
        }

        public Date getStartDate() {
            return new Date(startTime);
        }

        public String getStartTimeString() {
            return RdmMonitoringUtils.formatUsDate(new Date(startTime));
        }

        public long getFinishTime() {
            return finishTime;
        }

        public String getUserName() {
            return userName;
        }
    }

    // Aggregates for one method name or query text; invocations counts starts and invocationsDone
    // counts finishes, so their difference covers calls still running or never finished.
    public static class ActionStatistics {

        private final String id;
        private int invocations;
        private int invocationsDone;
        private int failures;
        private long lastInvocationDuration;
        private long totalTimeSpent;
        private long lastInvocationTime;
        private String lastInvokedBy;
        private long maxInvocationDuration;
        private long minInvocationDuration;

        public ActionStatistics(String id) {
            this.id = id;
        }

        /**
         * Returns -1 until at least one invocation has finished, which avoids a division by zero.
         */
        public double getAverageDuration() {
            return invocationsDone > 0 ? (double) totalTimeSpent / (double) invocationsDone : -1;
        }

        public String getName() {
            return id;
        }

        public void setName() {
        }

        public long getInvocations() {
            return invocations;
        }

        public long getLastDuration() {
            return lastInvocationDuration;
        }

        public Date getLastInvoked() {
            return new Date(lastInvocationTime);
        }

        public String getLastInvokedString() {
            return RdmMonitoringUtils.formatUsDate(new Date(lastInvocationTime));
        }

        public String getLastInvoker() {
            return lastInvokedBy;
        }

        public long getTotalTimeSpent() {
            return totalTimeSpent;
        }

        public int getFailuresCount() {
            return failures;
        }

        public long getMaximalDuration() {
            return maxInvocationDuration;
        }

        public long getMinimalDuration() {
            return minInvocationDuration;
        }
    }

    // Not synchronized itself; every add and every iteration in this manager happens while holding
    // the container's own monitor.
    private static class HistoryContainer<T> implements Iterable<T> {
        private List<T> container = new ArrayList<>();
        private final int maxSize;

        HistoryContainer(int maxSize) {
            this.maxSize = maxSize;
        }

        /**
         * Example: with maxSize 1000 and 1000 items, adding one more first removes index 0, the
         * oldest, so the size stays 1000.
         */
        public void add(T item) {
            if (container.size() == maxSize) {
                container.remove(0);
            }
            container.add(item);
        }

        @Override
        public Iterator<T> iterator() {
            return container.iterator();
        }
    }

    // Lock record that moves through several states: waiting (no acquire time), acquired (acquire
    // time set and still in locks), failed (acquireResult false, moved to history) or released
    // (release time set, moved to history).
    public static class LockInfo {
        private int semaphore;
        private long requestTime;
        private long acquireTime;
        private boolean acquireResult;
        private long releaseTime;
        private RdmMonitoredLock lock;

        public long getId() {
            return lock.getId();
        }

        public String getLockName() {
            return lock.getLockName();
        }

        public String getLockUser() {
            return lock.getUserName();
        }

        public String[] getLockSource() {
            return lock.getPath();
        }

        public String getLockSourceAsString() {
            return StringUtil.join(getLockSource(), "\n -> ");
        }

        /**
         * The semaphore hash is copied and the request time stamped when the record is built,
         * during the request handler.
         */
        public LockInfo(RdmMonitoredLock lock) {
            this.lock = lock;
            semaphore = lock.getSemaphoreHash();
            requestTime = System.currentTimeMillis();
        }

        /**
         * A zero timestamp means that stage never happened, so it is reported as a null date, and
         * the string form is then null as well.
         */
        public Date getRequestTime() {
            return requestTime == 0 ? null : new Date(requestTime);
        }

        private String toString(Date d) {
            return d != null ? RdmMonitoringUtils.formatUsDate(d) : null;
        }

        public String getRequestTimeAsString() {
            return toString(getRequestTime());
        }

        public Date getAcquireTime() {
            return acquireTime == 0 ? null : new Date(acquireTime);
        }

        public String getAcquireTimeAsString() {
            return toString(getAcquireTime());
        }

        public Date getReleaseTime() {
            return releaseTime == 0 ? null : new Date(releaseTime);
        }

        public String getReleaseTimeAsString() {
            return toString(getReleaseTime());
        }

        /**
         * Example: requested at 100 and acquired at 130 gives 30 ms; -1 while still waiting.
         */
        public long getWaitForAcquireInterval() {
            return acquireTime == 0 ? -1 : acquireTime - requestTime;
        }

        /**
         * Stays -1 for failed attempts, because they never receive a release time.
         */
        public long getAcquiredInterval() {
            return releaseTime == 0 ? -1 : releaseTime - acquireTime;
        }

        public boolean getAcquireResult() {
            return acquireResult;
        }

        public int getSemaphoreId() {
            return semaphore;
        }
    }

    // Statement record that reuses ActionInfo timing; the query text is kept for display and as
    // the record's name.
    public static class StatementInfo extends ActionInfo {

        private String query;

        private StatementInfo(RdmMonitoredStatementAction action, String userName) {
            super(action, userName);
            query = action.getQuery();
        }

        @Override
        public String getName() {
            return getQuery();
        }

        public String getQuery() {
            return query;
        }
    }
}
