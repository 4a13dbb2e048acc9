// Stand-in of the plan engine's IRequestContext (the request that started a process);
// the engine itself is not part of this project.
package com.garnolor.dqc.model.environment;

/**
 * The request that started a process.
 */
public interface IRequestContext {
}
