// Stand-in of the plan engine's EndPointDotSource: an endpoint of a step seen as a record source
// of expressions. The engine itself is not part of this project.
package com.garnolor.dqc.model.elements.steps;

import com.garnolor.dqc.model.elements.data.IDotSource;
import com.garnolor.dqc.model.elements.data.IRecordFormat;

/**
 * Expression source over an endpoint's record format.
 */
public class EndPointDotSource implements IDotSource {

    private final EndPoint endPoint;
    private final String name;

    /**
     * An unnamed source: expressions name its columns without a prefix.
     */
    public EndPointDotSource(EndPoint endPoint) {
        this(endPoint, null);
    }

    /**
     * @param name prefix of the source's columns in expressions ("name.column")
     */
    public EndPointDotSource(EndPoint endPoint, String name) {
        this.endPoint = endPoint;
        this.name = name;
    }

    @Override
    public IRecordFormat getRecordFormat() {
        return endPoint.getRecordFormat();
    }

    @Override
    public String getSourceIdentificationName() {
        return name;
    }

    @Override
    public boolean isInput() {
        return endPoint.isInputEndPoint();
    }
}
