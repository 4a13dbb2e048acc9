/*
 * Holds one historical version of a row: its field texts, the user recorded for it, and the from
 * and to dates that bound it. The array and dates are kept and returned as passed, without copies.
 */
package com.garnolor.rdm.manager.data;

import java.util.Date;

public class RdmHistoryRow {

    private final String[] fields;
    private final Date from;
    private final Date to;
    private final String username;

    public RdmHistoryRow(String[] fields, String username, Date from, Date to) {
        this.fields = fields;
        this.username = username;
        this.from = from;
        this.to = to;
    }

    public String[] getFields() {
        return fields;
    }

    public Date getFrom() {
        return from;
    }

    public Date getTo() {
        return to;
    }

    public String getUsername() {
        return username;
    }

}
