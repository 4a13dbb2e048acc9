package com.garnolor.rdm.manager;

import com.garnolor.rdm.manager.data.RdmChangeRow;

import java.util.Collection;
import java.util.TreeSet;

/**
 * Result of a changeset call with list of changed rows in table.
 */
public class RdmChangeRowsResult {

    /**
     * Rows equal under the comparator collapse into one entry. getRows exposes this live set in
     * comparator order.
     */
    private final TreeSet<RdmChangeRow> rows = new TreeSet<>(RdmChangeRow.getComparator());

    public Collection<RdmChangeRow> getRows() {
        return rows;
    }

    public void addRows(Collection<RdmChangeRow> rows) {
        this.rows.addAll(rows);
    }

    public int size() {
        return rows.size();
    }
}
