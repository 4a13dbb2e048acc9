/*
 * Statements are wrapped in JDK dynamic proxies that implement only the requested JDBC interface,
 * so callers see a Statement, PreparedStatement or CallableStatement and never the driver's own
 * class. Every other Connection method forwards straight to the wrapped connection and fires no
 * event. The user attached to the events is read from the calling thread when a statement
 * executes, not when the connection or statement was created. The open date and the opening text
 * are kept only for toString.
 */
package com.garnolor.rdm.monitoring.events;

import com.garnolor.auditing.bus.IEventBus;
import com.garnolor.auditing.bus.IEventSessionDescription;
import com.garnolor.rdm.monitoring.proxy.MonitoringThreadUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A connection handed out by RdmMonitoredDataSource. It delegates every call to the real
 * connection; each execution of a statement it creates is reported on the event bus
 * (RdmMonitoredStatementStartEvent, then RdmMonitoredStatementDoneEvent with the outcome), and
 * closing it removes it from the data source's open connections.
 */
public class RdmMonitoredConnection implements Connection {

    /**
     * The real connection; every call ends here, including the calls of the wrapped statements.
     */
    private final Connection delegate;
    private final IEventBus eventBus;
    /**
     * Told on close, so it drops this wrapper from its open connections.
     */
    private final RdmMonitoredDataSource dataSource;
    private final Date opened;
    /**
     * Text printed by toString on the line after the open date.
     */
    private final String openedAt;

    /**
     * Only stores its arguments; no event is fired for opening a connection.
     */
    public RdmMonitoredConnection(Connection delegate, IEventBus eventBus, RdmMonitoredDataSource dataSource, Date opened, String openedAt) {
        this.delegate = delegate;
        this.eventBus = eventBus;
        this.dataSource = dataSource;
        this.opened = opened;
        this.openedAt = openedAt;
    }

