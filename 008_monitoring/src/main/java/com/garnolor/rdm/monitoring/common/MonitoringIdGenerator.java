/*
 * Hands out ids starting at 1 and rising by one per call, under a class-wide lock.
 */
package com.garnolor.rdm.monitoring.common;

public class MonitoringIdGenerator {

	private static long opid = 0L;

	public static synchronized long nextId() {
		return opid += 1L;
	}
}
