/*
 * Runs the added IRdmExecute commands one after another in insertion order and returns the sum of
 * their counts; null commands are dropped when added. A failure in any command is rethrown as
 * RdmSqlException naming the failing step.
 */
package com.garnolor.rdm.dblayer.persistence;

import com.garnolor.mdm.be.shared.sql.RdmSqlException;

import java.util.ArrayList;
import java.util.List;

public class RdmCompoundExecute implements IRdmExecute {
    private List<IRdmExecute> commands = new ArrayList<IRdmExecute>();


    @Override
    public long execute() {
        // step is 1-based and advances only after a command succeeds, so the message names the
        // failing one, e.g. step 2 of 3.
        int step = 1;
        try {
            long cntr = 0;
            for (IRdmExecute c : commands) {
                cntr += c.execute();
                ++step;
            }
            return cntr;
        } catch (final Exception e) {
            throw new RdmSqlException("Compound execute threw an exception '" + e.getMessage() + "' in " + (step) + ". step of " + commands.size() + " steps.", e);
        }
    }

    /**
     * Bound values are ignored here; each added command holds its own.
     */
    @Override
    public void setValue(final int index, final Object columnValue, final RdmColumnType type) {
        //do nothing
    }

    public void addExecute(final IRdmExecute execute) {
        if (execute != null) {
            commands.add(execute);
        }
    }
}
