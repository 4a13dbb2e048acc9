/*
 * Sorts the fields of one row into several views for change reporting. Each addChange call builds
 * a single RdmChange from the field's value, hidden value, name and column label. That same
 * instance goes into every list it qualifies for, and the getters return the live lists.
 */
package com.garnolor.rdm.manager.data;

import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.manager.config.RdmDisplayMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RdmChanges {
    private final List<RdmChange> changes = new ArrayList<RdmChange>();
    private final List<RdmChange> labelFields = new ArrayList<RdmChange>(); 
    private final List<RdmChange> systemFields = new ArrayList<RdmChange>();
    private final List<RdmChange> nonSystemFields = new ArrayList<RdmChange>();
    private final List<RdmChange> allowedFields = new ArrayList<RdmChange>();
    /**
     * Null until setUsername is called; addChange does not touch it.
     */
    private CaseCapableString username;
    
    /**
     * Every field goes to allowedFields and to exactly one of systemFields or nonSystemFields. It
     * goes to changes only when the field reports a change, and to labelFields only when its
     * column displays as LABEL. Calling LABEL.equals keeps a null display mode from throwing.
     */
    public void addChange(RdmField f) {
        RdmChange field = new RdmChange(f.getValue(), f.getHiddenValue(), f.getName(), f.getColumn().getLabel());
        
        if (f.isChanged()) {
            changes.add(field);
        }
        
        allowedFields.add(field);
        if (RdmDisplayMode.LABEL.equals(f.getColumn().getDisplayMode())) {
            labelFields.add(field);
        }
        if (f.getColumn().isSystem()) {
 			systemFields.add(field);
 		} else {
 			nonSystemFields.add(field);
 		}
    }
    
    public Collection<RdmChange> getLabelFields() {
        return labelFields;
    }
    
    public Collection<RdmChange> getChanges() {
        return changes;
    }

    public List<RdmChange> getAllowedFields() {
        return allowedFields;
    }

	public List<RdmChange> getSystemFields() {
		return systemFields;
	}

	public List<RdmChange> getNonSystemFields() {
		return nonSystemFields;
	}

	public CaseCapableString getUsername() {
		return username;
	}

	public void setUsername(CaseCapableString username) {
		this.username = username;
	}
    
}
