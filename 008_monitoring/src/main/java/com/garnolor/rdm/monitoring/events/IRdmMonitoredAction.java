/*
 * Read-only view of a monitored action: numeric id, display name and argument strings.
 */
package com.garnolor.rdm.monitoring.events;

import java.util.List;

public interface IRdmMonitoredAction {

	long getId();

	String getName();

	List<String> getArgs();
}
