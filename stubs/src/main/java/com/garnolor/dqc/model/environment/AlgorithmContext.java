// Stand-in of the plan engine's algorithm context: the process and logger a step instance is
// created with. The engine itself is not part of this project.
package com.garnolor.dqc.model.environment;

import com.garnolor.dqc.commons.logging.loggers.ILogger;

/**
 * Context of a step instance.
 */
public class AlgorithmContext implements IAlgorithmContext {

    private final IProcessContext processContext;
    private final ILogger logger;

    public AlgorithmContext(IProcessContext processContext, ILogger logger) {
        this.processContext = processContext;
        this.logger = logger;
    }

    @Override
    public IProcessContext getProcessContext() {
        return processContext;
    }

    @Override
    public ILogger getLogger() {
        return logger;
    }
}
