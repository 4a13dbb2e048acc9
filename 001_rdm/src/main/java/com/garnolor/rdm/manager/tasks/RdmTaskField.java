/*
 * Holds the local and remote text of one field and decides at construction whether it counts as
 * changed.
 */
package com.garnolor.rdm.manager.tasks;

import com.garnolor.dqc.commons.util.reflect.ObjectUtils;

/**
 * Represents a value of one attribute of an entity/group/alias.
 */
public class RdmTaskField {
    private final String localValue;
    private final String remoteValue;
    private final boolean changed;

    public RdmTaskField(String localValue, String remoteValue, Object localExistenceValue, Object remoteExistenceValue) {
        super();
        this.localValue = localValue;
        this.remoteValue = remoteValue;
        // A change needs differing values and both existence values non-null. Example: local "A"
        // and remote "B" give true, but a null remote existence value gives false even though the
        // texts differ.
        this.changed = !ObjectUtils.objectsEqual(localValue, remoteValue) && localExistenceValue != null && remoteExistenceValue != null;
    }

    public String getLocalValue() {
        return localValue;
    }

    public String getRemoteValue() {
        return remoteValue;
    }

    public boolean isChanged() {
        return changed;
    }

}
