// Replacement for the auditing library type com.garnolor.auditing.handlers.HandlersCollection.
package com.garnolor.auditing.handlers;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps handler registrations to remove them all at once.
 */
public class HandlersCollection {

    private final List<IHandlerRegistration> registrations = new ArrayList<>();

    public HandlersCollection() {
    }

    public synchronized void add(IHandlerRegistration registration) {
        registrations.add(registration);
    }

    /**
     * Removes every kept handler and forgets them.
     */
    public synchronized void dispose() {
        for (IHandlerRegistration r : registrations) {
            r.removeHandler();
        }
        registrations.clear();
    }
}
