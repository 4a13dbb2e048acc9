// Replacement for the mdm-shared library type com.garnolor.mdm.shared.handler.IHandlerRegistration.
package com.garnolor.mdm.shared.handler;

/**
 * Handle of a registered listener or handler.
 */
public interface IHandlerRegistration {

    /**
     * Unregisters the handler.
     */
    void removeHandler();
}
