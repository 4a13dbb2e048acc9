/*
 * Wraps a row state provider, reading the row's column values lazily on first request and keeping
 * them; the user name is fetched anew each call.
 */
package com.garnolor.rdm.manager.data.workflow;

import com.garnolor.rdm.manager.data.IRdmNaturalColumnsValuesProvider;

/**
 * Workflow row state provider caching the column values of the current row state.
 */
public class RdmSessionWorkflowRowStateProvider {

    private final IRdmTableRowStateProvider changesProvider;

    private IRdmNaturalColumnsValuesProvider allFields = null;

    public RdmSessionWorkflowRowStateProvider(IRdmTableRowStateProvider changesProvider) {
        super();
        this.changesProvider = changesProvider;
    }

    public IRdmNaturalColumnsValuesProvider getCol2Values() {
        // A null col2Values result is not kept, so the state is re-read next call.
        if (allFields == null) {
            allFields = changesProvider.getState().col2Values();
        }
        return allFields;
    }

    public String getUsername() {
        return changesProvider.getUsername();
    }

}
