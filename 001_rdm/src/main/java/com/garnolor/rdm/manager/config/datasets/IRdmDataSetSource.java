/*
 * Defines what a data set source offers: paged and unpaged row lookups, row counting, contribution
 * to an SQL select, the tables the data set depends on, and whether incremental mode is supported.
 * Lookups return IRdmDataSetRowSet cursors that yield IRdmDataSetRow values. Callers supply the
 * filter, selection, security filter and session on each call.
 */
package com.garnolor.rdm.manager.config.datasets;

import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;
import com.garnolor.rdm.manager.data.RdmSecurityFilter;
import com.garnolor.rdm.manager.data.RdmTable;
import com.garnolor.rdm.manager.data.RdmTableFilter;

public interface IRdmDataSetSource {

    /**
     * offset and pageSize select one page of the rows.
     */
    IRdmDataSetRowSet findRows(final int offset,
                               final int pageSize,
                               RdmTableFilter filter,
                               RdmRowSelectionInfo selectionInfo,
                               RdmSecurityFilter securityInfo,
                               RdmSession session);

    IRdmDataSetRowSet findRows(RdmTableFilter filter,
                               RdmRowSelectionInfo selectionInfo,
                               RdmSecurityFilter securityInfo,
                               RdmSession session);

    long countRows(RdmTableFilter filter, RdmRowSelectionInfo selectionInfo,
                   RdmSecurityFilter securityInfo,
                   RdmSession session);

    void appendSelect(IRdmStatements.IRdmSqlSelectBuilder b, long hcn);

    /**
     * Returns tables affecting this dataset.
     *
     * @return affecting tables
     */
    RdmTable[] getAffectingTables();

    boolean supportsIncrementalMode();
}
