/*
 * Serializes access to shared objects with one single-permit semaphore per registered object, and
 * publishes monitoring events to an event bus on every request, acquisition and release. Objects
 * must be registered first, which RdmLocalLockManager does in its constructor; locking an
 * unregistered object throws IllegalStateException. A lock call maps the objects, optionally
 * expanded by a lock strategy, to semaphores. It acquires them in registration order within a
 * shared ten-second deadline and returns a disposable that releases them in reverse. The run
 * methods wrap a runner between lock and dispose, so the locks are freed even if the runner
 * throws.
 */
package com.garnolor.rdm.manager.data;

import com.garnolor.auditing.bus.ActionEvent;
import com.garnolor.auditing.bus.IEventBus;
import com.garnolor.auditing.bus.IEventSessionDescription;
import com.garnolor.dqc.commons.event.ListenerCollection;
import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.manager.IRdmLockStrategy;
import com.garnolor.rdm.monitoring.events.RdmLockAcquiredEvent;
import com.garnolor.rdm.monitoring.events.RdmLockReleasedEvent;
import com.garnolor.rdm.monitoring.events.RdmLockRequestedEvent;
import com.garnolor.rdm.monitoring.events.RdmMonitoredLock;
import com.garnolor.rdm.monitoring.proxy.MonitoringThreadUtils;
import com.garnolor.rdm.monitoring.utils.RdmMonitoringUtils;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

@Component
public class RdmLockManager {

	private static final long DEFAULT_TIMEOUT_MS = 10000;


	/**
	 * Pairs a lockable object with its semaphore; order is the registration sequence number and
	 * defines both sorting and equality in a TreeSet.
	 */
	public static class ObjectSemaphore implements Comparable<ObjectSemaphore>{

		private final Object o;

		private final int order;

		private final Semaphore s = new Semaphore(1);

		public ObjectSemaphore(Object o, int order) {
			super();
			this.o = o;
			this.order = order;
		}

		/**
		 * Two semaphores with the same order compare equal, so a TreeSet keeps only one of them.
		 */
		@Override
		public int compareTo(ObjectSemaphore o) {
			if(o.order==this.order){
				return 0;
			}else{
				return o.order>this.order?-1:1;
			}
		}

		public String getObjectName(){
			return o.toString();
		}

		public int getObjectHash(){
			return o.hashCode();
		}

	}

	private List<ObjectSemaphore> semaphores = new ArrayList<>();

	/**
	 * Incremented on each registration, giving every ObjectSemaphore its own order.
	 */
	private int registerOrderSequence = 0;

	private final IEventBus eventBus;

	private final IRdmServerMessages<RdmMessageTO> serverMessages;


	private synchronized void registerLockableObject(Object t) {
		this.semaphores.add(new ObjectSemaphore(t, registerOrderSequence++));
	}

	private synchronized void unregisterLockableObject(Object o) {
		this.semaphores.remove(getSemaphore(o));
	}

	/**
	 * Looks up by reference identity, not equals, and throws when the object was never registered.
	 */
	private synchronized ObjectSemaphore getSemaphore(Object t) {
		for (ObjectSemaphore s : this.semaphores) {
            if (s.o == t) {
                return s;
            }
        }
		throw new IllegalStateException("Internal error.");
	}


	/**
	 * The TreeSet sorts by registration order and drops duplicates, so an object named twice, or
	 * returned by the strategy for several inputs, is acquired only once; a second acquire on a
	 * single-permit semaphore would otherwise wait out the timeout. Acquiring in one fixed order
	 * keeps two callers with overlapping sets from each holding what the other waits for.
	 */
	private Collection<ObjectSemaphore> getSemaphores(Collection<Object> objects, IRdmLockStrategy lockStrategy) {
		Collection<ObjectSemaphore> semaphores = new TreeSet<>();
		for (Object o : objects) {
			if (lockStrategy != null) {
                for (Object lo : lockStrategy.getLockObjects(o)) {
                    semaphores.add(getSemaphore(lo));
                }
            } else {
                semaphores.add(getSemaphore(o));
            }
		}
		return semaphores;
	}


