package com.garnolor.rdm.manager.data;

import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;

/**
 * Column view exposing a natural table column and an alias natural column.
 */
public interface IRdmBaseColumn {

    IRdmTableNaturalColumn asNaturalColumn();
    
    IRdmTableNaturalColumn getAliasNaturalColumn();
}
