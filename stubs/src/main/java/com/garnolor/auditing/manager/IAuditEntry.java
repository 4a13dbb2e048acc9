// Replacement for the auditing library type com.garnolor.auditing.manager.IAuditEntry.
package com.garnolor.auditing.manager;

import java.util.Date;
import java.util.Map;

/**
 * One audited event as the audit writers see it.
 */
public interface IAuditEntry {

    String getUsername();

    Date getDate();

    Map<String, Object> getAttributes();

    String getOperation();

    /**
     * @return name of the event type
     */
    String getType();

    String getRemoteAddress();
}
