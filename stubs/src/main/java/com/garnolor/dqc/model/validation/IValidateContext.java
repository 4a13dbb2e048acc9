// Stand-in of the plan engine's context of a validation run (what IValidationContext
// .getValidateContext() gives: the model being validated). The engine itself is not part of this
// project.
package com.garnolor.dqc.model.validation;

import com.garnolor.dqc.model.environment.IModelContext;

/**
 * The model a validation runs in.
 */
public interface IValidateContext {

    IModelContext getModelContext();
}
