/*
 * Adapts an IExportResultSet to the IDataTableProvider interface so rows can be written out as
 * CSV. The caller advances with nextRow, which loads the next row into the shared row field and
 * ticks the progress monitor, then reads cells with getColumnValue. Column index i is used for
 * both exportColumns and labels.
 */
package com.garnolor.rdm.export;

import com.garnolor.dqc.io.line.IDataTableProvider;
import com.garnolor.mdm.be.shared.sql.IRdmProgressMonitor;
import com.garnolor.mdm.be.shared.sql.RdmNullMonitoring;
import com.garnolor.mdm.be.shared.sql.RdmSqlException;

public class CsvExportDataProvider implements IDataTableProvider {

	private final IExportResultSet rows;
	private final IExportColumn[] exportColumns;
	private IExportResultSet.IExportRow<IExportColumn> row;
	private final String[] labels;
	private final IRdmProgressMonitor monitoring;

	private final boolean checkCsvInjection;

	public CsvExportDataProvider(IExportResultSet rs, IExportColumn[] exportColumns, String[] labels, boolean checkCsvInjection) {
		this(rs, exportColumns, labels, new RdmNullMonitoring(), checkCsvInjection);
	}

	public CsvExportDataProvider(IExportResultSet rs, IExportColumn[] exportColumns, String[] labels,
								 IRdmProgressMonitor monitoring, boolean checkCsvInjection) {
		this.checkCsvInjection = checkCsvInjection;
		// Null or mismatched arrays are rejected here so that getColumnCount and getColumnNames
		// always agree; rs and monitoring are not checked.
		if (exportColumns == null || labels == null || exportColumns.length != labels.length) {
			throw new IllegalArgumentException("Internal error.");
		}
		this.exportColumns = exportColumns;
		this.labels = labels;
		this.monitoring = monitoring;
		this.rows = rs;
	}

	@Override
	public boolean nextRow() {
		try {
			// row is assigned even when next returns null, so after the last row getColumnValue
			// returns null; SQL failures surface unchecked as IllegalStateException.
			boolean b = (row = rows.next()) != null;
			if (b) {
				monitoring.inc();
			}
			return b;
		} catch (RdmSqlException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String getColumnValue(int i) {
		if (row == null) {
			return null;
		}
		IExportColumn ec = exportColumns[i];
		// Only string columns are prefixed, and only when the flag is set; other types are
		// serialized unchanged.
		if (ec.isString() && checkCsvInjection) {
			return CsvInjectionAdapter.adapt(row.serialize(ec));
		} else {
			return row.serialize(ec);
		}
	}

	@Override
	public String[] getColumnNames() {
		return labels;
	}

	@Override
	public int getColumnCount() {
		return exportColumns.length;
	}

	@Override
	public boolean isColumnString(int i) {
		return exportColumns[i].isString();
	}

}
