// Replacement for the mdm-shared library type com.garnolor.mdm.shared.sql.RdmMNReferencesType.
package com.garnolor.mdm.shared.sql;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Value of an M:N reference column: the ids of the referenced rows, without duplicates, in the
 * order they were added.
 */
public class RdmMNReferencesType implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Set<Long> ids = new LinkedHashSet<>();

    public RdmMNReferencesType() {
    }

    public RdmMNReferencesType(Set<Long> ids) {
        this((Collection<Long>) ids);
    }

    public RdmMNReferencesType(Collection<Long> ids) {
        if (ids != null) {
            this.ids.addAll(ids);
        }
    }

    /**
     * The ids in order; the live set, so it reflects later changes.
     */
    public Set<Long> getIds() {
        return ids;
    }

    /**
     * Appends the other value's ids that are not present yet.
     */
    public void add(RdmMNReferencesType other) {
        if (other != null) {
            ids.addAll(other.ids);
        }
    }

    /**
     * Removes the other value's ids.
     */
    public void delete(RdmMNReferencesType other) {
        if (other != null) {
            ids.removeAll(other.ids);
        }
    }

    /**
     * Replaces all ids by the given ones, in the given order.
     */
    public void set(List<Long> newIds) {
        ids.clear();
        if (newIds != null) {
            ids.addAll(newIds);
        }
    }

    public int size() {
        return ids.size();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RdmMNReferencesType && ids.equals(((RdmMNReferencesType) o).ids);
    }

    @Override
    public int hashCode() {
        return ids.hashCode();
    }

    @Override
    public String toString() {
        return ids.toString();
    }
}
