/*
 * Bundles the table filter, security filter, row selection info and entity that bound a bulk
 * operation. The constructors that take gpks narrow the given filter in place by adding a gpk-in
 * condition, so the caller's filter object changes too. fillIdsIntoAuxTable passes the selector to
 * its entity, which fills the matching gpks into an auxiliary table within the given transaction.
 */
package com.garnolor.rdm.manager.data;

import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.manager.IRdmAuxiliaryGpksTableHandle;
import com.garnolor.rdm.manager.RdmSession;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Defines boundaries of bulk rdm operation
 */
public class RdmBulkOperationSelector {


	private final RdmTableFilter filter;
	private final RdmSecurityFilter securityFilter;
	private final RdmRowSelectionInfo rsi;
	private final RdmEntity entity;

	public RdmBulkOperationSelector(Long gpk, RdmTableFilter filter,
			RdmSecurityFilter securityFilter, RdmRowSelectionInfo rsi,
			RdmEntity entity) {
		// A single gpk becomes a one-element list and then follows the collection constructor.
		this(createIds(gpk), filter, securityFilter, rsi, entity);
	}

	private static Collection<Long> createIds(Long gpk) {
		Collection<Long> gpks = new ArrayList<Long>();
		gpks.add(gpk);
		return gpks;
	}
	public RdmBulkOperationSelector(Collection<Long> gpks, RdmTableFilter filter,
			RdmSecurityFilter securityFilter, 	RdmRowSelectionInfo rsi , RdmEntity entity) {
		super();

		this.filter = filter;
		this.securityFilter = securityFilter;
		this.rsi = rsi;

		// Null gpks add no id restriction; otherwise the filter must be non-null because it is
		// changed here.
		if (gpks != null) {
			filter.addGpksIn(gpks);
		}
		this.entity = entity;
	}

	/**
	 * Uses the filter exactly as given, with no gpk restriction added.
	 */
	public RdmBulkOperationSelector(RdmTableFilter filter,
			RdmSecurityFilter securityFilter, RdmRowSelectionInfo rsi, RdmEntity entity) {
		super();
		this.filter = filter;
		this.securityFilter = securityFilter;
		this.rsi = rsi;
		this.entity = entity;
	}

	public RdmSecurityFilter getSecurityFilter() {
		return securityFilter;
	}

	public RdmTableFilter getTableFilter() {
		return filter;
	}

	public RdmRowSelectionInfo getRSI() {
		// Without stored selection info, a new default instance is returned on each call and not
		// kept.
		return rsi == null ? new RdmRowSelectionInfo() : rsi; 
	}

	
	/**
	 * The entity reads this selector's filters to decide which gpks go into the table.
	 */
	public IRdmAuxiliaryGpksTableHandle fillIdsIntoAuxTable(IRdmTransaction tran, RdmSession session) {
		return entity.fillGpksIntoAuxTable(this, tran, session, false, false);
	}

}
