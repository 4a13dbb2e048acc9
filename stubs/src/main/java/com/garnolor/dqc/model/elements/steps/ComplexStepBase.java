// Stand-in of the plan engine's ComplexStepBase: base of the runtime instances of steps. The
// engine itself is not part of this project.
package com.garnolor.dqc.model.elements.steps;

/**
 * Base of step instances; subclasses implement run().
 */
public abstract class ComplexStepBase implements IComplexStep {

    protected ComplexStepBase() {
    }
}
