/*
 * Buffers added items and hands them to a callback in chunks. add runs the callback whenever the
 * buffer reaches capacity, finish flushes any remainder, and popItems removes the buffered items
 * without running the callback. Callers must call finish to process the last partial chunk.
 */
package com.garnolor.rdm.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class RdmBatch<T> {
	
	public interface RdmBatchRunnable<T> {
		
		void run(Collection<T> items);
	}

	private final int capacity;
	private final RdmBatchRunnable<T> runnable;

	public RdmBatch(RdmBatchRunnable<T> runnable) {
		this(1000, runnable);
	}
	

	public RdmBatch(int capacity, RdmBatchRunnable<T> runnable) {
		this.capacity = capacity;
		this.runnable = runnable;
	}

	private final List<T> items = new ArrayList<T>();
	
	public void add(T item) {
		items.add(item);
		// With capacity 3, adding the third item runs the callback with three items and empties
		// the buffer.
		if (items.size() >= capacity)
			run();
	}
	
	private void run() {
		// The callback gets the live list, which is cleared as soon as it returns, so it must not
		// keep that reference.
		runnable.run(items);
		items.clear();
	}

	public void finish() {
		if (items.size() > 0)
			run();
	}

	public Collection<T> popItems() {
		final List<T> copiedItems = Collections.unmodifiableList(new ArrayList<T>(items));
		items.clear();
		return copiedItems;
	}
}
