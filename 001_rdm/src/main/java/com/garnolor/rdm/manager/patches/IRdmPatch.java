/*
 * Contract for a named upgrade step run against a data source; a patch applies unless isApplicable
 * is overridden to return false.
 */
package com.garnolor.rdm.manager.patches;

import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.manager.IRdmDataSourceProvider;
import com.garnolor.rdm.manager.RdmManager;

public interface IRdmPatch {

    String patch(RdmManager dataManager, IRdmDataSourceProvider dsp, RdmColumnType usernameColumnType);

    String getName();

    default boolean isApplicable() {
        return true;
    }
}
