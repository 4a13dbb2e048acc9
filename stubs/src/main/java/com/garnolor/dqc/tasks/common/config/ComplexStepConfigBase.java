// Stand-in of the plan engine's ComplexStepConfigBase: base of the configuration bean of a step.
// The host fills the properties by setters, reads getEndpoints(), validates, then creates the
// runtime instance with the queues of a run. The engine itself (planner, scheduler) is not part
// of this project.
package com.garnolor.dqc.tasks.common.config;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.model.elements.data.flow.IQueueInputEndpoint;
import com.garnolor.dqc.model.elements.data.flow.IQueueOutputEndpoint;
import com.garnolor.dqc.model.elements.steps.EndPoint;
import com.garnolor.dqc.model.elements.steps.EndPointMapping;
import com.garnolor.dqc.model.elements.steps.IComplexStep;
import com.garnolor.dqc.model.environment.IAlgorithmContext;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;

/**
 * Configuration of a step.
 */
public abstract class ComplexStepConfigBase {

    /**
     * Message key of a @Required property without a value; its argument is the property name.
     */
    public static final String REQUIRED_PROPERTY_KEY = "required_property";

    private final String algorithmName;

    /**
     * @param name the algorithm's name, as the step gives it
     */
    protected ComplexStepConfigBase(String name) {
        this.algorithmName = name;
    }

    /**
     * @return the step's endpoints, inputs and outputs
     */
    public abstract EndPoint[] getEndpoints();

    /**
     * @param epm the queues of this run, one per connected endpoint
     * @return the runtime instance of the step for this run
     */
    public abstract IComplexStep createComplexStep(EndPointMapping[] epm, IAlgorithmContext context) throws Exception;

    /**
     * Called by the host after it has set properties; recompute what depends on them here.
     */
    public void onPropertiesChanged() {
    }

    /**
     * Host entry of the validation: runs validateStep.
     */
    public void validate(IValidationContext validationContext) {
        validateStep(validationContext);
    }

    /**
     * Reports each readable property marked @Required whose value is null (ERROR, key
     * REQUIRED_PROPERTY_KEY, at the property's path). Steps add their own checks.
     */
    protected void validateStep(IValidationContext validationContext) {
        BeanInfo info;
        try {
            info = Introspector.getBeanInfo(getClass(), ComplexStepConfigBase.class);
        } catch (IntrospectionException e) {
            throw new IllegalStateException(e);
        }
        for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
            Method getter = pd.getReadMethod();
            if (getter == null || !getter.isAnnotationPresent(Required.class)) {
                continue;
            }
            Object value;
            try {
                value = getter.invoke(this);
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new IllegalStateException("Cannot read property '" + pd.getName() + "'.", e);
            }
            if (value == null) {
                validationContext.addMessage(Severity.ERROR, REQUIRED_PROPERTY_KEY, new Object[]{pd.getName()},
                        new PathContext().addProperty(pd.getName()));
            }
        }
    }

    /**
     * @return the reading end of the queue mapped to the input endpoint; null when the endpoint is
     *         not mapped and optional
     * @throws IllegalStateException when a required endpoint is not mapped
     */
    protected IQueueOutputEndpoint findOutQueue(EndPoint endPoint, EndPointMapping[] epm) {
        EndPointMapping m = find(endPoint, epm);
        if (m == null) {
            if (endPoint.getMinConnections() > 0) {
                throw new IllegalStateException("Endpoint '" + endPoint.getName() + "' of " + algorithmName + " is not connected.");
            }
            return null;
        }
        return m.getQueue();
    }

    /**
     * @param mandatory whether an unmapped endpoint is an error
     * @return the writing end of the queue mapped to the output endpoint; null when it is not
     *         mapped and not mandatory
     * @throws IllegalStateException when a mandatory endpoint is not mapped
     */
    protected IQueueInputEndpoint findInQueue(EndPoint endPoint, EndPointMapping[] epm, boolean mandatory) {
        EndPointMapping m = find(endPoint, epm);
        if (m == null) {
            if (mandatory) {
                throw new IllegalStateException("Endpoint '" + endPoint.getName() + "' of " + algorithmName + " is not connected.");
            }
            return null;
        }
        return m.getQueue();
    }

    private static EndPointMapping find(EndPoint endPoint, EndPointMapping[] epm) {
        if (epm != null) {
            for (EndPointMapping m : epm) {
                if (m.getEndPoint() == endPoint) {
                    return m;
                }
            }
        }
        return null;
    }
}
