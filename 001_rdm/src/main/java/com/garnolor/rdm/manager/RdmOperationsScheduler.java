package com.garnolor.rdm.manager;

import com.garnolor.auditing.bus.IEventBus;
import com.garnolor.auditing.bus.IEventSessionDescription;
import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;
import com.garnolor.mdm.be.shared.sql.IRdmProgressMonitor;
import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.monitoring.events.RdmMonitoredScheduledOperation;
import com.garnolor.rdm.monitoring.events.RdmScheduledOperationEndEvent;
import com.garnolor.rdm.monitoring.events.RdmScheduledOperationStartedEvent;
import com.garnolor.rdm.monitoring.proxy.MonitoringThreadUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Scheduler for jobs (= operations), run either in the current thread or in separate threads.
 */
public class RdmOperationsScheduler {

	/**
	 * Finished operations kept per scheduler; running or not yet started operations are never
	 * purged. Only takes effect once the list reaches this size.
	 */
	public static int MAX_FINISHED_OPERATIONS_COUNT = 1000;

	private final long moveToBackgroundIntervalMs;
	private final boolean useThreads;
	private final IEventBus eventBus;
	private SemanticLogger logger = SemanticLoggerFactory.getLogger(RdmOperationsScheduler.class);
	
	public RdmOperationsScheduler(long moveToBackgroundIntervalMs, boolean useThreads, IEventBus eventBus) {
		this.moveToBackgroundIntervalMs = moveToBackgroundIntervalMs;
		this.useThreads = useThreads;
		this.eventBus = eventBus;
	}

	/**
	 * Operations (= list of scheduled jobs). Note that the jobs are stored in an order in which they were scheduled, not in an order in which they finished!
	 */
	private final List<RdmOperationHandler<?>> operations = new ArrayList<>();

	/**
	 * Register operation.
	 * 
	 * @param r         executor
	 * @param session   session in which the operation is scheduled
	 * @param label     operation label
	 * @param result    handler for result of this operation
	 */
	public <R extends RdmOperationResult> RdmOperationHandler<R> registerOperation(IRdmOperation<R> r, RdmSession session, String label, R result) {
		RdmOperationHandler<R> o = new RdmOperationHandler<>(r, session, label, result, moveToBackgroundIntervalMs, useThreads, createFinishHandlerHook(), eventBus);
		addOperation(o);
		return o;
	}

	/**
	 * Blocks the caller while the session profile refuses another running operation for this user.
	 * canRunOperations returns non-null to refuse. The new handler is not yet started, so it does
	 * not count itself.
	 */
	private <R extends RdmOperationResult> void addOperation(RdmOperationHandler<R> o) {
		synchronized (operations) {
			purgeFinishedOperations();
			// Newest first, so the purge below keeps the most recently registered finished
			// operations.
			operations.add(0, o);
			while (o.session.getProfile().canRunOperations(getRunningOperationsCount(o.session)) != null) {
				// maximum running operations reached; wait for some other operation to be finished
				try {
					// Releases the lock until a finish hook calls notifyAll; the loop then
					// rechecks the limit, since every waiter is woken.
					operations.wait();
				} catch (InterruptedException e) {
					throw new WrappingRuntimeException(e);
				}
			}
		}
	}

	/**
	 * Keeps the first MAX_FINISHED_OPERATIONS_COUNT finished entries and drops older finished
	 * ones. For example, with 1003 finished and 2 running, the 3 oldest finished are removed and
	 * 1002 remain. Callers hold the operations lock.
	 */
	private void purgeFinishedOperations() {
		if (operations.size() >= MAX_FINISHED_OPERATIONS_COUNT) {
			int countFinished = 0;
			List<RdmOperationHandler<?>> operationsToRemove = new ArrayList<>();
			for (RdmOperationHandler<?> operation : operations) {
				if (operation.finished()) {
					countFinished++;
					if (countFinished > MAX_FINISHED_OPERATIONS_COUNT) {
						operationsToRemove.add(operation);
					}
				}
			}
			operations.removeAll(operationsToRemove);
		}
	}

