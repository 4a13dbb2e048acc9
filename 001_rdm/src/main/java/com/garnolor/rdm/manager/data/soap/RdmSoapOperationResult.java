/*
 * Adds an untyped response object to the scheduler's operation result; callers must cast what
 * getResponse returns.
 */
package com.garnolor.rdm.manager.data.soap;

import com.garnolor.rdm.manager.RdmOperationsScheduler;

public class RdmSoapOperationResult extends RdmOperationsScheduler.RdmOperationResult {
    private Object response;

    public void setResponse(Object response) {
        this.response = response;
    }

    public Object getResponse() {
        return this.response;
    }
}
