/*
 * Describes the exported columns by zero-based index: internal name, header text, type, and each
 * row's value as text.
 */
package com.garnolor.rdm.manager.data.setserializer;

import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;

public interface IRdmSynchronizeColumnsProvider {
    int getColumnCount();

    String getName(int index);

    String getHeaderName(int index);

    RdmColumnType getType(int index);

    String serialize(int index, final IRdmRow row);
}
