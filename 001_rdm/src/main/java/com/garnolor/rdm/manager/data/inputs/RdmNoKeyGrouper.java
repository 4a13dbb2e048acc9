/*
 * Handles grouping when no grouping key exists, by delegating both steps to a grouper SPI. The SPI
 * is created once from the persistence factory in the constructor. group asks it to update the
 * non-unique key over the representants and input tables and returns false every time.
 * createRepresentants builds the SPI's no-key insert from the inherited table, column, SQL and
 * parameter fields and runs it if one is returned.
 */
package com.garnolor.rdm.manager.data.inputs;

import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.persistence.IRdmGrouperSpi;
import com.garnolor.rdm.manager.persistence.IRdmPersistenceFactory;

/**
 * Grouper used when no grouping key is available.
 */
public class RdmNoKeyGrouper extends RdmAbstractGrouper implements IRdmGrouper {

	/**
	 * Created in the constructor and used by both group and createRepresentants.
	 */
	private IRdmGrouperSpi grouperSpi;
	
	private final IRdmTableNaturalColumn editStateColumn;

	public RdmNoKeyGrouper(IRdmPersistenceFactory persistenceFactory,
			IRdmTableNaturalColumn editStateColumn) {
		super();
		this.editStateColumn = editStateColumn;
		this.grouperSpi = persistenceFactory.createGrouperSpi();
	}

	@Override
	public boolean group(IRdmTransaction tran, boolean incremental,
			RdmSession session,
			IRdmServerMessages<RdmMessageTO> serverMessages) {
		// Runs under the session user's name, so any per-user representants are updated for that
		// user.
		grouperSpi.updateNonUniqueKey(tran, representantsTable, editStateColumn, inputTables, session.getUsername());
		return false;
	}

	private void insertRepresentants(IRdmTransaction tran, boolean grouped, boolean incremental, CaseCapableString username) {
		IRdmExecute insert = grouperSpi.createNoKeyInsertRepresentants(tran, inputTables, representantsTable, gpkColumn, 
				nonGeneratedDataColumns, sql, ggidColumn, username, editStateColumn, sqlParameters);
		// The SPI may return null, in which case there is nothing to run.
		if (insert != null) {
			insert.execute();
		}
	}

	@Override
	public void createRepresentants(IRdmTransaction tran,
			boolean incremental, CaseCapableString username, IRdmServerMessages<RdmMessageTO> serverMessages) {
		// Passes grouped as true and incremental as false, whatever incremental value the caller
		// gave.
		insertRepresentants(tran, true, false, username);
	}
}
