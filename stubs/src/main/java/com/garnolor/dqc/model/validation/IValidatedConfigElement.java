// Stand-in of the plan engine's IValidatedConfigElement: a part of a step configuration that
// validates itself. The engine itself is not part of this project.
package com.garnolor.dqc.model.validation;

/**
 * Configuration element with its own validation.
 */
public interface IValidatedConfigElement {

    /**
     * @param path path of this element in the step configuration
     */
    void validate(IValidationContext validationContext, PathContext path);
}
