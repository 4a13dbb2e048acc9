/*
 * Lists the watchdog runtime states: read-only, read-write, not running, or failure.
 */
package com.garnolor.rdm.watchdog;

public enum WatchDogRuntimeState {
    RUNNING_RO, RUNNING_RW, NOT_RUNNING, FAILURE
}
