// Replacement for the auditing library type com.garnolor.auditing.bus.IEventSessionDescription.
package com.garnolor.auditing.bus;

/**
 * Who caused an event, from where, doing what.
 */
public interface IEventSessionDescription {

    String getUsername();

    String getRemoteAddress();

    /**
     * @return name of the operation being done, or null
     */
    String getOperation();
}
