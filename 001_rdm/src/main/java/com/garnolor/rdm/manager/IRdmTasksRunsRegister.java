package com.garnolor.rdm.manager;

import java.util.Date;

/**
 * Records each execution of a task, identified by name and type, and returns its last run.
 */
public interface IRdmTasksRunsRegister {

	void registerExecuted(String taskName, String taskType, Date execDate);

	Date getLastRun(String taskName, String taskType);

}
