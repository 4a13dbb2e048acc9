// Stand-in of the plan engine's EndPoint: a named input or output of a step, with the record
// format of the records that flow through it. The engine itself is not part of this project.
package com.garnolor.dqc.model.elements.steps;

import com.garnolor.dqc.model.elements.data.IRecordFormat;

/**
 * Input or output of a step. Input formats are set by the host from the connected step; output
 * formats by the step itself.
 */
public class EndPoint {

    private final Object step;
    private final String name;
    private final boolean inputEndPoint;
    private final boolean multiple;
    private final int minConnections;
    private IRecordFormat recordFormat;
    private boolean connected;

    /**
     * @param step           the step the endpoint belongs to
     * @param inputEndPoint  true for an input, false for an output
     * @param multiple       true when more than one connection may be made to the endpoint
     * @param minConnections connections the endpoint needs: 0 for an optional endpoint
     */
    public EndPoint(Object step, String name, boolean inputEndPoint, boolean multiple, int minConnections) {
        this.step = step;
        this.name = name;
        this.inputEndPoint = inputEndPoint;
        this.multiple = multiple;
        this.minConnections = minConnections;
    }

    public Object getStep() {
        return step;
    }

    public String getName() {
        return name;
    }

    public boolean isInputEndPoint() {
        return inputEndPoint;
    }

    public boolean isMultiple() {
        return multiple;
    }

    public int getMinConnections() {
        return minConnections;
    }

    /**
     * @return the format of the records, or null while none is known
     */
    public IRecordFormat getRecordFormat() {
        return recordFormat;
    }

    public void setRecordFormat(IRecordFormat recordFormat) {
        this.recordFormat = recordFormat;
    }

    /**
     * @return whether the plan connects the endpoint to another step (set by EndPointMapping)
     */
    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    @Override
    public String toString() {
        return name;
    }
}
