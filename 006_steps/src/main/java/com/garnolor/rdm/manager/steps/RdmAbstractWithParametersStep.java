package com.garnolor.rdm.manager.steps;

import com.garnolor.dqc.model.elements.data.DotSourceProvider;
import com.garnolor.dqc.model.elements.data.flow.IQueueOutputEndpoint;
import com.garnolor.dqc.model.elements.steps.EndPoint;
import com.garnolor.dqc.model.elements.steps.EndPointDotSource;
import com.garnolor.dqc.model.elements.steps.EndPointMapping;
import com.garnolor.dqc.model.expressions.IExpressionCompiler;
import com.garnolor.dqc.model.expressions.util.ExpressionCompiler;

/**
 * Abstract class for all steps with parameters on the input.
 */
public abstract class RdmAbstractWithParametersStep extends RdmAbstractStep {

    /**
     * identifier of parameters endpoint
     */
    public static final String PARAMETERS = "parameters";

    protected final EndPoint parameters = new EndPoint(this, PARAMETERS, true, false, 1);

    /**
     * Passed to the URL config on every getInstance(); true makes the parameters endpoint count as
     * mandatory.
     */
    private final boolean parametersMandatory;

    /**
     * @param name    name of the step
     * @param repoUrl
     *            url name of step used in RDM request
     * @param parametersMandatory
     *            whether the parameters are mandatory or not
     */
    protected RdmAbstractWithParametersStep(String name, String repoUrl, boolean parametersMandatory) {
        super(name, repoUrl);
        this.parametersMandatory = parametersMandatory;
    }

    /**
     * @see RdmAbstractStep#getInstance()
     */
    @Override
    protected IRdmUrlConfigInstance getInstance() {
        return getInstance(parameters, parametersMandatory);
    }

    /**
     * Only input endpoints become expression sources, each under its endpoint name (for example
     * "parameters" or "in").
     */
    public IExpressionCompiler getCompilerFor(String propertyPath) {
        final DotSourceProvider dsp = new DotSourceProvider();
        for (EndPoint ep : getEndpoints()) {
            if (ep.isInputEndPoint()) {
                dsp.addSource(new EndPointDotSource(ep, ep.getName()));
            }
        }
        return new ExpressionCompiler(dsp);
    }

    /**
     * Find record listener for parameters, null if none of listeners requires parameters
     *
     * @param epm endpoints to query
     * @return record listener interested in parameters or null
     */
    protected IQueueOutputEndpoint findOutParametersQueue(EndPointMapping[] epm) {
        // Returns null when the URL config does not use the parameters endpoint, so step instances
        // must accept a null parameters queue.
        if (getInstance().hasParametersEndPoint()) {
            return super.findOutQueue(parameters, epm);
        } else {
            return null;
        }
    }
}
