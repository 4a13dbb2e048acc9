/*
 * Describes one row as the proxy layer presents it. It exposes flags for the allowed actions
 * (edit, delete, undo, confirm, return to edit), the row's identity and primary key, a validity
 * period, workflow state, tags, validation messages and access to fields by column name. The row
 * label is the only value callers can set.
 */
package com.garnolor.rdm.proxy;

import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.data.RdmField;
import com.garnolor.rdm.manager.data.RdmRowEditState;

import java.util.Collection;
import java.util.Date;
import java.util.List;

public interface IRdmRowProxy {

    public boolean isEditable();

    public boolean isDeleteable();

    public boolean isUndoable();

    public boolean isMoveToConfirm();

    public boolean isReturnToEdit();

    /**
     * Redeclared from Object, so an implementation may inherit or override it.
     */
    public int hashCode();

    public RdmRowEditState getStatus();

    public CaseCapableString getUsername();
    
    public List<RdmField> getFields();
    
    public List<RdmField> getAllFields();

    public RdmField[] getLabel();

    public long getId();

    public long getGId();

    public RdmField getField(String column);

    public boolean hasField(String column);

    public Date getFrom();

    public Date getTo();

    public String getWorkflowStateName();
    
    public List<RdmMessageTO> getValidationMessages();

    public Object getSystemValue(IRdmTableNaturalColumn systemColumn);

    public Collection<String> getTags();

    public Long getHcn();

    public Boolean getValid();

    public String getRowLabel();

    public void setRowLabel(String rowLabel);

    public String getPrimaryKeySerializedValue();
}
