/*
 * Immutable row of a change listing, holding the entry name, the changed fields, the edit state,
 * the user, the from/to dates and two Long identifiers. A shared comparator orders these rows.
 */
package com.garnolor.rdm.manager.data;

import com.garnolor.mdm.shared.sql.CaseCapableString;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class RdmChangeRow {
    private final Date to;
    private final Date from;
    private final Long hcn;
    /**
     * Stored as given and returned as is, so later changes to the caller's list show here.
     */
    private final List<RdmChangedField> attrs;
    private final CaseCapableString username;
    private final String name; // of the entry
    private final RdmRowEditState status;
    private final Long gpk;

    public RdmChangeRow(String name, List<RdmChangedField> attrs, RdmRowEditState status, CaseCapableString username, Date from, Date to, Long gpk, Long hcn) {
        super();
        this.name = name;
        this.attrs = attrs;
        this.status = status;
        this.username = username;
        this.from = from;
        this.to = to;
        this.gpk = gpk;
        this.hcn = hcn;
    }

    public Date getTo() {
        return to;
    }

    public Date getFrom() {
        return from;
    }

    public List<RdmChangedField> getAttrs() {
        return attrs;
    }

    public CaseCapableString getUsername() {
        return username;
    }
    
    /**
     * Every key sorts in descending order because it compares r2 to r1: first hcn, then name, then
     * gpk. For example, rows with hcn 5 and 3 come out 5 then 3, and on equal hcn the name "b"
     * comes before "a". A null hcn, name or gpk throws NullPointerException when that key is
     * reached.
     */
    private static class MyComparator implements Comparator<RdmChangeRow> {

        @Override
        public int compare(RdmChangeRow r1, RdmChangeRow r2) {
            int fromCompared = r2.getHcn().compareTo(r1.getHcn());
            
            if (fromCompared != 0) return fromCompared;
            
            int nameCompared = r2.getName().compareTo(r1.getName());
            
            if (nameCompared != 0) return nameCompared;
            
            int idCompared = r2.getGpk().compareTo(r1.getGpk());
            
            return idCompared;
        }
        
    }

    /**
     * One stateless instance serves every caller of getComparator.
     */
    private static MyComparator COMPARATOR_INSTANCE = new MyComparator();

    public static Comparator<RdmChangeRow> getComparator() {
        return COMPARATOR_INSTANCE;
    }

    public String getName() {
        return name;
    }

    public RdmRowEditState getStatus() {
        return status;
    }

    public Long getGpk() {
        return gpk;
    }
    
    public Long getHcn() {
        return hcn;
    }

}
