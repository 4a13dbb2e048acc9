/*
 * Prints one line to standard output for each monitoring event it receives, and keeps no state
 * between calls. Service method and statement events share a prefix of the current timestamp,
 * event id, START or DONE, and the path or SQL text, so the start and done lines for one id can be
 * matched. Lock events print only the lock id and its outcome, except a request, which also shows
 * the lock name, the user and the call path. The added and removed hooks do nothing.
 */
package com.garnolor.rdm.monitoring.impl;

import com.garnolor.dqc.commons.util.DateUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.rdm.monitoring.events.RdmMonitoredLock;
import com.garnolor.rdm.monitoring.manager.IRdmMonitoringListener;

import java.util.Date;
import java.util.List;

/**
 * Default console reporter for Rdm Monitoring. Simply dumps RDM monitoring info to console.
 */
public class RdmConsoleMonitoringReporter implements IRdmMonitoringListener {
	public static final String ACTION_START="START";
	public static final String ACTION_DONE="DONE";
	public static final String STATE_SUCCESS="SUCCESS";
	public static final String STATE_FAILURE="FAILURE";

	@Override
	public void onAdded() {
	}

	@Override
	public void onRemoved() {
	}


	@Override
	public void serviceMethodDone(long id, boolean success,String path,long duration) {
		StringBuilder sb = new StringBuilder();
		writePrefix(ACTION_DONE,id,path, sb);
		// Adds the outcome and the duration to the shared prefix, giving for example "<timestamp>
		// 42 DONE path SUCCESS 15ms".
		sb.append(" ").append(success ? STATE_SUCCESS : STATE_FAILURE).append(" ").append(duration).append("ms");;
		System.out.println(sb.toString());
	}

	@Override
	public void serviceMethodInvoked(long id, String user,String path,List<String> args) {
		StringBuilder sb = new StringBuilder();
		writePrefix(ACTION_START,id,path, sb);
		sb.append(" user=").append(user);
		// A method with no arguments prints "args=[]".
		sb.append(" args=[").append(StringUtil.join(args , ",")).append("]");
		System.out.println(sb.toString());
	}
	
	/**
	 * Appends the timestamp, id, action and operation separated by single spaces and adds no
	 * trailing space, so callers start their own fields with a space.
	 */
	private static void writePrefix(String action,long actionId, String operation,StringBuilder sb){
        sb.append(DateUtil.formatUsDate(new Date()));
        sb.append(" ").append(actionId);
        sb.append(" ").append(action);
        sb.append(" ").append(operation);
        
	}

	@Override
	public void lockReleased(RdmMonitoredLock lock) {
		System.out.println("lock action: "+lock.getId()+", lock released");
	}

	@Override
	public void lockGained(RdmMonitoredLock lock, boolean gained) {
		System.out.println("lock action: "+lock.getId()+", lock "+(gained ? "GAINED" : "FAILED"));
	}

	@Override
	public void lockRequested(RdmMonitoredLock lock) {
		// Path elements are joined with "\n->", so a request with a path of several elements spans
		// several console lines.
		System.out.println("lock action: "+lock.getId()+", lock request:"+lock.getLockName()+", user: "+lock.getUserName()+", path:"+StringUtil.join(lock.getPath(),"\n->"));
	}

	@Override
	public void serviceStatementInvoked(long id, String sql) {
		StringBuilder sb = new StringBuilder();
		// The SQL text takes the place of the path in the prefix, so statement lines carry the
		// full statement and nothing else.
		writePrefix(ACTION_START,id,sql, sb);
		System.out.println(sb.toString());
	}

	@Override
	public void serviceStatementDone(long id, String sql) {
		StringBuilder sb = new StringBuilder();
		writePrefix(ACTION_DONE,id,sql, sb);
		System.out.println(sb.toString());
	}
}
