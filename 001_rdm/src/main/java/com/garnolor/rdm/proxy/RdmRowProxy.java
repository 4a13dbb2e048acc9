/*
 * Read-only view of one data row for clients. It works out the user's edit, delete, undo, confirm
 * and return-to-edit rights once, when it is built, by asking the owning result set, and gives all
 * other row data straight from the wrapped row. The only mutable state is an optional display
 * label, which the result set sets for labeled rows after construction.
 */
package com.garnolor.rdm.proxy;

import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.data.RdmField;
import com.garnolor.rdm.manager.data.RdmRow;
import com.garnolor.rdm.manager.data.RdmRowEditState;

import java.util.Collection;
import java.util.Date;
import java.util.List;

public class RdmRowProxy implements IRdmRowProxy {

	private final RdmRow row;
	/**
	 * Fixed at construction; a later change to the row or to permissions is not reflected.
	 */
	private final boolean editable;
	/**
	 * Null unless the result set or a caller sets it.
	 */
	private String rowLabel;
	private final boolean deleteable;
	private final boolean undoable;
	private final boolean moveToConfirm;
	private final boolean returnToEdit;



	/* (non-Javadoc)
	 * @see com.garnolor.rdm.proxy.IRdmRowProxy#isEditable()
	 */
	@Override
	public boolean isEditable() {
		return editable;
	}

	/* (non-Javadoc)
	 * @see com.garnolor.rdm.proxy.IRdmRowProxy#isDeleteable()
	 */
	@Override
	public boolean isDeleteable() {
		return deleteable;
	}

	/* (non-Javadoc)
	 * @see com.garnolor.rdm.proxy.IRdmRowProxy#isUndoable()
	 */
	@Override
	public boolean isUndoable() {
		return undoable;
	}

	/* (non-Javadoc)
	 * @see com.garnolor.rdm.proxy.IRdmRowProxy#isMoveToConfirm()
	 */
	@Override
	public boolean isMoveToConfirm() {
		return moveToConfirm;
	}

	/* (non-Javadoc)
	 * @see com.garnolor.rdm.proxy.IRdmRowProxy#isReturnToEdit()
	 */
	@Override
	public boolean isReturnToEdit() {
		return returnToEdit;
	}

	/**
	 * Must be called with a result set whose table name and user are already set, since the five
	 * permission checks go through it.
	 */
	public RdmRowProxy(RdmRow row, RdmResultSetProxy resultSet) {
		this.row = row;
		// Editing and deleting also need the row not to be read-only. For example, canEditRow true
		// on a read-only row still gives editable false.
		editable = resultSet.canEditRow(row) && !row.isReadOnly();
		deleteable = resultSet.canDeleteRowTable(row) && !row.isReadOnly();
		// Undo, move-to-confirm and return-to-edit depend only on the user's rights and ignore the
		// row's read-only flag.
		undoable = resultSet.canUndoRow(row);
		moveToConfirm = resultSet.canMoveToConfirm(row);
		returnToEdit = resultSet.canReturnToEdit(row);
	}

	@Override
	public int hashCode() {
		// The hash comes only from the wrapped row, so two proxies of the same row hash alike
		// whatever their permission flags.
		return row.hashCode();
	}

	/* (non-Javadoc)
	 * @see com.garnolor.rdm.proxy.IRdmRowProxy#getStatus()
	 */
	@Override
	public RdmRowEditState getStatus() {
		return row.getStatus();
	}

	/* (non-Javadoc)
	 * @see com.garnolor.rdm.proxy.IRdmRowProxy#getUsername()
	 */
	@Override
	public CaseCapableString getUsername() {
		return row.getUsername();
	}

	@Override
	public String toString() {
		// Row text followed by the five permission flags, one per line, each line ending with a
		// newline.
		String text = row.toString() + "\neditable:" + this.editable + "\ndeleteable:" + this.deleteable + "\nundoable:" + this.undoable + "\nmoveToConfirm:" + this.moveToConfirm + "\nreturnToEdit:" + this.returnToEdit +"\n";
		return text;
	}

