package com.garnolor.rdm.manager.data.workflow;

import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.commons.exceptions.RdmExecException;
import com.garnolor.rdm.manager.data.RdmChanges;
import com.garnolor.rdm.manager.data.RdmSecurityException;

/**
 * Provides {@link com.garnolor.rdm.manager.data.RdmChanges} of one row.
 */
public interface IRdmTableRowChangesProvider {

    /**
     * Get changes of the row with the given gpk.
     *
     * @param gpk      gpk of the row
     * @param username user to check access
     * @return changes
     * @throws RdmExecException     sql exception
     * @throws RdmSecurityException if the user is not permitted to call this operation
     * @throws RdmException     invalid action
     */
    RdmChanges getChanges(Long gpk, CaseCapableString username) throws RdmExecException, RdmSecurityException, RdmException;

}
