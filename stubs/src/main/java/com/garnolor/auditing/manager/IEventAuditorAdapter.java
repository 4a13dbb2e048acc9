// Replacement for the auditing library type com.garnolor.auditing.manager.IEventAuditorAdapter.
package com.garnolor.auditing.manager;

import com.garnolor.auditing.bus.ActionEvent;

/**
 * Turns an event into an audit entry.
 *
 * @param <T> data type of the events
 */
@FunctionalInterface
public interface IEventAuditorAdapter<T> {

    IAuditEntry asAuditEntry(ActionEvent<T> event);
}
