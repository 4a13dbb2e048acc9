package com.garnolor.rdm.manager.data;

import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.data.validations.RdmValidationResultContainer;
import com.garnolor.rdm.manager.data.workflow.RdmWorkflowState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A single row in a table.
 *
 *
 */
public class RdmRow extends RdmRowBase {
	/**
	 * Value of a table column kept apart from the displayed fields and looked up by column.
	 */
	public static class RdmSystemField {
		private IRdmTableNaturalColumn column;
		private Object value;

		private RdmSystemField(IRdmTableNaturalColumn column, Object value) {
			super();
			this.column = column;
			this.value = value;
		}

		public IRdmTableNaturalColumn getColumn() {
			return column;
		}

		public Object getValue() {
			return value;
		}
	}

	private final Long gpk;
	private final Long ggid;
	private final RdmWorkflowState state;
	/**
	 * Holds only the fields added as allowed; allFields holds every added field.
	 */
	private final RdmRowData fields = new RdmRowData();
	private final RdmRowData allFields = new RdmRowData();
	private final List<RdmSystemField> systemFields = new ArrayList<>();
	private final String workflowStateName;
	private final List<RdmMessageTO> validationMessages;
	private final Boolean valid;
	private final Set<String> tags = new HashSet<>();
	private String primaryKeySerializedValue;

	/**
	 * Constructor for RdmRow.
	 *
	 * @param gpk Long
	 * @param ggid Long
	 * @param status RdmRowEditState
	 * @param usernameLocked CaseCapableString
	 */
	public RdmRow(Long gpk, Long ggid, RdmRowEditState status, CaseCapableString usernameLocked) {
		// A bare null cannot bind to the boolean overload, so this calls the validation-container
		// constructor, and valid stays null.
		this(gpk, ggid, status, usernameLocked, RdmWorkflowState.NONE, null, null);
	}

	/**
	 * Method addField.
	 *
	 * @param f RdmField
	 * @param allowed boolean
	 */
	public void addField(RdmField f, boolean allowed) {
		// Disallowed fields still go into allFields, so getFields and getAllFields can differ.
		if (allowed) {
			fields.add(f);
		}
		getAllFields().add(f);
	}

	public void addSystemField(IRdmTableNaturalColumn column, Object value) {
		systemFields.add(new RdmSystemField(column, value));
	}

	/**
	 * Constructor for RdmRow.
	 *
	 * @param gpk Long
	 * @param ggid Long
	 * @param status RdmRowEditState
	 * @param usernameLocked CaseCapableString
	 * @param state RdmWorkflowState
	 * @param workflowStateName String
	 * @param valid boolean
	 */
	public RdmRow(Long gpk, Long ggid, RdmRowEditState status, CaseCapableString usernameLocked, RdmWorkflowState state,
			String workflowStateName, boolean valid) {
		super(status, usernameLocked);
		this.gpk = gpk;
		this.ggid = ggid;
		this.state = state;
		this.workflowStateName = workflowStateName;
		this.validationMessages = null;
		this.valid = valid;

	}

	/**
	 * Constructor for RdmRow.
	 *
	 * @param gpk Long
	 * @param ggid Long
	 * @param status RdmRowEditState
	 * @param usernameLocked CaseCapableString
	 * @param state RdmWorkflowState
	 * @param workflowStateName String
	 * @param validationState RdmValidationResultContainer
	 */
	public RdmRow(Long gpk, Long ggid, RdmRowEditState status, CaseCapableString usernameLocked, RdmWorkflowState state,
			String workflowStateName, RdmValidationResultContainer validationState) {
		super(status, usernameLocked);
		this.gpk = gpk;
		this.ggid = ggid;
		this.state = state;
		this.workflowStateName = workflowStateName;
		// A missing container leaves both messages and valid null, so valid has three values:
		// true, false and null for "not validated".
		this.validationMessages = validationState != null ? validationState.getGlobalMessages() : null;
		if (validationState == null) {
			this.valid = null;
		} else {
			// Only the global messages decide validity. Example: zero global messages gives true,
			// one gives false.
			this.valid = validationMessages.size() == 0;
		}

	}

	/**
	 * Method getGpk.
	 *
	 * @return Long
	 */
	public Long getGpk() {
		return gpk;
	}

	/**
	 * Method getWorkflowState.
	 *
	 * @return RdmWorkflowState
	 */
	public RdmWorkflowState getWorkflowState() {
		return state;
	}

	/**
	 * Method getLabel.
	 *
	 * @return RdmField[]
	 */
	public RdmField[] getLabel() {
		return fields.getLabel();
	}

	/**
	 * Method getFields.
	 *
	 * @return List<RdmField>
	 */
	public List<RdmField> getFields() {
		return fields.getFields();
	}

	/**
	 * Method hasField.
	 *
	 * @param name String
	 * @return boolean
	 */
	public boolean hasField(String name) {
		return fields.hasField(name);
	}

	/**
	 * Method getField.
	 *
	 * @param name String
	 * @return RdmField
	 */
	public RdmField getField(String name) {
		return fields.getField(name);

	}

	/**
	 * Throws rather than returning null when no system field has this column.
	 */
	public RdmSystemField getSystemField(IRdmTableNaturalColumn name) {
		for (RdmSystemField sys : systemFields) {
			if (sys.getColumn().equals(name)) {
				return sys;
			}
		}
		throw new IllegalStateException("Internal error, cannot find system field '" + name + "'.");
	}

	public String getWorkflowStateName() {
		return workflowStateName;
	}

	public List<RdmMessageTO> getValidationMessages() {
		return validationMessages;
	}

	public Boolean getValid() {
		return valid;
	}

	@Override
	public String toString() {
		String b = fields.toString() + "\n" + "gpk:" + gpk + " ggid:" + ggid + "\n" + "workflow state:"
				+ (state == null ? null : state.toString()) + " edit state:" + getStatus() + "\n" + "valid:" + getValid()
				+ " username:" + getUsername() + "\n" + "from:" + getFrom() + " to:" + getTo() + "\n";
		return b;
	}

	/**
	 * Method getAllFields.
	 *
	 * @return List<RdmField>
	 */
	public List<RdmField> getAllFields() {
		return allFields.getFields();
	}

	/**
	 * Method setTags.
	 *
	 * @param tags List<String>
	 */
	public void setTags(List<String> tags) {
		// A null list clears the tags.
		this.tags.clear();
		if (tags != null) {
			this.tags.addAll(tags);
		}
	}

	/**
	 * Method getTags.
	 *
	 * @return Set<String>
	 */
	public Set<String> getTags() {
		// Returns the live set, so changes made by callers change this row's tags.
		return tags;
	}

	/**
	 * Method isReadOnly.
	 *
	 * @return boolean
	 */
	public boolean isReadOnly() {
		// Only EDITED and NONE rows can be edited; every other workflow state is read-only.
		switch (state) {
			case EDITED:
			case NONE:
				return false;
			default:
				return true;
		}
	}

	/**
	 * Method getGgid.
	 *
	 * @return Long
	 */
	public Long getGgid() {
		return ggid;
	}

	public void computeSerializePrimaryKeyValue(RdmTableRowSerializator serializator) {
		// A null serializator keeps the value set earlier, or null if none was.
		if (serializator != null) {
			primaryKeySerializedValue = serializator.serialize(this);
		}
	}

	public String getPrimaryKeySerializedValue() {
		return primaryKeySerializedValue;
	}
}
