/*
 * Monitored action for one SQL statement. The query text serves as both the action name and the
 * stored query, and the action has no path or arguments.
 */
package com.garnolor.rdm.monitoring.events;

import com.garnolor.rdm.monitoring.common.AbstractMonitoredAction;

public class RdmMonitoredStatementAction  extends AbstractMonitoredAction {

    private final String query;
    
    public RdmMonitoredStatementAction(String userName, String query) {
        super(query, null, userName);
        this.query = query;
    }

    public String getQuery() {
        return query;
    }
}
