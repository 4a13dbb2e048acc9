package com.garnolor.rdm.manager.data.workflow;

/**
 * Provides history changes of one table row.
 */
public interface IRdmTableRowHistoryChangesProvider extends IRdmTableRowChangesProvider{
}
