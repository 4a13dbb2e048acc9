/*
 * Oracle variant of the shared column set. It overrides four of the base factory methods so that
 * the username, table name, edit state and input order columns get upper-case or AC#-prefixed
 * names, and the table name column gets a size of 100 instead of 500. All other columns keep the
 * base definitions.
 */
package com.garnolor.rdm.manager.persistence.physical;

import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.UsernameValuesProvider;

/**
 * Shared columns with Oracle specific names and sizes.
 */
public class RdmOraclePhysicalSharedColumns extends RdmPhysicalSharedColumns {
    /**
     * The base constructor calls the overridden create methods, so these overrides take effect
     * during super(...).
     */
    public RdmOraclePhysicalSharedColumns(IRdmPersistenceLayer persistenceLayer, UsernameValuesProvider usernameValuesProvider) {
        super(persistenceLayer, usernameValuesProvider);
    }

    @Override
    protected IRdmTableNaturalColumn createUsernameColumn( RdmColumnType type ) {
        return createColumn("USERNAME", type, 500);
    }

    @Override
    protected IRdmTableNaturalColumn createTableNameColumn() {
        return createColumn("AC#TABLENAME", RdmColumnType.STRING, 100);
    }

    @Override
    protected IRdmTableNaturalColumn createEditStateColumn() {
        return createColumn("AC#EDIT_STATE", RdmColumnType.STRING, null);
    }

    @Override
    protected IRdmTableNaturalColumn createInputOrderKeyColumn() {
        return createColumn("AC#ORDER", RdmColumnType.LONG_INTEGER, null);
    }

}
