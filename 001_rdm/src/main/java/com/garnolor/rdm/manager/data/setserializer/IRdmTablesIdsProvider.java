/*
 * Supplies the tables to serialize and, per table name, the handle used to choose its rows.
 */
package com.garnolor.rdm.manager.data.setserializer;

import com.garnolor.rdm.manager.IRdmAuxiliaryGpksTableHandle;
import com.garnolor.rdm.manager.data.RdmTable;

import java.util.Collection;

public interface IRdmTablesIdsProvider {
    IRdmAuxiliaryGpksTableHandle getIds(final String oTableName);
    Collection<RdmTable> getTables();
}