	/**
	 * Counts started, unfinished operations with the same username; operations without a username
	 * are never counted. Callers hold the operations lock.
	 */
	private int getRunningOperationsCount(RdmSession session) {
		int count = 0;
		for (RdmOperationHandler<?> operation : operations) {
			CaseCapableString operationUsername = operation.session.getUsername();
			if (operation.isRunning() && operationUsername != null
					&& operationUsername.equals(session.getUsername()))
				count++;
		}
		return count;
	}

	/**
	 * Gets collection of operation (= scheduled jobs) for session's username.
	 * Note that the result is ordered by finish date (in descending order) and then by start date (in descending order).
	 */
	public Collection<RdmOperationHandler<?>> getOperations(RdmSession session) {
		// The comparator is negated, so unfinished operations come first, then by finish and then
		// start, both newest first. toString breaks remaining ties, because a TreeSet drops
		// elements that compare as 0.
		Set<RdmOperationHandler<?>> usersOperations = new TreeSet<>(new Comparator<RdmOperationHandler<?>>() {
			@Override
			public int compare(RdmOperationHandler<?> o1, RdmOperationHandler<?> o2) {
				// order from most recent operations
				return -compareInternal(o1, o2);
			}
			private int compareInternal(RdmOperationHandler<?> o1, RdmOperationHandler<?> o2) {
				Date f1 = o1.finish;
				Date f2 = o2.finish;
				Date s1 = o1.start;
				Date s2 = o2.start;
				String i1 = o1.toString();
				String i2 = o2.toString();

				// running ones first (these with finish==null)
				if (f1 == null && f2 == null) {
					// nulls are the same here
					return compare1(s1, s2, i1, i2);
				}
				// Unfinished sorts after finished here, which becomes first after negation.
				if (f1 == null)
					return 1;
				if (f2 == null)
					return -1;
				// more recently finished first
				int i = f1.compareTo(f2);
				if (i == 0) {
					return compare1(s1, s2, i1, i2);
				}
				return i;
			}
			private int compare1(Date s1, Date s2, String i1, String i2) {
				if (s1 == null && s2 == null) {
					return i1.compareTo(i2);
				}
				if (s1 == null)
					return 1;
				if (s2 == null)
					return -1;
				// more recently started first
				int i = s1.compareTo(s2);
				if (i == 0) {
					return i1.compareTo(i2);
				}
				return i;
			}
		});
		synchronized (operations) {
			for (RdmOperationHandler<?> op : operations) {
				CaseCapableString operationUsername = op.getSession().getUsername();
				if (op.getSession() != null && operationUsername != null && operationUsername.equals(session.getUsername()))
					usersOperations.add(op);
			}
		}
		return usersOperations;
	}

	/**
	 * Task to be run by the scheduler.
	 */
	public interface IRdmOperation<R extends RdmOperationResult> {
		void run(RdmOperationHandler<R> h) throws RdmException;
	}

	/**
	 * Progress monitor to monitor progress of operation runner (= {@link IRdmOperation}).
	 */
	private static class ProgressMonitorInternal implements IRdmProgressMonitor {
		
		private final String label;
		
		/**
		 * maxUnits starts at 5, so progress is computable before start() is called.
		 */
		ProgressMonitorInternal(String label) {
			this.label = label;
		}
		
		// number of already done units of work, e.g., number of processed records
		private long units = 0;
		// flag that indicates that the task is done
		private boolean done = false;
		// maximum of units that can be reported in a given monitor
		private long maxUnits = 5;
		// subprogresses
		private final Collection<ProgressMonitorInternal> subMonitors = new ArrayList<>();
		
		@Override
		public void done() {
			done = true;
		}
		
		@Override
		public IRdmProgressMonitor createSubProgress(String label) {
			ProgressMonitorInternal subMonitor = new ProgressMonitorInternal(label);
			
			synchronized (subMonitors) {
				subMonitors.add(subMonitor);
			}
			
			return subMonitor;
		}

