/*
 * Shared state handed to every task during one execute run. It forwards messages to the reporter,
 * sets a fatal flag on any error that is never reset, and reads or sets cancellation on a progress
 * monitor sized to the task count. After each task the alterer checks the fatal flag and the
 * cancel state to decide on rollback, and tasks reach the table creator through the context.
 */
package com.garnolor.rdm.model.alterer;

import com.garnolor.dqc.commons.progress.IProgressMonitor;
import com.garnolor.dqc.commons.progress.ProgressMonitor;

import java.util.HashMap;
import java.util.Map;

public class AlteringContext<T> {

	private final ProgressMonitor masterMonitor;

	private final Map<String, IProgressMonitor> subMonitors = new HashMap<>();

	private final IAlterationMessagesReporter reporter;
	private boolean hasFatals = false;
	private final ITableCreator<T> tableCreator;

	public AlteringContext(int alterStepsCount, IAlterationMessagesReporter reporter, ITableCreator<T> tableCreator) {
		this.tableCreator = tableCreator;
		this.masterMonitor = new ProgressMonitor(alterStepsCount);
		this.reporter = reporter;
	}

	public void error(String entityName, String detailName, String problem, Throwable t) {
		hasFatals = true;
		reporter.error(entityName, detailName, problem, t);
	}

	public void info(String entityName, String columnName, String problem) {
		reporter.info(entityName, columnName, problem);
	}

	public boolean isCanceled() {
		return masterMonitor.isCanceled();
	}

	public void cancel() {
		masterMonitor.cancel();
	}

	public boolean hasFatals() {
		return hasFatals;
	}

	public ITableCreator<T> getTableCreator() {
		return tableCreator;
	}
	
}
