package com.garnolor.rdm.manager.watchdog;

import java.util.function.Consumer;

/**
 * Watchdog is designed to track whether other instances are accessing storage with the prevention of
 * multiple writes to the same storage.
 */
public interface IRdmWatchDog {
   boolean isWatchDogActive();

    /**
     * True while this instance must not write to the shared storage.
     */
    boolean isReadOnly();

    void stop();

    boolean isRunning();

    void addSwitchHandler(Consumer<Boolean> switchHandler);
}
