/*
 * Export column that also reports its database column type.
 */
package com.garnolor.rdm.manager.data.export;

import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.export.IExportColumn;

public interface IRdmExportColumn extends IExportColumn
{
    RdmColumnType getColumnType();
}
