/*
 * Wraps a row changes provider together with one row gpk so callers fetch that row's changes by
 * user name alone; getChanges forwards the stored gpk and the user to the wrapped provider and
 * lets its security and execution exceptions pass through unchanged.
 */
package com.garnolor.rdm.manager.data.workflow;

import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.commons.exceptions.RdmExecException;
import com.garnolor.rdm.manager.data.RdmChanges;
import com.garnolor.rdm.manager.data.RdmSecurityException;

/**
 * Workflow changes provider bound to the gpk of one row.
 */
public class RdmSessionWorkflowChangesProvider {

    private final IRdmTableRowChangesProvider changesProvider;


    private final Long gpk;

    public RdmSessionWorkflowChangesProvider(IRdmTableRowChangesProvider changesProvider, Long gpk) {
        super();
        this.changesProvider = changesProvider;
        this.gpk = gpk;
    }

    public RdmChanges getChanges(CaseCapableString username) throws RdmExecException, RdmSecurityException, RdmException {
        return changesProvider.getChanges(gpk, username);
    }

}