		@Override
		public void inc(long inc) {
			units += inc;
			// Raises the limit past the current count. With maxUnits 5 and units 4, inc(3) gives
			// units 7 and maxUnits 10.
			if (maxUnits < units) {
				// increase limit (even more than necessary) to avoid excesive progress recomputations (better slightly inaccurate progress bar than fuse blow)
				maxUnits = (units + inc);
			}
		}

		@Override
		public void start(long maxUnits) {
			// accept any positive limit reported by the task
			if (maxUnits > 0)
				this.maxUnits = maxUnits;
		}
		
		/**
		 * Computes number of processed units including all sub-monitors
		 */
		private long computeCombinedUnits() {
			// A finished monitor reports full progress (1.0) even if fewer units were counted than
			// the limit.
			if (done) {
				// task finished => return maximum, just to be sure that we don't break the code just by increasing maxUnits
				return computeCombinedMaxUnits();
			}
			long unitsCombined = units;		
			for (ProgressMonitorInternal p : getSubMonitors()) {
				unitsCombined += p.computeCombinedUnits();
			}
			return unitsCombined;
		}
		
		/**
		 * Computes maximum of units including all sub-monitors
		 */
		private long computeCombinedMaxUnits() {
			long maxUnitsCombined = maxUnits;
			
			for (ProgressMonitorInternal p : getSubMonitors()) {
				maxUnitsCombined += p.computeCombinedMaxUnits();
			}
			
			return maxUnitsCombined;
		}
		
		/**
		 * Returns progress between 0 to 1.
		 */
		public double getProgress() {
			// Weighted by units across the subtree. Own 2 of 5 plus a sub-monitor at 3 of 10 gives
			// 5/15 ≈ 0.33.
			return (double) computeCombinedUnits() / (double) computeCombinedMaxUnits();
		}

		@Override
		public void inc() {
			inc(1);
		}
		
		public boolean isDone() {
			return done;
		}

		public Collection<ProgressMonitorInternal> getSubMonitors() {
			synchronized (subMonitors) {
				// A read-only snapshot of the list, taken under the lock.
				return Collections.unmodifiableCollection(new ArrayList<>(subMonitors));
			}
		}
	}

	/**
	 * Operation handler (= scheduled job). Returned by {@link RdmOperationsScheduler#registerOperation(IRdmOperation, RdmSession, String, RdmOperationResult)}.
	 * 
	 * In order to run the job, {@link #runAndWait()}, {@link #runAndDontWait()} or {@link #runSynchronously()} must be called.
	 * 
	 * Typical use:
	 * RdmOperationHandler<OperationResult> h = scheduler.registerOperation(op, session, label, result);
	 * h.runSynchronously();
	 * OperationResult res = h.getResult();
	 */
	public static class RdmOperationHandler<R extends RdmOperationResult> {

		private Date start;
		private Date finish;
		private String label;
		private final IRdmOperation<R> runner;
		private R result;
		private final Semaphore startSem = new Semaphore(0);
		private final Semaphore runSem = new Semaphore(0);
		private final RdmSession session;
		private boolean failed = false;
		private final long moveToBackgroundIntervalMs;
		private Thread thread;
		private boolean interrupted = false;
		private final boolean useThreads;
		private final ProgressMonitorInternal monitoring;
		private RdmMonitoredScheduledOperation monitoredId;
		private final Runnable finishHook;
		private final IEventBus eventBus;

		public RdmOperationHandler(IRdmOperation<R> r, RdmSession session, String label, R result, long moveToBackgroundIntervalMs, boolean useThreads, Runnable finishHook, IEventBus eventBus) {
			this.runner = r;
			this.session = session;
			this.label = label;
			this.result = result;
			this.moveToBackgroundIntervalMs = moveToBackgroundIntervalMs;
			this.finishHook = finishHook;
			// Threads are used only with a positive interval; otherwise runAndWait runs in the
			// calling thread.
			this.useThreads = useThreads && moveToBackgroundIntervalMs > 0;
			this.monitoring = new ProgressMonitorInternal(label);
			this.monitoredId = new RdmMonitoredScheduledOperation(session.getUsernameAsString(), label);
			this.eventBus = eventBus;
		}

