// Stand-in of the plan engine's EndPointMapping: the queue a run connects to one endpoint of a
// step. The engine itself is not part of this project.
package com.garnolor.dqc.model.elements.steps;

import com.garnolor.dqc.model.elements.data.flow.RecordQueue;

/**
 * An endpoint and its queue: a step reads an input endpoint's queue and writes an output
 * endpoint's queue. Making a mapping marks the endpoint connected.
 */
public class EndPointMapping {

    private final EndPoint endPoint;
    private final RecordQueue queue;

    public EndPointMapping(EndPoint endPoint, RecordQueue queue) {
        this.endPoint = endPoint;
        this.queue = queue;
        endPoint.setConnected(true);
    }

    public EndPoint getEndPoint() {
        return endPoint;
    }

    public RecordQueue getQueue() {
        return queue;
    }
}
