// Stand-in of the plan engine's IStepValidationContext: the validation context of one step, which
// knows the record formats of the step's endpoints. The engine itself is not part of this project.
package com.garnolor.dqc.tasks.common.validation;

import com.garnolor.dqc.model.elements.data.IRecordFormat;

/**
 * Validation context of a step (IValidationContext.getAdapter(IStepValidationContext.class)).
 */
public interface IStepValidationContext {

    /**
     * @return the record format of the step's endpoint of that name, or null when the endpoint is
     *         unknown or has no format yet
     */
    IRecordFormat getEndPointFormat(String endPointName);
}