		/**
		 * Runs this scheduled job in current thread. If the job fails, an exception is contained in {@link #getResult()}.
		 * For threads, use {@link #runAndWait()} or {@link #runAndDontWait()}.
		 */
		public void runSynchronously() {
			// No start or end events are fired on this path, unlike run().
			start = new Date();
			try {
				runner.run(this);
			} catch (Throwable t) {
				result.setE(t);
				return;
			} finally {
				try {
					// Runs even after a failure, so finish is set and waiting registrations are
					// woken. done() still runs if finishResult throws.
					finishResult();
				} finally {
					monitoring.done();
				}
			}
		}
		
		private void fireStartEvent() {
			try {
				monitoredId.setStart(start);
				eventBus.fireEvent(new RdmScheduledOperationStartedEvent(monitoredId, MonitoringThreadUtils
						.getThreadUserName()));
			} catch (Throwable t) {
				try {
					t.printStackTrace();
				} catch (Throwable t1) {
				}
			}
		}
		
		private void fireEndEvent() {
			try {
				monitoredId.setFinish(finish);
				monitoredId.setE(result != null ? result.e : null);
				eventBus.fireEvent(new RdmScheduledOperationEndEvent(monitoredId, MonitoringThreadUtils.getThreadUserName()));
			} catch (Throwable t) {
				try {
					t.printStackTrace();
				} catch (Throwable t1) {
				}
			}
		}

		/**
		 * Run task in a separate thread. The procedure doesn't wait for the job to complete.
		 */
		private void run() {
			// Set before the thread exists, so isRunning() is already true when run() returns.
			start = new Date();
			// Shares the lock with interrupt(); once interrupted, no thread is created.
			synchronized (this) {
				if (!interrupted) {
					// The caller's thread user is carried into the worker, so events carry the
					// same user.
					final IEventSessionDescription thisThreadUser = MonitoringThreadUtils.getThreadUserName();
					thread = new Thread(() -> {
						MonitoringThreadUtils.setThreadUserName(thisThreadUser);
						
						fireStartEvent();
						
						// Released only after the start event, so runAndWait returns only after it
						// has fired.
						startSem.release();
						try {
							runner.run(RdmOperationHandler.this);
						} catch (Throwable t) {
							result.setE(t);
							t.printStackTrace();
							return;
						} finally {
							try {
								// Order: finish is set and waiters notified, progress is marked
								// done, runAndWait is released, and the end event fires last even
								// if earlier steps throw.
								finishResult();
								monitoring.done();
								runSem.release();
							} finally {
								fireEndEvent();
							}
						}
					});
					thread.start();
				}
			}
		}
		
		/**
		 * Interrupts the scheduled job
		 */
		public void interrupt() {
			synchronized (this) {
				// Only a threaded operation that has not finished is interrupted.
				if (this.thread != null && finish == null) {
					interrupted = true;
					this.thread.interrupt();
				}
			}
		}

		private void finishResult() {
			// finish must be set before the hook runs, so woken addOperation calls no longer count
			// this operation as running.
			finish = new Date();
			setFailed(result.e != null);
			result.setFinish(finish);
			result.setStart(start);

			finishHook.run();
		}

		public IRdmOperationDescription getDescription() {
			return new IRdmOperationDescription() {
				@Override
				public String getDescription() {
					return label;
				}
				@Override
				public Date getStart() {
					return start;
				}
				@Override
				public Date getFinish() {
					return finish;
				}
			};
		}

		/**
		 * Returns true if the job has finished.
		 */
		public boolean finished() {
			return finish != null;
		}
		
		/**
		 * Returns true if the job is being run.
		 */
		public boolean isRunning() {
			return start != null && finish == null;
		}

		/**
		 * Run task in a separate thread without waiting for it.
		 */
		public void runAndDontWait() {
			run();
		}

