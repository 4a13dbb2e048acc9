/*
 * Exposes a database result set as a row-by-row table for a CSV writer: each nextRow call advances
 * the result set and hands the row to an optional visitor, and getColumnValue then serializes
 * columns of that current row through the column provider. Column headers are read once, in the
 * constructor.
 */
package com.garnolor.rdm.manager.data.setserializer;

import com.garnolor.dqc.io.line.IDataTableProvider;
import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;

public class RdmCsvSynchronizeDataProvider implements IDataTableProvider {
    private final IRdmSelect.IRdmResultSet rows;
    private IRdmRow row;
    private final IRdmSynchronizeColumnsProvider exportColumns;
    private final String[] columnNames;
    private final IRdmSynchronizeDataProvider visitor;


    public RdmCsvSynchronizeDataProvider(final IRdmSelect.IRdmResultSet rs,
                                  final IRdmSynchronizeColumnsProvider exportColumns,
                                  final IRdmSynchronizeDataProvider rowVisitor ) {
        this.exportColumns = exportColumns;
        this.visitor = rowVisitor;
        this.rows = rs;

        // prepare column names
        this.columnNames = new String[exportColumns.getColumnCount()];
        for (int i = 0; i < exportColumns.getColumnCount(); i++) {
            this.columnNames[i] = exportColumns.getHeaderName(i);
        }
    }

    @Override
    public boolean nextRow() {
        try {
            // The row field becomes null once the result set is exhausted, so later getColumnValue
            // calls return null.
            final boolean exists = (this.row = (IRdmRow) this.rows.next()) != null;
            if (exists && this.visitor != null) {
                this.visitor.visit(this.row);
            }
            return exists;
        } catch (RdmSqlException e) {
            // nextRow declares no checked exceptions, so the SQL failure is wrapped in an
            // unchecked exception carrying an RdmException.
            throw new RdmSynchronizeException(new RdmException(e));
        }
    }

    @Override
    public String getColumnValue(final int i) {
        // Before the first nextRow, and after the last, there is no current row.
        if (this.row == null) { return null; }
        return this.exportColumns.serialize(i, this.row);
    }

    @Override
    public String[] getColumnNames() {
        return columnNames;
    }

    @Override
    public int getColumnCount() {
        return exportColumns.getColumnCount();
    }

    @Override
    public boolean isColumnString(final int i) {
        final RdmColumnType type = this.exportColumns.getType(i);
        // Only STRING and MNREFERENCES columns are treated as strings; every other type is not.
        return type.equals(RdmColumnType.STRING) || type.equals(RdmColumnType.MNREFERENCES);
    }
}
