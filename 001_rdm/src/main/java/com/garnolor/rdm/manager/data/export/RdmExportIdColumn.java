/*
 * Immutable pair of a column name and its export column kind. Both are stored as given, with no
 * null check.
 */
package com.garnolor.rdm.manager.data.export;

public class RdmExportIdColumn
{
    private final String name;

    private final RdmExportColumnType type;

    public RdmExportIdColumn(String name, RdmExportColumnType type)
    {
        super();
        this.name = name;
        this.type = type;
    }

    public String getName()
    {
        return name;
    }

    public RdmExportColumnType getType()
    {
        return type;
    }
}
