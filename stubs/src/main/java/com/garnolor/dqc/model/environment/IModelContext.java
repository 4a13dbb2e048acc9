// Stand-in of the plan engine's IModelContext (the model a process runs);
// the engine itself is not part of this project.
package com.garnolor.dqc.model.environment;

/**
 * The model a process runs.
 */
public interface IModelContext {

    /**
     * @return the support of that kind contributed to the model (for example the URL resources,
     *         IUrlResourceSupport), or null when none is
     */
    <T> T getContributedSupport(Class<T> supportClass);
}
