/*
 * Holds a page of rows as row proxies, together with the table name and security user used to work
 * out each row's per-user permissions. Every public constructor ends in one of two builders: the
 * private one for table rows, or the data-set constructor. The needsFilter flag is copied from an
 * RdmRowResultSet and is false in every other case.
 */
package com.garnolor.rdm.proxy;

import com.garnolor.rdm.manager.RdmSecurityUserInstance;
import com.garnolor.rdm.manager.data.RdmRow;
import com.garnolor.rdm.manager.data.RdmRowResultSet;
import com.garnolor.rdm.manager.data.RdmTable;
import com.garnolor.rdm.manager.data.dataSets.RdmDataSetRow;
import com.garnolor.rdm.manager.data.dataSets.RdmDataSetRowsResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RdmResultSetProxy {

	/**
	 * Wraps one row as a one-element result set, so it takes that set's needsFilter value.
	 */
	public RdmResultSetProxy(RdmRow row, String tableName, RdmSecurityUserInstance userInstance) {
		this(new RdmRowResultSet(Collections.singletonList(row)), tableName, userInstance);
	}

	public RdmResultSetProxy(RdmRowResultSet rows, String tableName,
			RdmSecurityUserInstance userInstance) {
		// Takes needsFilter from the result set.
		this(rows.getRows(), tableName, userInstance, rows.isNeedsFilter());
	}
	
	public RdmResultSetProxy(List<RdmRow> rows, String tableName,
			RdmSecurityUserInstance userInstance) {
		// A plain row list carries no filter flag, so needsFilter is false.
		this(rows, tableName, userInstance, false);
	}
	

	/**
	 * tableName and userInstance are assigned before the loop because each RdmRowProxy constructor
	 * calls back into this object's permission checks.
	 */
	private RdmResultSetProxy(List<RdmRow> rows, String tableName,
			RdmSecurityUserInstance userInstance, boolean needsFilter) {
		this.tableName = tableName;
		this.userInstance = userInstance;
		this.needsFilter = needsFilter;
		if (rows != null) {
			for (RdmRow r : rows) {
				// A null rows list gives an empty result set.
				RdmRowProxy rp = new RdmRowProxy(r, this);
				this.rows.add(rp);
				// Labeled rows have their label copied onto the proxy after it is built. For other
				// rows the label stays null.
				if(r instanceof RdmTable.RdmRowLabeled){
				    rp.setRowLabel(((RdmTable.RdmRowLabeled)r).getRowLabel());
				}
			}
		}
	}

	/**
	 * Data-set rows are wrapped without any per-row permission checks, and needsFilter is always
	 * false here.
	 */
	public RdmResultSetProxy(RdmDataSetRowsResult rows, String entityName, RdmSecurityUserInstance userSecurity) {
		this.tableName = entityName;
		this.userInstance = userSecurity;
		this.needsFilter = false;
        if (rows != null) {
        	for (RdmDataSetRow r : rows.getRows()) {
				IRdmRowProxy rp = new RdmDataSetRowProxy(r);
				this.rows.add(rp);
			}
        }
    }

	/**
	 * Initialised at declaration, so it exists before any constructor body adds to it.
	 */
	private final List<IRdmRowProxy> rows = new ArrayList<>();
	private final RdmSecurityUserInstance userInstance;
	private final String tableName;
	private final boolean needsFilter;

	public List<IRdmRowProxy> getRows() {
		return rows;
	}

	/**
	 * These checks use the table name given at construction, not anything stored on the row.
	 */
	public boolean canEditRow(RdmRow row) {
		return userInstance.canEditRow(tableName, row);
	}

	public boolean canDeleteRowTable(RdmRow row) {
		return userInstance.canDeleteRowTable(tableName, row);
	}

	public boolean canUndoRow(RdmRow row) {
		return userInstance.canUndoRow(tableName, row);
	}

	public boolean canMoveToConfirm(RdmRow row) {
		return userInstance.canMoveToConfirm(tableName, row);
	}

	public boolean canReturnToEdit(RdmRow row) {
		return userInstance.canReturnToEdit(tableName, row);
	}

	public boolean isNeedsFilter() {
		return needsFilter;
	}
}
