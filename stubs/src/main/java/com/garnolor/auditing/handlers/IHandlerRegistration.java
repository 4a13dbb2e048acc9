// Replacement for the auditing library's handler registration (com.garnolor.auditing.handlers):
// what IEventBus.addHandler gives back.
package com.garnolor.auditing.handlers;

/**
 * A registered event handler.
 */
public interface IHandlerRegistration {

    /**
     * Unregisters the handler; later calls do nothing.
     */
    void removeHandler();
}
