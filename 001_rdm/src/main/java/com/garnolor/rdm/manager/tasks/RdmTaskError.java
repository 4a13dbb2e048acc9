/*
 * Holds one error reported for a task run: an HCN, a primary key and an error text, all set once
 * in the constructor.
 */
package com.garnolor.rdm.manager.tasks;

public class RdmTaskError {
    private final String error;
    private final Long hcn;
    private final Long pk;

    public String getError() {
        return error;
    }

    public Long getHcn() {
        return hcn;
    }

    public Long getPk() {
        return pk;
    }

    public RdmTaskError(Long hcn, Long pk, String error) {
        super();
        this.hcn = hcn;
        this.pk = pk;
        this.error = error;
    }


}
