// Replacement for the dqc-commons library type com.garnolor.dqc.commons.launch.LaunchType.
package com.garnolor.dqc.commons.launch;

/**
 * The engines a plan can be launched on.
 */
public enum LaunchType {
    MAP_REDUCE,
    SPARK
}
