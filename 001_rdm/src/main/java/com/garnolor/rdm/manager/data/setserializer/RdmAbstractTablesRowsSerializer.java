/*
 * Walks every table from the provider and writes it as a start marker, its rows, then an end
 * marker, leaving the output format to subclasses through the three append hooks. Rows come from
 * each table's iterator, limited by the table's id handle, the optional security filter and the
 * selection info.
 */
package com.garnolor.rdm.manager.data.setserializer;

import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.manager.data.IRdmSecurityFilterProvider;
import com.garnolor.rdm.manager.data.RdmRow;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;
import com.garnolor.rdm.manager.data.RdmTable;

import java.io.IOException;

public abstract class RdmAbstractTablesRowsSerializer<T> {
    public void serialize(final T w,
                          final IRdmTablesIdsProvider idsProvider,
                          final RdmRowSelectionInfo si,
                          final IRdmSecurityFilterProvider securityFilterProvider,
                          final IRdmTransaction tran) throws IOException {
        for (final RdmTable t : idsProvider.getTables()) {
            appendStartTable(t.getName(), w);
            
            final RdmTable.RdmTableRowIterator<RdmRow> it = t.getRowsIterator(
                    tran, 
                    idsProvider.getIds(t.getName()), 
                    securityFilterProvider == null ? null : securityFilterProvider.getSecurityFilter(t),
                    si);
            try {            
                RdmRow row;
                while ((row = it.next()) != null) {
                    appendRow(row, w, t.getName());
                }
            } finally {
                // Closing in finally releases the iterator even when appendRow throws; the end
                // marker is then not written and the exception leaves serialize.
                it.close();
            }
            
            appendEndTable(t.getName(), w);
        }    
    }

    protected abstract void appendRow(RdmRow row, T writer, String tableName) throws IOException;


    protected abstract void appendStartTable(String name, T writer);
    protected abstract void appendEndTable(String name, T writer);
}
