package com.garnolor.rdm.commons.types;

/**
 * Action to take when a record is moved to edit, from a plain edit up to confirmation.
 */
public enum RdmMoveToEditActionType {
	/** change action to EDIT */
	EDIT,
	/** move action to CONFIRM status */
	MOVE_TO_CONFIRM,
	/** confirm action */
	CONFIRM;
}
