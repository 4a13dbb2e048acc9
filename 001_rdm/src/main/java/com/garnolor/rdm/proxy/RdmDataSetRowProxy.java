/*
 * Presents one data set row through IRdmRowProxy as a read-only row. Only status, username,
 * fields, field lookup and the from/to dates come from the wrapped row. Every action flag is false
 * and both ids are 0. Workflow state, label, hcn and primary key are null, with empty messages and
 * tags, so data set rows cannot be edited or told apart by id.
 */
package com.garnolor.rdm.proxy;

import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.data.RdmField;
import com.garnolor.rdm.manager.data.RdmRowEditState;
import com.garnolor.rdm.manager.data.dataSets.RdmDataSetRow;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Data set row proxy.
 *
 */
public class RdmDataSetRowProxy implements IRdmRowProxy {

    private RdmDataSetRow row;
    
    public RdmDataSetRowProxy(RdmDataSetRow row) {
        this.row = row;
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean isEditable() {
        // Every action check (edit, delete, undo, move to confirm, return to edit) returns false,
        // so no row action is offered.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isDeleteable() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isUndoable() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isMoveToConfirm() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isReturnToEdit() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public RdmRowEditState getStatus() {
        return row.getStatus();
    }

    /**
     * {@inheritDoc}
     */
    public CaseCapableString getUsername() {
        return row.getUsername();
    }

    /**
     * {@inheritDoc}
     */
    public List<RdmField> getFields() {
        // This returns null while getAllFields returns the row's fields, so callers must use
        // getAllFields or handle null here.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public List<RdmField> getAllFields() {
        return row.getFields();
    }

    /**
     * {@inheritDoc}
     */
    public RdmField[] getLabel() {
        // An empty array is returned, not null, so callers can iterate it safely.
        return new RdmField[]{};
    }

    /**
     * {@inheritDoc}
     */
    public long getId() {
        // Every data set row reports id 0, and getGId also returns 0.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public long getGId() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public RdmField getField(String name) {
        return row.getField(name);
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasField(String name) {
        return row.hasField(name);
    }

    /**
     * {@inheritDoc}
     */
    public Date getFrom() {
        return row.getFrom();
    }

    /**
     * {@inheritDoc}
     */
    public Date getTo() {
        return row.getTo();
    }

    public String getWorkflowStateName() {
        return null;
    }

    public List<RdmMessageTO> getValidationMessages() {
        return Collections.emptyList();
    }

    /**
     * Rows always count as valid and carry no validation messages.
     */
    public Boolean getValid() {
        return true;
    }

    public Object getSystemValue(IRdmTableNaturalColumn columnName) {
        return null;
    }
    public Collection<String> getTags(){
        return Collections.emptySet();
    }

    @Override
    public Long getHcn() {
        return null;
    }

    @Override
    public String getRowLabel() {
        return null;
    }

    /**
     * The value is dropped, so getRowLabel keeps returning null.
     */
    @Override
    public void setRowLabel(String rowLabel) {

    }

    @Override
    public String getPrimaryKeySerializedValue() {
        return null;
    }

}
