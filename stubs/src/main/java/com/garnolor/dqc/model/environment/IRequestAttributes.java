// Stand-in of the plan engine's IRequestAttributes (the attributes of the request that started a process);
// the engine itself is not part of this project.
package com.garnolor.dqc.model.environment;

/**
 * The attributes of the request that started a process.
 */
public interface IRequestAttributes {
}
