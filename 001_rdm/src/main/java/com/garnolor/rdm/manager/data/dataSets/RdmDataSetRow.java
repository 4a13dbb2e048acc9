/*
 * Row of a data set that keeps its fields as an ordered list of RdmField, built from column values
 * and looked up by field name, on top of the edit state, user and validity data held by
 * RdmRowBase.
 */
package com.garnolor.rdm.manager.data.dataSets;

import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.manager.data.RdmField;
import com.garnolor.rdm.manager.data.RdmRowBase;
import com.garnolor.rdm.manager.data.RdmRowEditState;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RdmDataSetRow extends RdmRowBase {

    private final List<RdmField> fields = new ArrayList<RdmField>();

    public RdmDataSetRow() {
        // Construction with all nulls yields an UNCHANGED row with no user, dates or hcn.
        this(null, null, null, null, null);
    }

    public RdmDataSetRow(RdmRowEditState editState, CaseCapableString username, Date from, Date to, Long hcn) {
        super(editState == null ? RdmRowEditState.UNCHANGED : editState, username);
        setFrom(from);
        setTo(to);
        setHcn(hcn);
    }

    public void addValue(IRdmDataSetColumn column, RdmDataSetColumnValue value, RdmDataSetColumnValue oldValue) {
        // A null value adds no field; otherwise oldValue is dereferenced too, and the new field is
        // appended after the existing ones even if a field of that name is already present.
        if (value != null) {
            getFields().add(new RdmField(column, value.getValue(), oldValue.getValue(), null));
        }
    }

    public List<RdmField> getFields() {
        return fields;
    }

    /**
     * Returns the first field whose name matches, so with duplicate names the later ones are
     * hidden; fieldName must not be null because equals is called on it.
     */
    public RdmField getField(String fieldName) {
        for (RdmField f : fields) {
            if (fieldName.equals(f.getName())) {
                return f;
            }
        }

        return null;
    }

    public boolean hasField(String fieldName) {
        for (RdmField f : fields) {
            if (fieldName.equals(f.getName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Joins all fields of the row into one string.
     */
    @Override
    public String toString() {
        // Each field is followed by the separator, e.g. fields a and b give "a|||b|||", and a row
        // with no fields gives an empty string.
        StringBuilder b = new StringBuilder();
        for (RdmField f : fields) {
            b.append(f).append("|||");
        }
        return b.toString();
    }


}