    /**
     * Wraps a statement so that its execute* calls fire the statement events. The query is the
     * prepared text, or the text passed to execute for a plain statement.
     */
    private <S extends Statement> S monitor(S statement, Class<S> type, String query) {
        // The proxy implements only type, so type.cast always succeeds and every method of that
        // interface runs through the handler below.
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{type}, (p, method, args) -> {
            // Matches execute, executeQuery, executeUpdate, executeBatch and every other method
            // whose name starts with execute; addBatch, setters and close pass through without
            // events.
            boolean execution = method.getName().startsWith("execute");
            RdmMonitoredStatementAction action = null;
            IEventSessionDescription source = null;
            if (execution) {
                // A plain statement passes its SQL as the first argument, so executeQuery("select
                // 1") reports "select 1"; a prepared statement's no-argument execute reports the
                // text it was prepared with, and executeBatch on a plain statement reports null.
                String text = args != null && args.length > 0 && args[0] instanceof String ? (String) args[0] : query;
                // Read from the current thread, so the events name the user who runs the
                // statement.
                source = MonitoringThreadUtils.getThreadUserName();
                action = new RdmMonitoredStatementAction(source.getUsername(), text);
                // Fired before the call, so the start is recorded even if the call blocks or
                // throws.
                eventBus.fireEvent(new RdmMonitoredStatementStartEvent(action, source));
            }
            boolean success = false;
            try {
                // args is null for methods without parameters, which Method.invoke accepts as no
                // arguments.
                Object result = method.invoke(statement, args);
                // Set only after invoke returns, so any exception leaves success false in the done
                // event.
                success = true;
                return result;
            } catch (InvocationTargetException e) {
                // Rethrows the statement's own exception, such as an SQLException, instead of the
                // reflection wrapper.
                throw e.getCause();
            } finally {
                // Runs on success and failure alike, so each start event is paired with exactly
                // one done event for the same action.
                if (execution) {
                    eventBus.fireEvent(new RdmMonitoredStatementDoneEvent(action, success, source));
                }
            }
        }));
    }

    @Override
    public void abort(Executor arg0) throws SQLException {
        delegate.abort(arg0);
    }

    @Override
    public void clearWarnings() throws SQLException {
        delegate.clearWarnings();
    }

    @Override
    public void close() throws SQLException {
        // The data source forgets this connection before the real close, so it is removed even
        // when delegate.close throws.
        dataSource.closeConnection(this);
        delegate.close();
    }

    @Override
    public void commit() throws SQLException {
        delegate.commit();
    }

    @Override
    public Array createArrayOf(String arg0, Object[] arg1) throws SQLException {
        return delegate.createArrayOf(arg0, arg1);
    }

    @Override
    public Blob createBlob() throws SQLException {
        return delegate.createBlob();
    }

    @Override
    public Clob createClob() throws SQLException {
        return delegate.createClob();
    }

    @Override
    public NClob createNClob() throws SQLException {
        return delegate.createNClob();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        return delegate.createSQLXML();
    }

    @Override
    public Statement createStatement() throws SQLException {
        // No text is known yet for a plain statement; each execute call supplies its own.
        return monitor(delegate.createStatement(), Statement.class, null);
    }

    @Override
    public Statement createStatement(int arg0, int arg1) throws SQLException {
        // Same wrapping as the no-argument form; result set type and concurrency go to the real
        // connection unchanged.
        return monitor(delegate.createStatement(arg0, arg1), Statement.class, null);
    }

    @Override
    public Statement createStatement(int arg0, int arg1, int arg2) throws SQLException {
        return monitor(delegate.createStatement(arg0, arg1, arg2), Statement.class, null);
    }

    @Override
    public Struct createStruct(String arg0, Object[] arg1) throws SQLException {
        return delegate.createStruct(arg0, arg1);
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        return delegate.getAutoCommit();
    }

    @Override
    public String getCatalog() throws SQLException {
        return delegate.getCatalog();
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        return delegate.getClientInfo();
    }

    @Override
    public String getClientInfo(String arg0) throws SQLException {
        return delegate.getClientInfo(arg0);
    }

    @Override
    public int getHoldability() throws SQLException {
        return delegate.getHoldability();
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        // Returned without wrapping, so queries run through the metadata object fire no events.
        return delegate.getMetaData();
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        return delegate.getNetworkTimeout();
    }

    @Override
    public String getSchema() throws SQLException {
        return delegate.getSchema();
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        return delegate.getTransactionIsolation();
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return delegate.getTypeMap();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return delegate.getWarnings();
    }

    @Override
    public boolean isClosed() throws SQLException {
        // Reports the real connection's state; close on this wrapper also closes the real
        // connection.
        return delegate.isClosed();
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return delegate.isReadOnly();
    }

    @Override
    public boolean isValid(int arg0) throws SQLException {
        return delegate.isValid(arg0);
    }

    @Override
    public boolean isWrapperFor(Class<?> arg0) throws SQLException {
        return delegate.isWrapperFor(arg0);
    }

    @Override
    public String nativeSQL(String arg0) throws SQLException {
        return delegate.nativeSQL(arg0);
    }

    @Override
    public CallableStatement prepareCall(String arg0) throws SQLException {
        // Wrapped as CallableStatement so callers keep its extra methods; the call text becomes
        // the reported query.
        return monitor(delegate.prepareCall(arg0), CallableStatement.class, arg0);
    }

    @Override
    public CallableStatement prepareCall(String arg0, int arg1, int arg2) throws SQLException {
        return monitor(delegate.prepareCall(arg0, arg1, arg2), CallableStatement.class, arg0);
    }

    @Override
    public CallableStatement prepareCall(String arg0, int arg1, int arg2, int arg3) throws SQLException {
        return monitor(delegate.prepareCall(arg0, arg1, arg2, arg3), CallableStatement.class, arg0);
    }

    @Override
    public PreparedStatement prepareStatement(String arg0) throws SQLException {
        // The proxy keeps the prepared SQL and reports it for each execution that passes no SQL of
        // its own.
        return monitor(delegate.prepareStatement(arg0), PreparedStatement.class, arg0);
    }

    @Override
    public PreparedStatement prepareStatement(String arg0, String[] arg1) throws SQLException {
        // The key column names only change what the real statement returns; the reported text is
        // still arg0.
        return monitor(delegate.prepareStatement(arg0, arg1), PreparedStatement.class, arg0);
    }

    @Override
    public PreparedStatement prepareStatement(String arg0, int arg1) throws SQLException {
        return monitor(delegate.prepareStatement(arg0, arg1), PreparedStatement.class, arg0);
    }

    @Override
    public PreparedStatement prepareStatement(String arg0, int[] arg1) throws SQLException {
        return monitor(delegate.prepareStatement(arg0, arg1), PreparedStatement.class, arg0);
    }

    @Override
    public PreparedStatement prepareStatement(String arg0, int arg1, int arg2) throws SQLException {
        return monitor(delegate.prepareStatement(arg0, arg1, arg2), PreparedStatement.class, arg0);
    }

    @Override
    public PreparedStatement prepareStatement(String arg0, int arg1, int arg2, int arg3) throws SQLException {
        return monitor(delegate.prepareStatement(arg0, arg1, arg2, arg3), PreparedStatement.class, arg0);
    }

    @Override
    public void releaseSavepoint(Savepoint arg0) throws SQLException {
        delegate.releaseSavepoint(arg0);
    }

    @Override
    public void rollback() throws SQLException {
        // A transaction rollback fires no event; only statement executions are reported.
        delegate.rollback();
    }

    @Override
    public void rollback(Savepoint arg0) throws SQLException {
        delegate.rollback(arg0);
    }

    @Override
    public void setAutoCommit(boolean arg0) throws SQLException {
        delegate.setAutoCommit(arg0);
    }

    @Override
    public void setCatalog(String arg0) throws SQLException {
        delegate.setCatalog(arg0);
    }

    @Override
    public void setClientInfo(Properties arg0) throws SQLClientInfoException {
        delegate.setClientInfo(arg0);
    }

    @Override
    public void setClientInfo(String arg0, String arg1) throws SQLClientInfoException {
        delegate.setClientInfo(arg0, arg1);
    }

    @Override
    public void setHoldability(int arg0) throws SQLException {
        delegate.setHoldability(arg0);
    }

    @Override
    public void setNetworkTimeout(Executor arg0, int arg1) throws SQLException {
        delegate.setNetworkTimeout(arg0, arg1);
    }

    @Override
    public void setReadOnly(boolean arg0) throws SQLException {
        delegate.setReadOnly(arg0);
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        return delegate.setSavepoint();
    }

    @Override
    public Savepoint setSavepoint(String arg0) throws SQLException {
        return delegate.setSavepoint(arg0);
    }

    @Override
    public void setSchema(String arg0) throws SQLException {
        delegate.setSchema(arg0);
    }

    @Override
    public void setTransactionIsolation(int arg0) throws SQLException {
        delegate.setTransactionIsolation(arg0);
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> arg0) throws SQLException {
        delegate.setTypeMap(arg0);
    }

    @Override
    public <T> T unwrap(Class<T> arg0) throws SQLException {
        // Answered by the real connection, so unwrapping hands out an object whose statements are
        // not monitored.
        return delegate.unwrap(arg0);
    }

    @Override
    public String toString() {
        // For example "opened <date> at", a CRLF, then the openedAt text.
        return "opened " + opened + " at\r\n" + openedAt;
    }
}
