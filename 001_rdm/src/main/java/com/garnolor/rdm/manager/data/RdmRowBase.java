package com.garnolor.rdm.manager.data;

import com.garnolor.mdm.shared.sql.CaseCapableString;

import java.util.Date;

/**
 * State shared by table rows and data set rows: the edit state, the user holding the row, the
 * validity interval of the history version the row was read from and its confirm number (hcn).
 * The interval and hcn stay null until set.
 */
public abstract class RdmRowBase {
    private final RdmRowEditState status;
    private final CaseCapableString username;
    private Date from;
    private Date to;
    private Long hcn;

    protected RdmRowBase(RdmRowEditState status, CaseCapableString username) {
        this.status = status;
        this.username = username;
    }

    public RdmRowEditState getStatus() {
        return status;
    }

    /**
     * The user the row is locked by, or null when nobody edits it.
     */
    public CaseCapableString getUsername() {
        return username;
    }

    public Date getFrom() {
        return from;
    }

    public void setFrom(Date from) {
        this.from = from;
    }

    public Date getTo() {
        return to;
    }

    public void setTo(Date to) {
        this.to = to;
    }

    public Long getHcn() {
        return hcn;
    }

    public void setHcn(Long hcn) {
        this.hcn = hcn;
    }
}
