/*
 * Callback contract for monitoring events: registration hooks, start and done pairs for service
 * methods and SQL statements matched by a long id, and three lock lifecycle steps (requested,
 * gained or failed, released).
 */
package com.garnolor.rdm.monitoring.manager;

import com.garnolor.rdm.monitoring.events.RdmMonitoredLock;

import java.util.List;

/**
 * Interface with all events, that can happen.
 */
public interface IRdmMonitoringListener {
	void onAdded();
	void onRemoved();
	
	void serviceMethodInvoked(long id,String user, String path,List<String> args);
	void serviceMethodDone(long id, boolean success,String path,long duration);
	void lockRequested(RdmMonitoredLock lock);
	void lockGained(RdmMonitoredLock lock, boolean gained);
	void lockReleased(RdmMonitoredLock lock);
	void serviceStatementInvoked(long id, String sql);
	void serviceStatementDone(long id,String sql);
}
