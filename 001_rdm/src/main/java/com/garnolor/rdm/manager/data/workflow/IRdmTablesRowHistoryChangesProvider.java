package com.garnolor.rdm.manager.data.workflow;

import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;

/**
 * Group of {@link IRdmTableRowHistoryChangesProvider} each for one table.
 */
public interface IRdmTablesRowHistoryChangesProvider {

    /**
     * Get history changes provider of one table for given gpk.
     *
     * @param tableName         table name
     * @param gpk               gpk
     * @return provider
     */
    public IRdmTableRowHistoryChangesProvider getChangesProvider(String tableName, Long gpk);

    /**
     * Get changes provider of the given table within the transaction.
     *
     * @param tableName          table name
     * @param transaction        transaction
     * @return provider
     * @throws RdmException invalid action
     */
    public IRdmTableRowChangesProvider getChangesProvider(String tableName, IRdmTransaction transaction) throws RdmException;


}
