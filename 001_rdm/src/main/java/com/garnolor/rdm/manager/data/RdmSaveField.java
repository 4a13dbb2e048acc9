package com.garnolor.rdm.manager.data;

import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.mdm.shared.sql.RdmMNReferencesType;

/**
 * Field in update or insert data object for row to save.
 */
public class RdmSaveField {

    /** Updating value. */
    private Object value;
    /** New fk gid. */
    private Long fkGgid;
    /** New m:n gids. */
    private RdmMNReferencesType mnGgids;

    public RdmSaveField(Object value) {
        this(value, null, null);
    }

    public RdmSaveField(Object value, Long fkGgid, RdmMNReferencesType mnGids) {
        this.value = value;
        this.fkGgid = fkGgid;
        this.mnGgids = mnGids;
    }

    public RdmMNReferencesType getMnGgids() {
        return mnGgids;
    }

    public void setMnGgids(RdmMNReferencesType mnGids) {
        this.mnGgids = mnGids;
    }

    /**
     * Getter.
     * 
     * @return Value of value.
     */
    public Object getValue() {
        return value;
    }

    /**
     * Setter.
     * 
     * @param value New value of value.
     */
    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * Getter.
     * 
     * @return Value of fkGgid.
     */
    public Long getFkGgid() {
        return fkGgid;
    }

    /**
     * Setter.
     * 
     * @param fkGgid New value of fkGgid.
     */
    public void setFkGgid(Long fkGgid) {
        this.fkGgid = fkGgid;
    }

    @Override
    public String toString() {
        return toString("value", true);
    }

    /**
     * Example: value 5 with no fk gives value:'5' ggid:'NULL'. With writeFk false, only the first
     * part is written.
     */
    public String toString(String label, boolean writeFk) {
        StringBuilder b = new StringBuilder();
        b.append(label).append(":'").append(value == null ? "NULL" : value.toString()).append("'");
        if (writeFk) {
            b.append(" ggid:'").append(fkGgid == null ? "NULL" : fkGgid.toString()).append("'");
        }
        return b.toString();
    }

    /**
     * Merge field to current object. The current value is kept unless it is null.
     * 
     * @param f Field to merge
     */
    public void merge(RdmSaveField f) {
        // Only value is filled in; fkGgid and mnGgids are never taken from f. A null f changes
        // nothing.
        if (f != null) {
            if (value == null) {
                value = f.getValue();
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RdmSaveField)) {
            return false;
        }
        RdmSaveField oF = (RdmSaveField) obj;
        return ObjectUtils.objectsEqual(this.value, oF.value) && ObjectUtils.objectsEqual(this.fkGgid, oF.fkGgid)
                && ObjectUtils.objectsEqual(this.mnGgids, oF.mnGgids);
    }

    /**
     * Hashes only value. This stays consistent with equals, because equal fields always have equal
     * values.
     */
    @Override
    public int hashCode() {
        return this.value != null ? this.value.hashCode() : 0;
    }

    /**
     * Keeps the same fk gid and the same m:n references object, not a copy.
     */
    public RdmSaveField copy(Object newValue) {
        return new RdmSaveField(newValue, fkGgid, mnGgids);
    }
}
