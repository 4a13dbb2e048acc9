// Stand-in of the plan engine's IAlgorithmContext: what a step gets when the engine creates its
// runtime instance. The engine itself is not part of this project.
package com.garnolor.dqc.model.environment;

import com.garnolor.dqc.commons.logging.loggers.ILogger;

/**
 * Context of a step instance.
 */
public interface IAlgorithmContext {

    /**
     * @return the process the step runs in
     */
    IProcessContext getProcessContext();

    ILogger getLogger();
}
