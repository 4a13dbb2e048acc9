// Stand-in of the plan engine's QueueBatcher: collects the records a step writes into batches of
// a fixed size for the queue of an output endpoint. The engine itself is not part of this project.
package com.garnolor.dqc.model.elements.data.flow;

import java.util.ArrayList;
import java.util.List;

import com.garnolor.dqc.model.elements.data.IRecord;

/**
 * Batching writer of an output queue. finish() puts the last batch and ends the stream; close()
 * does the same when finish() was not called, and nothing after it.
 */
public class QueueBatcher {

    private final IQueueInputEndpoint queue;
    private final int batchSize;
    private List<IRecord> batch = new ArrayList<>();
    private boolean finished;

    public QueueBatcher(IQueueInputEndpoint queue, int batchSize) {
        this.queue = queue;
        this.batchSize = batchSize;
    }

    /**
     * @throws IllegalStateException after finish() or close()
     */
    public void addRecord(IRecord record) throws InterruptedException {
        if (finished) {
            throw new IllegalStateException("The batcher is finished.");
        }
        batch.add(record);
        if (batch.size() >= batchSize) {
            flush();
        }
    }

    public void finish() throws InterruptedException {
        if (finished) {
            return;
        }
        finished = true;
        if (!batch.isEmpty()) {
            flush();
        }
        queue.close();
    }

    public void close() throws InterruptedException {
        finish();
    }

    private void flush() throws InterruptedException {
        queue.putBatch(batch.toArray(new IRecord[0]));
        batch = new ArrayList<>();
    }
}
