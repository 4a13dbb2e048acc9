// Stand-in of the plan engine's IComplexStep: the runtime instance of a step, which the engine
// runs on a thread of its own. The engine itself is not part of this project.
package com.garnolor.dqc.model.elements.steps;

/**
 * Runtime instance of a step.
 */
public interface IComplexStep {

    /**
     * Reads the step's input queues and writes its output queues until they end.
     */
    void run() throws Exception;
}
