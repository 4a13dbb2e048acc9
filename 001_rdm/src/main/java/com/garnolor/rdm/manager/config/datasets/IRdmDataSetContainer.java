package com.garnolor.rdm.manager.config.datasets;

import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;
import com.garnolor.rdm.manager.data.RdmTable;

/**
 * The owner of a data set. It supplies the base select for the set and the tables whose contents
 * the set depends on.
 */
public interface IRdmDataSetContainer {


    /**
     * Creates select.
     *
     * @param selectTemplate  select template
     * @param rowSelectionInfo  information about selection
     *
     * @return select
     */
    IRdmStatements.IRdmSqlSelectBuilder createSelect(String selectTemplate, RdmRowSelectionInfo rowSelectionInfo);

    /**
     * Returns tables from the persistence layer affecting the data set.
     *
     * @return affecting tables
     */
    RdmTable[] getAffectingTables(String selectTemplate);

}
