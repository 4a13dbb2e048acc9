/*
 * Carries the export's columns and their header labels as two parallel arrays, where label i names
 * column i. getColumnCount uses only the columns array, so labels must be at least that long for
 * getColumnLabel to succeed for every index.
 */
package com.garnolor.rdm.manager.data.export;

public class GetExportColumnsMessenger
{
    private final IRdmExportColumn[] columns;

    private final String[] labels;

    public GetExportColumnsMessenger(IRdmExportColumn[] columns, String[] labels)
    {
        super();
        this.columns = columns;
        this.labels = labels;
    }

    public IRdmExportColumn[] getColumns()
    {
        return columns;
    }

    public String[] getLabels()
    {
        return labels;
    }

    public int getColumnCount()
    {
        return columns.length;
    }

    public IRdmExportColumn getExportColumn(int i)
    {
        return columns[i];
    }

    public String getColumnLabel(int i)
    {
        return labels[i];
    }
}
