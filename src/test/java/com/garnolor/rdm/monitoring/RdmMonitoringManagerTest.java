/*
 * Checks that RdmMonitoringManager, while started, records lock, statement and service-method
 * activity published on a shared EventBus. Each test starts the manager, then either fires events
 * on the bus directly or drives a monitored wrapper (a data source or an interface proxy) that
 * publishes to the same bus. It then reads the manager's arrays of waiting, acquired, active and
 * history entries. The bus and manager are instance fields, so every test gets fresh ones.
 */
package com.garnolor.rdm.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.auditing.bus.EventBus;
import com.garnolor.auditing.bus.IEventBus;
import com.garnolor.auditing.bus.IEventSessionDescription;
import com.garnolor.rdm.monitoring.events.RdmLockAcquiredEvent;
import com.garnolor.rdm.monitoring.events.RdmLockReleasedEvent;
import com.garnolor.rdm.monitoring.events.RdmLockRequestedEvent;
import com.garnolor.rdm.monitoring.events.RdmMonitoredDataSource;
import com.garnolor.rdm.monitoring.events.RdmMonitoredLock;
import com.garnolor.rdm.monitoring.manager.RdmMonitoringManager;
import com.garnolor.rdm.monitoring.proxy.MonitoredInterfaceProxy;
import com.garnolor.rdm.monitoring.proxy.MonitoringThreadUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;
import org.postgresql.ds.PGSimpleDataSource;

class RdmMonitoringManagerTest {

    /**
     * The same bus goes to the manager, the monitored data source and the proxy, so everything
     * they publish reaches the manager.
     */
    private final IEventBus bus = new EventBus();
    private final RdmMonitoringManager manager = new RdmMonitoringManager(bus);
    /**
     * The description is taken from the current thread and attached to every event these tests
     * fire.
     */
    private final IEventSessionDescription user = MonitoringThreadUtils.getThreadUserName();

    @Test
    void recordsLocksFromTheBusWhileStarted() {
        manager.start();
        // The number 42 is what the later release event refers to, since that event carries only
        // the number.
        RdmMonitoredLock lock = new RdmMonitoredLock("config", 42, "alice");
        // A request puts the lock among the waiting ones. A successful acquire moves it to the
        // acquired ones, and a release moves it to the history with a release time.
        bus.fireEvent(new RdmLockRequestedEvent(lock, user));
        assertEquals(1, manager.getWaitingLocks().length);

        bus.fireEvent(new RdmLockAcquiredEvent(true, lock, user));
        assertEquals(0, manager.getWaitingLocks().length);
        assertEquals("config", manager.getAcquiredLocks()[0].getLockName());

        bus.fireEvent(new RdmLockReleasedEvent(42, user));
        assertEquals(0, manager.getAcquiredLocks().length);
        RdmMonitoringManager.LockInfo done = manager.getHistoryLocks()[0];
        assertTrue(done.getAcquireResult());
        assertNotNull(done.getReleaseTime());

        // A failed attempt goes to the history at once, and after stop nothing is recorded.
        RdmMonitoredLock other = new RdmMonitoredLock("data", 7, "bob");
        bus.fireEvent(new RdmLockRequestedEvent(other, user));
        // A failed acquire skips the acquired list and goes straight into the history as its
        // second entry.
        bus.fireEvent(new RdmLockAcquiredEvent(false, other, user));
        assertEquals(2, manager.getHistoryLocks().length);
        assertFalse(manager.getHistoryLocks()[1].getAcquireResult());

        manager.stop();
        // After stop, events fired on the bus leave the manager's waiting list empty.
        bus.fireEvent(new RdmLockRequestedEvent(new RdmMonitoredLock("late", 8, "carol"), user));
        assertEquals(0, manager.getWaitingLocks().length);
    }

    @Test
    void recordsStatementsOfAMonitoredDataSource() throws SQLException {
        PGSimpleDataSource pg = new PGSimpleDataSource();
        pg.setUrl("jdbc:postgresql://localhost:5432/postgres");
        pg.setUser("postgres");
        // The wrapper publishes statement events to the bus for connections it hands out from pg.
        RdmMonitoredDataSource ds = new RdmMonitoredDataSource(pg, bus);
        manager.start();

        try (Connection c = ds.getConnection()) {
            // While the connection is open, the data source's text names the test class; after
            // close it no longer does.
            assertTrue(ds.toString().contains("RdmMonitoringManagerTest"));
            try (PreparedStatement ps = c.prepareStatement("select 1 + ?")) {
                ps.setInt(1, 1);
                ps.executeQuery().close();
            }
            try (PreparedStatement ps = c.prepareStatement("select no_such_column")) {
                // The query on a missing column throws, and the exception is swallowed so the test
                // can go on to read the history.
                ps.executeQuery();
            } catch (SQLException expected) {
                // the failure is recorded below
            }
        }
        assertFalse(ds.toString().contains("RdmMonitoringManagerTest"));

        // Both statements end in the history in execution order, the failed one marked
        // unsuccessful, and none is left active.
        RdmMonitoringManager.StatementInfo[] history = manager.getHistoryStatements();
        assertEquals(2, history.length);
        assertEquals("select 1 + ?", history[0].getQuery());
        assertTrue(history[0].getSuccess());
        assertFalse(history[1].getSuccess());
        assertEquals(0, manager.getActiveStatements().length);
    }

    @Test
    void minimalDurationKeepsAZeroMillisecondCall() {
        manager.start();
        // The proxy names the Runnable interface "Service". Each getProxy call wraps an
        // implementation together with a supplier of the user.
        MonitoredInterfaceProxy<Runnable> service = new MonitoredInterfaceProxy<>(bus, Runnable.class, "Service");
        Runnable fast = service.getProxy(() -> { }, () -> user);
        Runnable slow = service.getProxy(() -> {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, () -> user);

        // The clock counts whole milliseconds, so repeat the fast call until one takes 0 ms.
        RdmMonitoringManager.ActionInfo[] history;
        // Calls repeat until the newest history entry lasts 0 ms. The 50-entry cap stops the loop,
        // and then the assertion fails if no call took 0 ms.
        do {
            fast.run();
            history = manager.getHistoryServiceMethods();
        } while (history[history.length - 1].getDuration() != 0 && history.length < 50);
        assertEquals(0, history[history.length - 1].getDuration());
        slow.run();

        // Both wrapped runnables count as the same method "[Service][run]", so one statistic
        // covers them. A minimum of 0 shows that a zero duration is kept rather than overwritten
        // by the later 20 ms call.
        RdmMonitoringManager.ActionStatistics stats = manager.getMethodStatistics()[0];
        assertEquals("[Service][run]", stats.getName());
        assertEquals(0, stats.getMinimalDuration());
        assertTrue(stats.getMaximalDuration() >= 20);
    }
}