		/**
		 * Run task and wait for the finish; with threads, the wait is limited by moveToBackgroundIntervalMs, otherwise the task runs in the current thread.
		 */
		public void runAndWait() {
			if (useThreads) {
				runAndWait(moveToBackgroundIntervalMs);
			} else {
				runSynchronously();
			}
		}
		
		/**
		 * After the timeout the job keeps running in its thread; the tryAcquire result is not
		 * checked, so callers cannot tell completion from timeout.
		 */
		private void runAndWait(long timeInMs) {
			run();
			// wait for actual start (ensures, that isRunning() == true)
			// so the Semaphores is fail-safe in case, that result is returned before the thread is actually started - we won't exit this method until the thread is actually started (so there wouldn't be any isRunning() issues)
			startSem.acquireUninterruptibly();
			// wait for end (with some timeout)
			try {
				runSem.tryAcquire(timeInMs, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Returns result if exception was not thrown, otherwise registered exceptions is thrown.
		 */
		public R getResultOrThrowException() {
			// An unfinished job returns its current result without checking for an exception.
			if (finish == null) {
				return result;
			}
			if (!result.threwException()) {
				return result;
			}
			// throw exception
			if (result.isRdmException()) {
				throw new RdmSqlException(result.e);
			}
			throw new RdmSqlException(result.e);
		}

		public R getResult() {
			return result;
		}

		public void registerResult(R result) {
			this.result = result;
		}

		/**
		 * Returns session in which the job was scheduled.
		 */
		public RdmSession getSession() {
			return session;
		}

		public boolean isFailed() {
			return failed;
		}

		public void setFailed(boolean failed) {
			this.failed = failed;
		}
		
		public IRdmProgressMonitor getMonitoring() {
			return monitoring;
		}
		
		/**
		 * Fetches current progress of this job.
		 */
		public RdmProgressStatus getMonitoringStatus() {
			RdmProgressStatus status = new RdmProgressStatus(monitoring.computeCombinedUnits(), monitoring.getProgress(), monitoring.isDone());
			addMonitoringSubstatuses(status, monitoring);
			return status;
		}

		private void addMonitoringSubstatuses(RdmProgressStatus status, ProgressMonitorInternal parentMonitor) {
			for (ProgressMonitorInternal subMonitor : parentMonitor.getSubMonitors()) {
				RdmSubProgressStatus subStatus = status.addSubStatus(subMonitor.label, subMonitor.computeCombinedUnits(), subMonitor.getProgress(), subMonitor.isDone());
				addMonitoringSubstatuses(subStatus, subMonitor);
			}
		}
	}

	/**
	 * Description of a scheduled job.
	 * Used for display in a job list.
	 */
	public interface IRdmOperationDescription {
		String getDescription();

		Date getStart();

		Date getFinish();
	}
	
	/**
	 * Current progress of a scheduled job.
	 * It contains both current results and progressbar state.
	 */
	public static class RdmProgressStatus {
		/**
		 * Number of processed units, e.g., 3000 if 3000 records are already processed
		 */
		private final long units;
		/**
		 * List of progress substatuses, e.g., if processing 3000 records, 200 are duplicates, 100 are processed in "DQ remediation", 2700 in "export to file" and operation of publishing was called,
		 * then subStatuses = [ {units=200, name="duplicates"}, {units=100, name="DQ remediation"}, {units=2700, name="export to file"} {units=1, name="global publish"} ]
		 */
		private final Collection<RdmSubProgressStatus> subStatuses = new ArrayList<>();
		/**
		 * Progress expressed as number between 0 to 1
		 */
		private final double progress;
		/**
		 * Indicates, that task is already finished
		 */
		private final boolean done;
		
		public RdmProgressStatus(long units, double progress, boolean done) {
			this.units = units;
			this.progress = progress;
			this.done = done;
		}
		
		public long getUnits() {
			return units;
		}

		public Collection<RdmSubProgressStatus> getSubStatuses() {
			return subStatuses;
		}

		private RdmSubProgressStatus addSubStatus(String name, long units, double progress, boolean done) {
			RdmSubProgressStatus subStatus = new RdmSubProgressStatus(units, progress, name, done);
			this.subStatuses.add(subStatus);
			return subStatus;
		}

		public double getProgress() {
			return progress;
		}
		
		public boolean isDone() {
			return done;
		}
	}
	
	public static class RdmSubProgressStatus extends RdmProgressStatus {
		private final String name;
		
		public RdmSubProgressStatus(long units, double progress, String name, boolean done) {
			super(units, progress, done);
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * Result of execution of {@link com.garnolor.rdm.manager.RdmOperationsScheduler.IRdmOperation}.
	 */
	public static class RdmOperationResult {

		protected Throwable e;
		private Date start;
		private Date finish;

		public Date getFinish() {
			return finish;
		}

		public void setFinish(Date finish) {
			this.finish = finish;
		}

		public void setE(Throwable e) {
			this.e = e;
		}

		public void setStart(Date start) {
			this.start = start;
		}

		/**
		 * @return True if operation finished
		 */
		public boolean isFinished() {
			return finish != null;
		}

		/**
		 * @return True if operation thrown an exception
		 */
		public boolean threwException() {
			return e != null;
		}

		/**
		 * @return True if thrown exception is RdmException
		 */
		public boolean isRdmException() {
			return e instanceof RdmException;
		}

		public String getExceptionMessage() {
			return e != null ? e.getMessage() : null;
		}

		public String getExceptionStack() {
			return e != null ? ExceptionUtil.collectFullExceptionDump(e) : null;
		}

		public Date getStart() {
			return start;
		}

	}

	/**
	 * Task that returns a result, makes possible to call non-void methods and use registerOperation functionality.
	 */
	public interface IRdmSynchronousRunner<T> {
		T run(IRdmProgressMonitor monitor) throws RdmException;
	}

	/**
	 * Runs given operation synchronously (in the current thread), but registers it to the scheduler, so it is listed among its operations.
	 */
	public <T> T runSynchronously(final IRdmSynchronousRunner<T> runner, RdmSession session, String label) {
		// Exceptions end up in the wrapper either way: RdmException and RdmSqlException here, any
		// other throwable in the handler's runSynchronously. getResultOrThrowException then
		// rethrows them as RdmSqlException.
		final RdmSynchronousResult<T> resultWrapper = new RdmSynchronousResult<>();
        RdmOperationHandler<RdmSynchronousResult<T>> o = new RdmOperationHandler<>(
                handler -> {
                    try {
                        resultWrapper.setResult(runner.run(handler.getMonitoring()));
                    } catch (RdmException | RdmSqlException e) {
                        resultWrapper.setE(e);
                    }
                },
                session, label, resultWrapper, moveToBackgroundIntervalMs, useThreads, createFinishHandlerHook(),
                eventBus);
		// May block until this user is below the profile's running-operation limit.
		addOperation(o);
		o.runSynchronously();
		T result = o.getResultOrThrowException().getResult();
		// for memory safety reasons (for not to pin the result) - we only return it directly, not actually put it to the schedulers operation value
		o.getResult().result = null;
		return result;
	}

	private Runnable createFinishHandlerHook() {
		// notifyAll, not notify: waiters belong to different users with separate limits, and each
		// must recheck its own.
		return () -> {
            synchronized (operations) {
                operations.notifyAll();
            }
        };
	}

	public static class RdmSynchronousResult<T> extends RdmOperationResult {
		private T result;
		public T getResult() {
			return result;
		}
		public void setResult(T result) {
			this.result = result;
		}
	}
	
	public void close() {
		synchronized (operations) {
			// A failed interrupt is logged and does not stop interrupting the remaining
			// operations.
			for (RdmOperationHandler<?> h : operations) {
				try {
					h.interrupt();
				} catch (Throwable t) {
					logger.messageId("rdm-error").param("message", "failed to interrupt scheduler task").throwable(t).error();
				}
			}
		}
	}
}
