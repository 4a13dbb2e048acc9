/*
 * Records one row that failed during confirm, keeping only the row's gpk and the message of the
 * exception that caused the failure.
 */
package com.garnolor.rdm.manager.data;

import com.garnolor.rdm.commons.exceptions.RdmExecException;

/**
 *  Row with error during confirm operation
 */
public class RdmConfirmRow {
    private final String msg;
    private final Long id;

    public RdmConfirmRow(RdmRow row, RdmExecException e) {
        this.id = row.getGpk();
        this.msg = e.getMessage();
    }
    public Long getId() {
        return id;
    }
    public  String getMsg() {
        return msg;
    }
}
