/*
 * Extends the input table pair so that both the main and the temporary table also carry a username
 * column. Each inner table registers that column on its own physical table, copying the name, type
 * and size from the shared username column. It then adds the column as the usernameColumn template
 * variable after the inherited ones. Table creation goes through the overridden factory methods,
 * and getTable narrows its result to the user variant.
 */
package com.garnolor.rdm.manager.persistence.physical;

import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;

public class RdmPhysicalDescriptionsForUserInput extends RdmPhysicalDescriptionsForInput {
    public RdmPhysicalDescriptionsForUserInput(RdmPhysicalSharedColumns sharedColumns, String name, String tmpName, IRdmPersistenceLayer layer) {
        super(sharedColumns, name, tmpName, layer);
    }

    @Override
    protected RdmPhysicalUserTableForInput createTable() {
        return new RdmPhysicalUserTableForInput(tablesSet.getTable(name));
    }

    @Override
    protected RdmPhysicalUserTmpTableForInput createTmpTable() {
        return new RdmPhysicalUserTmpTableForInput(tablesSet.getTable(tmpName));
    }

    public class RdmPhysicalUserTmpTableForInput extends RdmPhysicalTmpTableForInput {
        private final IRdmTableNaturalColumn usernameColumn;

        public RdmPhysicalUserTmpTableForInput(IRdmPersistenceLayer.IRdmPhysicalTable t) {
            super(t);
            // Registered separately on each physical table rather than through the tables set, so
            // the main and temporary tables each get their own registration.
            usernameColumn = getPhysicalTable().registerColumn(sharedColumns.getUsernameColumn().getName(), sharedColumns.getUsernameColumn().getType(), sharedColumns.getUsernameColumn().getDbSizeType());
        }

        public IRdmTableNaturalColumn getUsernameColumn() {
            return usernameColumn;
        }


        @Override
        protected void ensureVariablesInject() {
            super.ensureVariablesInject();
            // Added after super.ensureVariablesInject, so a template sees orderKeyColumn, pk,
            // editStateColumn and usernameColumn.
            addVariables("usernameColumn", usernameColumn);
        }
    }
    public class RdmPhysicalUserTableForInput extends RdmPhysicalTableForInput {
        private final IRdmTableNaturalColumn usernameColumn;

        public RdmPhysicalUserTableForInput(IRdmPersistenceLayer.IRdmPhysicalTable t) {
            super(t);
            usernameColumn = getPhysicalTable().registerColumn(sharedColumns.getUsernameColumn().getName(), sharedColumns.getUsernameColumn().getType(), sharedColumns.getUsernameColumn().getDbSizeType());
        }

        public IRdmTableNaturalColumn getUsernameColumn() {
            return usernameColumn;
        }


        @Override
        protected void ensureVariablesInject() {
            super.ensureVariablesInject();
            addVariables("usernameColumn", usernameColumn);
        }
    }

    @Override
    public RdmPhysicalUserTableForInput getTable() {
        // The cast holds because createTable in this class returns the user variant; a further
        // subclass whose createTable returns another type would make this throw
        // ClassCastException.
        return (RdmPhysicalUserTableForInput)table;
    }

}
