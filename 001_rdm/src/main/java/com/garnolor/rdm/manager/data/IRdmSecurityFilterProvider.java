/*
 * Per-table security: a read filter plus delete, edit, confirm and return-to-edit permission
 * checks.
 */
package com.garnolor.rdm.manager.data;

public interface IRdmSecurityFilterProvider {

	RdmSecurityFilter getSecurityFilter(RdmTable rdmTable);
	
	boolean canDelete(RdmTable natTable);
	
	boolean canEdit(RdmTable natTable);
	
	boolean canConfirm(RdmTable natTable);
	
	boolean canReturnToEdit(RdmTable natTable);
}
