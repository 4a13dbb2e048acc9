/*
 * Turns the injected watchdog's presence and read-only flag into a runtime state, and also exposes
 * the flag alone; both methods treat a null watchdog as not running.
 */
package com.garnolor.rdm.watchdog;

import static com.garnolor.rdm.watchdog.WatchDogRuntimeState.NOT_RUNNING;
import static com.garnolor.rdm.watchdog.WatchDogRuntimeState.RUNNING_RO;
import static com.garnolor.rdm.watchdog.WatchDogRuntimeState.RUNNING_RW;

import com.garnolor.rdm.manager.watchdog.IRdmWatchDog;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class RdmWatchDogStateProviderComponent {

    private final IRdmWatchDog watchDog;

    public WatchDogRuntimeState getWatchDogState(){
        if (watchDog == null) {
            return NOT_RUNNING;
        } else {
            // FAILURE is never returned here.
            return watchDog.isReadOnly() ? RUNNING_RO : RUNNING_RW;
        }
    }

    public boolean isReadOnly() {
        // Short-circuits, so a null watchdog yields false without being called.
        return watchDog != null && watchDog.isReadOnly();
    }
}
