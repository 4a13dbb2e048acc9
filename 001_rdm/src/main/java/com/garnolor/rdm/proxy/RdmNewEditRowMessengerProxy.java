/*
 * Edit-row messenger for a new row, adding a way to find the parent tables touched by the row's
 * new values.
 */
package com.garnolor.rdm.proxy;

import com.garnolor.rdm.manager.data.RdmEditRowMessenger;
import com.garnolor.rdm.manager.data.RdmSetOfTablesIds;

public class RdmNewEditRowMessengerProxy extends RdmEditRowMessengerProxy {

	public RdmNewEditRowMessengerProxy(RdmEditRowMessenger newRowMessenger, RdmEntityProxy table) {
		super(newRowMessenger, table);
	}

	/**
	 * Hands the messenger's new values to the entity so that it can collect the ids of the parent
	 * tables those values refer to.
	 */
	public RdmSetOfTablesIds getAffectedParentTablesIds() {
		return table.affectedParentTablesIds(editRowMessenger.getNewValues());
	}

}
