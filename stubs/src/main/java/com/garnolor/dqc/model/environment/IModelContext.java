// Stand-in of the plan engine's IModelContext (the model a process runs);
// the engine itself is not part of this project.
package com.garnolor.dqc.model.environment;

/**
 * The model a process runs.
 */
public interface IModelContext {
}
