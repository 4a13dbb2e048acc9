// Stand-in of the plan engine's ISharedDataStatistics (statistics of data shared between processes);
// the engine itself is not part of this project.
package com.garnolor.dqc.model.environment;

/**
 * Statistics of data shared between processes.
 */
public interface ISharedDataStatistics {
}
