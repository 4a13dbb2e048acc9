/*
 * Turns rows from a step communication iterator into RdmTaskError objects, one per call to next.
 */
package com.garnolor.rdm.manager.tasks;

import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.rdm.commons.communication.RdmStepCommunicationReader;

import java.io.IOException;

public class RdmTaskErrorsIterator {
    private final RdmStepCommunicationReader.RdmStepCommunicationIterator it;

    public RdmTaskErrorsIterator(RdmStepCommunicationReader.RdmStepCommunicationIterator it) {
        this.it = it;
    }

    public RdmTaskError next() {
        try {
            RdmStepCommunicationReader.RdmStepCommunicationRow row = it.next();
            // A null row marks the end and is passed on as null.
            if (row == null) {
                return null;
            }
            // Columns are read as HCN, primary key and error text. A non-numeric first or second
            // column makes Long.parseLong throw NumberFormatException.
            return new RdmTaskError(Long.parseLong(row.get(0)), Long.parseLong(row.get(1)), row.get(2));
        } catch (IOException e) {
            throw new RdmSqlException(e);
        }
    }
}
