/*
 * Wraps a JDBC DataSource so that each connection it hands out is an RdmMonitoredConnection. Each
 * wrapper holds the event bus, this data source, its creation time and the stack trace of the
 * thread that asked for it. Open wrappers are kept in a set guarded by this object's monitor: they
 * are added when handed out, removed through closeConnection and listed by toString. The remaining
 * DataSource methods pass straight to the delegate, except getParentLogger, which always throws.
 */
package com.garnolor.rdm.monitoring.events;

import com.garnolor.auditing.bus.IEventBus;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class RdmMonitoredDataSource implements DataSource {

    private final DataSource delegate;

    private final IEventBus eventBus;

    /**
     * Every read and write happens inside synchronized(this). Membership depends on
     * RdmMonitoredConnection's equals and hashCode.
     */
    private final Collection<RdmMonitoredConnection> openConnections = new HashSet<>();

    public RdmMonitoredDataSource(DataSource ds, IEventBus eventBus) {

        this.delegate = ds;
        this.eventBus = eventBus;

    }

    @Override
    public Connection getConnection() throws SQLException {

        return getConnection(delegate.getConnection());

    }

    /**
     * Records the current stack with one frame per line, each ending in CRLF. The trace begins
     * with the frames of Thread.getStackTrace and of this class, followed by the caller's frames.
     */
    private RdmMonitoredConnection getConnection(Connection connection) {

        StringBuilder sb = new StringBuilder();
        for (StackTraceElement st : Thread.currentThread().getStackTrace()) {
            sb.append(st.toString()).append("\r\n");
        }

        RdmMonitoredConnection monitoredConnection = new RdmMonitoredConnection(connection, this.eventBus, this, new Date(), sb.toString());

        // Only the set update is locked, so building the trace and the wrapper does not block
        // other threads.
        synchronized (this) {
            this.openConnections.add(monitoredConnection);
        }

        return monitoredConnection;
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {

        Connection connection = this.delegate.getConnection(username, password);
        return getConnection(connection);

    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return this.delegate.getLogWriter();
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return this.delegate.getLoginTimeout();
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return this.delegate.isWrapperFor(iface);
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        this.delegate.setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        this.delegate.setLoginTimeout(seconds);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return this.delegate.unwrap(iface);
    }

    /**
     * Removes the wrapper from the tracked set. An unknown or already removed connection is a
     * no-op, because HashSet.remove then returns false.
     */
    public void closeConnection(RdmMonitoredConnection conn) {
        synchronized (this) {
            this.openConnections.remove(conn);
        }
    }

 
    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException(getClass().getName() + ".getParentLogger() not implemented");
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("id:'").append(super.toString()).append("'\n");
        sb.append("delegate id:'").append(delegate.toString()).append("'\r\n");

        // Copies the set under the lock and formats the copy outside it. This keeps concurrent
        // opens and closes from breaking the iteration, and the lock is not held while each
        // wrapper's toString runs.
        Collection<RdmMonitoredConnection> snapshot;
        synchronized (this) {
            snapshot = new HashSet<>(openConnections);
        }
        for (RdmMonitoredConnection oc : snapshot) {
            sb.append(oc.toString()).append("\r\n");
        }

        return sb.toString();
    }
}
