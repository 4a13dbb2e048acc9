package com.garnolor.rdm.manager.data.workflow;

import com.garnolor.rdm.manager.data.IRdmNaturalColumnsValuesProvider;

/**
 * Provides {@link IRdmNaturalColumnsValuesProvider} of current row state and the user name.
 *
 * @see IRdmTableRowChangesProvider
 */
public interface IRdmTableRowStateProvider {

    /**
     * State of one row at a point in the workflow, giving the natural column values of that row.
     */
    interface IRdmRowState {

        IRdmNaturalColumnsValuesProvider col2Values();

    }

    public IRdmRowState getState();

    /**
     * Name of the user the row state belongs to.
     */
    String getUsername();

}
