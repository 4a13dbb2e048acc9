package com.garnolor.rdm.commons.types;

/**
 * Kind of edit applied to a record: an update, a deletion or an insertion.
 */
public enum RdmEditedState {
	/** changed existing record */
	CHANGED,
	/** deleted existing record */
	DELETED,
	/** inserted new record */
	NEW;
}
