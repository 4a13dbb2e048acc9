/*
 * Monitored action that describes one lock: its name, the hash of its semaphore and the user. Its
 * action path comes from RdmMonitoringUtils.collectPath at construction, so the name is built from
 * that path.
 */
package com.garnolor.rdm.monitoring.events;

import com.garnolor.rdm.monitoring.common.AbstractMonitoredAction;
import com.garnolor.rdm.monitoring.utils.RdmMonitoringUtils;

public class RdmMonitoredLock extends AbstractMonitoredAction {

	private static final int SKIP_LEVELS = 4;

	private final String lockName;
	private final int semaphoreHash;

	public RdmMonitoredLock(String lockName, int semaphoreHash, String userName) {
		super(RdmMonitoringUtils.collectPath(SKIP_LEVELS), null, userName);
		this.lockName = lockName;
		this.semaphoreHash = semaphoreHash;
	}

	public String getLockName() {
		return lockName;
	}
	
	public int getSemaphoreHash() {
		return semaphoreHash;
	}
}
