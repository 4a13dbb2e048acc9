// Stand-in of the plan engine's queue between two steps: an in-memory queue of record batches
// with both ends, the writer (IQueueInputEndpoint) and the reader (IQueueOutputEndpoint). The
// engine itself is not part of this project.
package com.garnolor.dqc.model.elements.data.flow;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import com.garnolor.dqc.model.elements.data.IRecord;

/**
 * In-memory record queue for one writer and one reader.
 */
public class RecordQueue implements IQueueInputEndpoint, IQueueOutputEndpoint {

    /**
     * Marks the end of the stream (compared by identity).
     */
    private static final IRecord[] END = new IRecord[0];

    private final BlockingQueue<IRecord[]> batches;
    private volatile boolean closed;
    private boolean ended;

    /**
     * A queue without a size limit.
     */
    public RecordQueue() {
        this.batches = new LinkedBlockingQueue<>();
    }

    /**
     * @param capacity number of batches the queue holds before putBatch waits
     */
    public RecordQueue(int capacity) {
        this.batches = new LinkedBlockingQueue<>(capacity + 1);
    }

    @Override
    public void putBatch(IRecord[] batch) throws InterruptedException {
        if (closed) {
            throw new IllegalStateException("The queue is closed.");
        }
        batches.put(batch);
    }

    @Override
    public synchronized void close() throws InterruptedException {
        if (!closed) {
            closed = true;
            batches.put(END);
        }
    }

    @Override
    public IRecord[] getBatch() throws InterruptedException {
        if (ended) {
            return null;
        }
        IRecord[] batch = batches.take();
        if (batch == END) {
            ended = true;
            return null;
        }
        return batch;
    }

    public boolean isClosed() {
        return closed;
    }
}
