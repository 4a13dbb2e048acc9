/*
 * Wraps a table input so that callers see only the source columns the user may access through the
 * owning table proxy. Merge calls go straight to the wrapped input. Column visibility is decided
 * from the table proxy's column permissions each time getInputColumns is called.
 */
package com.garnolor.rdm.proxy;

import com.garnolor.rdm.commons.communication.RdmStepCommunicationReader;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.manager.RdmColumnPermissionsEnum;
import com.garnolor.rdm.manager.data.IRdmColumn;
import com.garnolor.rdm.manager.data.RdmInputColumn;
import com.garnolor.rdm.manager.data.RdmTableInput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RdmInputProxy  {

	private final RdmTableInput input;
	private final RdmTableProxy tableProxy;

	/**
	 * Hands the iterator to the wrapped input and does no permission check of its own.
	 */
	public void mergeData(final RdmStepCommunicationReader.RdmStepCommunicationIterator data) throws IOException, RdmException {
		input.mergeData(data);
	}

	public RdmInputProxy(RdmTableInput input, RdmTableProxy tableProxy) {
		this.input = input;
		this.tableProxy = tableProxy;
	}

	/**
	 * Builds a new list on each call, keeping the input's column order and leaving out hidden
	 * columns.
	 */
	public Collection<RdmInputColumnProxy> getInputColumns() {
		List<RdmInputColumnProxy> inputColumns = new ArrayList<RdmInputColumnProxy>(); 
		for (RdmInputColumn inputColumn : input.getInputColumns()) {
		    RdmInputColumnProxy inputColumnProxy;
            IRdmColumn mappedColumn = inputColumn.getMappedColumn();
            if(mappedColumn != null){
                RdmColumnPermissionsEnum columnPermissions = tableProxy.getColumnPermissions(mappedColumn.getName());
                // A mapped column is kept only when its target column is EDITABLE or READONLY for
                // the user.
                switch (columnPermissions) {
                    case EDITABLE:
                    case READONLY:
                        inputColumnProxy = new RdmInputColumnProxy(inputColumn);
                        break;
                    // Any other permission leaves the proxy null, so the column is skipped below.
                    default:
                        inputColumnProxy = null;
                        break;
                }
            }else {
                // Unmapped columns have no table column to check, so they are always listed.
                inputColumnProxy = new RdmInputColumnProxy(inputColumn);
            }
            if(inputColumnProxy != null){
                inputColumns.add(inputColumnProxy);
            }
		}
		return inputColumns;
	}

	public String getName() {
		return input.getName();
	}
}
