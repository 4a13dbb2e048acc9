/*
 * Gathers one row's values for saving: a map from column to save field, plus a map from
 * reference-column name to gid. Both maps start empty, and the getters hand them out directly, so
 * callers that change them change this object.
 */
package com.garnolor.rdm.manager.data;

import java.util.HashMap;
import java.util.Map;

/**
 * Data object for row to save.
 */
public class RdmRowToSaveData {

    private final Map<IRdmColumn, RdmSaveField> fields;
    private final Map<String, Long> attributes;

    public RdmRowToSaveData() {
        this.fields = new HashMap<IRdmColumn, RdmSaveField>();
        attributes = new HashMap<String, Long>();
    }

    public Map<IRdmColumn, RdmSaveField> getFields() {
        return fields;
    }

    /**
     * Re-keys fields by column name; if two columns share a name, only one entry survives, chosen
     * by HashMap iteration order.
     */
    public Map<String, RdmSaveField> getStringFields() {
        Map<String, RdmSaveField> convertedFields = new HashMap<String, RdmSaveField>();
        for (Map.Entry<IRdmColumn, RdmSaveField> sf : fields.entrySet()) {
            convertedFields.put(sf.getKey().getName(), sf.getValue());
        }
        return convertedFields;
    }

    public void add(IRdmColumn column, RdmSaveField value) {
        this.fields.put(column, value);
    }

    public void addAttribute(String refColumnName, Long gid) {
        this.attributes.put(refColumnName, gid);
    }

    public Map<String, Long> getAttributes() {
        return attributes;
    }

}
