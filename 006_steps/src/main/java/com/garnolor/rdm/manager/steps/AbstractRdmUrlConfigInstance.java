package com.garnolor.rdm.manager.steps;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.flow.IQueueOutputEndpoint;
import com.garnolor.dqc.model.elements.steps.EndPoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Shared base for URL config instances. It keeps the parameters endpoint that the getEndPoints
 * helpers may put in front of a step's own endpoints.
 */
public abstract class AbstractRdmUrlConfigInstance implements IRdmUrlConfigInstance {
    private final AbstractRdmUrlConfig urlConfig;
    private final EndPoint parametersEndPoint;

    protected AbstractRdmUrlConfigInstance(AbstractRdmUrlConfig urlConfig, EndPoint parametersEndPoint) {
        this.urlConfig = urlConfig;
        this.parametersEndPoint = parametersEndPoint;
    }

    /**
     * Processes parameters one-row input.
     *
     * @param parametersQ      queue for input
     * @param parametersFormat format for input
     * @return found record
     * @throws InterruptedException might be thrown
     * @throws IOException          might be thrown
     */
    protected IRecord processOneRowInput(IQueueOutputEndpoint parametersQ, IRecordFormat parametersFormat) throws
            InterruptedException, IOException {

        // The queue is drained to the end. The step needs exactly one parameter row: zero rows
        // fail with "No input row." after draining.
        int count = 0;
        IRecord foundRec = null;

        IRecord[] recs;
        while ((recs = parametersQ.getBatch()) != null) {
            for (IRecord rec : recs) {
                // The check fails as soon as a second row arrives, even if later batches follow.
                AssertUtil.assertTrue(count == 0, "Too many rows on the input.");

                count++;
                foundRec = rec;
            }
        }
        AssertUtil.assertTrue(count == 1, "No input row.");
        return foundRec;
    }

    /**
     * Convert endPoints properly.
     *
     * @param addParameterEndPoint {@code true} if the parameter endpoint have to be there too
     * @param endPoints            endpoints to convert
     * @return proper endpoints (with or without parameters' endpoint)
     */
    protected EndPoint[] getEndPoints(boolean addParameterEndPoint, EndPoint... endPoints) {
        // The caller's array is returned as is, not copied, so changes to it show through.
        if (!addParameterEndPoint) {
            return endPoints;
        }
        // The parameters endpoint always comes first. For example, (in, err) becomes (parameters,
        // in, err), with length n + 1.
        final EndPoint[] allEps = new EndPoint[endPoints.length + 1];
        allEps[0] = parametersEndPoint;
        System.arraycopy(endPoints, 0, allEps, 1, endPoints.length);
        return allEps;
    }

    /**
     * Same order as the varargs version, but this one always builds a new array. An empty
     * collection gives an empty array, or just the parameters endpoint.
     */
    protected EndPoint[] getEndPoints(boolean addParameterEndPoint, Collection<EndPoint> endPoints) {
        final Collection<EndPoint> allEps = new ArrayList<>();
        if (addParameterEndPoint) {
            allEps.add(parametersEndPoint);
        }
        allEps.addAll(endPoints);
        return allEps.toArray(new EndPoint[0]);
    }
}
