/*
 * Contract for writing a table supplied by an IDataTableProvider and for reporting the
 * SerializerFormat the writer uses.
 */
package com.garnolor.rdm.commons.communication;

import com.garnolor.dqc.io.line.IDataTableProvider;
import com.garnolor.mdm.shared.sql.SerializerFormat;

import java.io.IOException;

public interface IRdmTableDataWriter {

	void writeTable(IDataTableProvider table) throws IOException;

	SerializerFormat getFormat();

}
