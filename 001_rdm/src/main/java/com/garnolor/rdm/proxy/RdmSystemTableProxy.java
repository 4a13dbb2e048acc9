/*
 * Exposes a system table through the operation context. It lists the dominant tables as table
 * proxies and fetches new changes for one of them, using that table's security filter, the user's
 * session and the manager held by the context.
 */
package com.garnolor.rdm.proxy;

import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.manager.RdmChangeRowsResult;
import com.garnolor.rdm.manager.data.systems.RdmSystemTable;

import java.util.ArrayList;
import java.util.Collection;

public class RdmSystemTableProxy {

    private final RdmSystemTable systemTable;
    private final RdmOperationContext context;

    public RdmSystemTableProxy(RdmSystemTable systemTable, RdmOperationContext context) {
        this.systemTable = systemTable;
        this.context = context;
    }

    /**
     * A dominant table that the context does not return as a proxy is left out, so the result may
     * hold fewer tables than the system table lists.
     */
    public Collection<RdmTableProxy> getTables() throws RdmException {
        Collection<RdmTableProxy> tableProxies = new ArrayList<>();
        for(RdmSystemTable.RdmSystemDominantTable t: systemTable.getTables()){
            RdmTableProxy tableProxy = context.getTable(t.getName(), false);
            if(tableProxy != null){
                tableProxies.add(tableProxy);
            }
        }
        return tableProxies;
    }

    public RdmChangeRowsResult getNewChanges(int offset, int count, long[] outCount, String tableName) throws RdmException {
        // This lookup uses the one-argument getTable, and the result is used without a null check,
        // unlike in getTables.
        RdmTableProxy table = context.getTable(tableName);
        // Passes false to createSecurityFilter, along with the caller's paging and the outCount
        // output array.
        return systemTable.getNewChanges(offset, count, outCount, tableName, table.createSecurityFilter(false), context.getSecurityUser().getSession(), context.getManager());
    }

}