	public IRdmTransaction.IRdmDisposable lockObjects(Object[] objects)
			throws RdmLockedObjectException {

		return lockObjects(objects, null);
	}

	private IRdmTransaction.IRdmDisposable lockObjects(Object[] objects, IRdmLockStrategy lockStrategy)
			throws RdmLockedObjectException {

		Collection<Object> objectsColl = new ArrayList<>(Arrays.asList(objects));

		return lockObjects(objectsColl, lockStrategy);
	}


	public IRdmTransaction.IRdmDisposable lockObjects(Collection<Object> objects, IRdmLockStrategy lockStrategy)
			throws RdmLockedObjectException {
		List<ObjectSemaphore> lockedSemaphores = new ArrayList<>();

		long start = System.currentTimeMillis();
		// One deadline covers the whole set, and each acquire gets only the time left. For
		// example, if the first lock takes 7000 ms, the next may wait about 3000 ms; once the time
		// is used up, tryAcquire no longer waits.
		long end = start + DEFAULT_TIMEOUT_MS;

		Collection<ObjectSemaphore> semaphores = getSemaphores(objects, lockStrategy);

		// Stays true until all locks are taken, so an interrupt or any other exception releases
		// whatever was acquired in the finally block.
		boolean unlockFinally = true;
		try {
			for (ObjectSemaphore s : semaphores) {
				try {
                    if(lockInternal(s, end - System.currentTimeMillis())) {
                        lockedSemaphores.add(s);
                    }else{
                        // On timeout the acquired locks are released here, and the flag is cleared
                        // so that finally does not release them a second time.
                        unlock(lockedSemaphores);
                        unlockFinally = false;
                        throw new RdmLockedObjectException(s.o, this.serverMessages);
                    }
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
			// On success, ownership of the locks passes to the disposable.
			unlockFinally = false;
			return createDisposable(lockedSemaphores);
		} finally {
			if (unlockFinally) {
                unlock(lockedSemaphores);
            }
		}


	}

	private IRdmTransaction.IRdmDisposable createDisposable(final List<ObjectSemaphore> lockedSemaphores) {
		return new IRdmTransaction.IRdmDisposable() {

			private final ListenerCollection<IRdmTransaction.IRdmDisposedListener> listeners = new ListenerCollection<>(IRdmTransaction.IRdmDisposedListener.class);

			public void register(IRdmTransaction.IRdmDisposedListener listener) {
				this.listeners.addListener(listener);
			}

			@Override
			public void dispose() {
				unlock(lockedSemaphores);
				this.listeners.getProxy().disposed();
			}
		};
	}

	private void unlock(List<ObjectSemaphore> lockedSemaphores) {
		// release in reverse order of acquisition
		ListIterator<ObjectSemaphore> it = lockedSemaphores.listIterator( lockedSemaphores.size());
		while(it.hasPrevious()){
			ObjectSemaphore sem = it.previous();
			unlockInternal(sem);
		}
	}

	private void unlockInternal(ObjectSemaphore sem) {
		sem.s.release();
		// Uses the same semaphore hash as the request event, so monitoring can pair acquisition
		// and release.
		this.eventBus.fireEvent(new RdmLockReleasedEvent(sem.hashCode(), MonitoringThreadUtils.getThreadUserName()));
	}

	public IRdmTransaction.IRdmDisposable lock(Object t) throws RdmLockedObjectException {
		return lockObjects(Collections.singleton(t), null);
	}

	public IRdmTransaction.IRdmDisposable lock(Object t, IRdmLockStrategy lockStrategy) throws RdmLockedObjectException {
		return lockObjects(Collections.singleton(t), lockStrategy);
	}

	/**
	 * The acquired event is fired in finally, so it reports false even when the wait is
	 * interrupted.
	 */
	private boolean lockInternal(ObjectSemaphore s, long timeoutInMs) throws InterruptedException {
		IEventSessionDescription requestSource = MonitoringThreadUtils.getThreadUserName();
		final RdmMonitoredLock monitor = new RdmMonitoredLock(
				RdmMonitoringUtils.getObjectNameWithHash(s.o),
				s.hashCode(),
				requestSource.getUsername()
		);
		this.eventBus.fireEvent(new RdmLockRequestedEvent(monitor, requestSource));
		boolean acquired = false;
		try {
			acquired = s.s.tryAcquire(timeoutInMs, TimeUnit.MILLISECONDS);
		}
		finally {
			this.eventBus.fireEvent(new RdmLockAcquiredEvent(acquired, monitor, requestSource));
		}
		return acquired;
	}


	public <T> RdmLocalLockManager<T> createLocalManager(T t){
		return new RdmLocalLockManager<>(this, t);
	}

	/**
	 * Tries each semaphore once without waiting, then in finally releases every semaphore and
	 * clears the registry, even if an interrupt stops the loop.
	 */
	public synchronized void dispose(){
		try{
			for(ObjectSemaphore s:semaphores){
				try {
					lockInternal(s, 0);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		}finally{
			for(ObjectSemaphore s:semaphores){
				unlockInternal(s);
			}
			semaphores.clear();
		}
	}


    /**
     * Binds one object to the shared manager: constructing it registers the object, and both lock
     * methods apply the optional lock strategy.
     */
    public static class RdmLocalLockManager<T>
    {

        private final RdmLockManager lockManager;

        private final T t;

        private final IRdmLockStrategy lockStrategy;

        public RdmLocalLockManager(RdmLockManager lockManager, T t)
        {
            this(lockManager, t, null);
        }

        public RdmLocalLockManager(RdmLockManager lockManager, T t, IRdmLockStrategy lockStrategy)
        {
            super();
            this.lockManager = lockManager;
            this.lockStrategy = lockStrategy;
            lockManager.registerLockableObject(t);
            this.t = t;
        }

        /**
         * Waits, up to the timeout, for current holders by taking the lock before removing the
         * object from the registry.
         */
        public void dispose() throws RdmLockedObjectException
        {
            lock();
            lockManager.unregisterLockableObject(t);
        }

        public IRdmTransaction.IRdmDisposable lock() throws RdmLockedObjectException
        {
            return lockManager.lock(t, lockStrategy);
        }

        public IRdmTransaction.IRdmDisposable lock(Collection<Object> objects) throws RdmLockedObjectException
        {
            return lockManager.lockObjects(objects, lockStrategy);
        }

        /**
         * Locks through RdmLockManager.run(runner, t), which uses the single-object lock without
         * this manager's lock strategy.
         */
        public <S> S run(IRdmLockManagerRunner<S> runner) throws RdmException
        {
            return lockManager.run(runner, t);
        }
    }

    public interface IRdmLockManagerRunner<T>
    {
        public T run() throws RdmException;
    }


    /**
     * Same lock, run and dispose pattern as run(runner, o), but over an array with an optional
     * strategy.
     */
    public <T> T run(IRdmLockManagerRunner<T> runner, Object[] objects, IRdmLockStrategy lockStrategy) throws RdmException
    {
        IRdmTransaction.IRdmDisposable lock = lockObjects(objects, lockStrategy);
        try
        {
            return runner.run();
        } finally
        {
            lock.dispose();
        }
    }

    public <T> T run(IRdmLockManagerRunner<T> runner, Object o) throws RdmException
    {
        IRdmTransaction.IRdmDisposable lock = this.lock(o);
        try
        {
            return runner.run();
        } finally
        {
            lock.dispose();
        }
    }


    @ConstructorProperties({"eventBus", "serverMessages"})
    public RdmLockManager(IEventBus eventBus, IRdmServerMessages<RdmMessageTO> serverMessages)
    {
        this.eventBus = eventBus;
        this.serverMessages = serverMessages;
    }
}
