/*
 * Exposes the parent side of an M:N domain relationship through the parent table proxy. Filter
 * creation and row lookup both go through that proxy. The actual row search is handed to the
 * relationship, while the table proxy's wrapFind supplies the security filter and user.
 */
package com.garnolor.rdm.proxy;

import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.manager.RdmSecurityUserInstance;
import com.garnolor.rdm.manager.data.RdmRowResultSet;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;
import com.garnolor.rdm.manager.data.RdmSecurityFilter;
import com.garnolor.rdm.manager.data.RdmTableFilter;
import com.garnolor.rdm.manager.data.relationships.RdmMNDomain;

public class RdmMNDomainProxy {

	private final RdmTableProxy table;
	private final RdmMNDomain relationship;

	public RdmMNDomainProxy(RdmTableProxy table, RdmMNDomain relationship) {
		this.table = table;
		this.relationship = relationship;
	}

	public RdmTableProxy getParentTable() {
		return table;
	}

	public RdmTableFilter createParentFilter() {
		return table.createFilter();
	}

	/**
	 * outCount is an output array filled by the relationship's search. The child entity and the
	 * fields being saved go with the query, so the parent rows are searched in the context of that
	 * child.
	 */
	public RdmResultSetProxy findParentRows(final int offset, final int count,
			final RdmTableFilter filter, RdmRowSelectionInfo mode,
			final long[] outCount, final RdmEntityProxy childTable,
			final RdmRowToSaveDataProxy childFields) throws RdmException {
		// Runs the lookup through wrapFind, which calls select with the security filter and user
		// instance it prepares, and wraps the rows into a result set.
		return table.wrapFind(new IRdmGetRowsRunner() {

			@Override
			public RdmRowResultSet select(
					RdmSecurityFilter securityFilter,
					RdmSecurityUserInstance userInstance) {

				// Passes the child's pending values as a string map and the child's root table,
				// along with the caller's paging, filter and selection mode.
				return relationship.findParentRows(offset, count, filter,
						mode, outCount, securityFilter, userInstance.getSession(), childFields.getStringFields(),
						childTable.getRootTable());
			}
		});
	}
}
