// Stand-in of the plan engine's IQueueOutputEndpoint: the reading end of the queue that feeds a
// step's input endpoint. The engine itself is not part of this project.
package com.garnolor.dqc.model.elements.data.flow;

import com.garnolor.dqc.model.elements.data.IRecord;

/**
 * Reading end of a record queue.
 */
public interface IQueueOutputEndpoint {

    /**
     * Waits for the next batch.
     *
     * @return the next batch (possibly empty), or null once the writer has closed the queue and
     *         every batch has been read
     */
    IRecord[] getBatch() throws InterruptedException;
}
