/*
 * Adds markTable to the table writer; RdmTask.getData calls it before writing each table's rows.
 */
package com.garnolor.rdm.manager.tasks;

import com.garnolor.rdm.commons.communication.IRdmTableDataWriter;

import java.io.IOException;

public interface IRdmTablesDataWriter extends IRdmTableDataWriter {
    void markTable(String tableName) throws IOException;
}
