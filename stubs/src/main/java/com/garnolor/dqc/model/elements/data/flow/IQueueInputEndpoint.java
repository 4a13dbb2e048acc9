// Stand-in of the plan engine's IQueueInputEndpoint: the writing end of the queue behind a step's
// output endpoint. The engine itself is not part of this project.
package com.garnolor.dqc.model.elements.data.flow;

import com.garnolor.dqc.model.elements.data.IRecord;

/**
 * Writing end of a record queue.
 */
public interface IQueueInputEndpoint {

    /**
     * Appends a batch, waiting while the queue is full.
     *
     * @throws IllegalStateException when the queue is closed
     */
    void putBatch(IRecord[] batch) throws InterruptedException;

    /**
     * Ends the stream: the reader gets null after the batches already put. Closing again does
     * nothing.
     */
    void close() throws InterruptedException;
}