	/* (non-Javadoc)
	 * @see com.garnolor.rdm.proxy.IRdmRowProxy#getFields()
	 */
	@Override
	public List<RdmField> getFields() {
		return row.getFields();
	}

	/* (non-Javadoc)
	 * @see com.garnolor.rdm.proxy.IRdmRowProxy#getAllFields()
	 */
	@Override
	public List<RdmField> getAllFields() {
		return row.getAllFields();
	}


	/* (non-Javadoc)
	 * @see com.garnolor.rdm.proxy.IRdmRowProxy#getLabel()
	 */
	@Override
	public RdmField[] getLabel() {
		return row.getLabel();
	}

	/* (non-Javadoc)
	 * @see com.garnolor.rdm.proxy.IRdmRowProxy#getId()
	 */
	@Override
	public long getId() {
		// The id is the row's gpk value.
		return row.getGpk();
	}

	/* (non-Javadoc)
	 * @see com.garnolor.rdm.proxy.IRdmRowProxy#getGId()
	 */
	@Override
	public long getGId() {
		// A row without a ggid reports 0 rather than null.
		Long gid = row.getGgid();
		return gid != null ? gid : 0;
	}

	/* (non-Javadoc)
	 * @see com.garnolor.rdm.proxy.IRdmRowProxy#getField(java.lang.String)
	 */
	@Override
	public RdmField getField(String name) {
		return row.getField(name);
	}

	/* (non-Javadoc)
	 * @see com.garnolor.rdm.proxy.IRdmRowProxy#hasField(java.lang.String)
	 */
	@Override
	public boolean hasField(String name) {
		return row.hasField(name);
	}

	/* (non-Javadoc)
	 * @see com.garnolor.rdm.proxy.IRdmRowProxy#getFrom()
	 */
	@Override
	public Date getFrom() {
		return row.getFrom();
	}

	/* (non-Javadoc)
	 * @see com.garnolor.rdm.proxy.IRdmRowProxy#getTo()
	 */
	@Override
	public Date getTo() {
		return row.getTo();
	}

	/* (non-Javadoc)
	 * @see com.garnolor.rdm.proxy.IRdmRowProxy#getWorkflowStateName()
	 */
	@Override
	public String getWorkflowStateName() {
		return row.getWorkflowStateName();
	}

	/* (non-Javadoc)
	 * @see com.garnolor.rdm.proxy.IRdmRowProxy#getValidationMessages()
	 */
	@Override
	public List<RdmMessageTO> getValidationMessages() {
		return row.getValidationMessages();
	}

	/* (non-Javadoc)
	 * @see com.garnolor.rdm.proxy.IRdmRowProxy#getValid()
	 */
	@Override
	public Boolean getValid() {
		return row.getValid();
	}

	/* (non-Javadoc)
	 * @see com.garnolor.rdm.proxy.IRdmRowProxy#getSystemValue(com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn)
	 */
	@Override
	public Object getSystemValue(IRdmTableNaturalColumn columnName) {
		// Dereferences the system field right away, so the row must have a field for this column.
		return row.getSystemField(columnName).getValue();
	}

	/* (non-Javadoc)
	 * @see com.garnolor.rdm.proxy.IRdmRowProxy#getTags()
	 */
	@Override
	public Collection<String> getTags() {
		return row.getTags();
	}

	/* (non-Javadoc)
	 * @see com.garnolor.rdm.proxy.IRdmRowProxy#getHcn()
	 */
	@Override
	public Long getHcn() {
		return row.getHcn();
	}

    /**
     * Label assigned after construction. It is not taken from the row itself.
     */
    @Override
    public String getRowLabel() {
        return rowLabel;
    }

    @Override
    public void setRowLabel(String rowLabel) {
        this.rowLabel = rowLabel;
    }

	@Override
	public String getPrimaryKeySerializedValue() {
		return row.getPrimaryKeySerializedValue();
	}
}
