/*
 * Describes a pair of input tables, a main table and its temporary counterpart, both drawn from
 * one tables set that the persistence layer creates over the two names. The constructor builds
 * both table wrappers first. It then registers the shared primary key, input order and edit state
 * columns in the set and marks the order column as primary key of the main table. The inner table
 * classes read these outer columns lazily and publish them as template variables only on first
 * use, so the columns must be in place before any variable lookup.
 */
package com.garnolor.rdm.manager.persistence.physical;

import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;

public class RdmPhysicalDescriptionsForInput {
    protected final RdmPhysicalSharedColumns sharedColumns;
    protected final String name;
    protected final String tmpName;
    private final RdmPhysicalTmpTableForInput tmpTable;
    protected final RdmPhysicalTableForInput table;
    protected final IRdmPersistenceLayer.IRdmPhysicalTablesSet tablesSet;
    private final IRdmTableNaturalColumn primaryKeyColumn;
    private final IRdmTableNaturalColumn orderKeyColumn;
    private final IRdmTableNaturalColumn editStateColumn;

    /**
     * Stays null until setKeyColumns is called; the getter hands back the same array, not a copy.
     */
    private IRdmTableNaturalColumn[] keyColumns;

    public IRdmTableNaturalColumn[] getKeyColumns() {
        return keyColumns;
    }

    public RdmPhysicalTmpTableForInput getTmpTable() {
        return tmpTable;
    }

    public RdmPhysicalTableForInput getTable() {
        return table;
    }

    public RdmPhysicalDescriptionsForInput(RdmPhysicalSharedColumns sharedColumns, String name, String tmpName, IRdmPersistenceLayer layer) {
        this.sharedColumns = sharedColumns;
        this.name = name;
        this.tmpName = tmpName;
        // Must come before createTmpTable and createTable, which look their tables up in this set
        // by name.
        this.tablesSet = layer.createTablesSet( new String[]{name, tmpName} );

        tmpTable = createTmpTable();
        table = createTable();

        // These fields are assigned after both table wrappers exist, so the wrappers cannot read
        // them in their own constructors; they read them later through ensureVariables.
        primaryKeyColumn = tablesSet.registerCopyCommonColumn(sharedColumns.getPrimaryKeyColumn());
        orderKeyColumn = tablesSet.registerCopyCommonColumn(sharedColumns.getInputOrderKeyColumn());
        // Only the main table gets the order column as primary key; the temporary table is not
        // changed here.
        table.getPhysicalTable().setColumnPk(true, orderKeyColumn);
        editStateColumn = tablesSet.registerCopyCommonColumn(sharedColumns.getEditStateColumn());
    }

    /**
     * Overridable and called from the constructor, so an override may rely only on fields assigned
     * before that call: sharedColumns, name, tmpName and tablesSet.
     */
    protected RdmPhysicalTableForInput createTable() {
        return new RdmPhysicalTableForInput(tablesSet.getTable(name));
    }

    protected RdmPhysicalTmpTableForInput createTmpTable() {
        return new RdmPhysicalTmpTableForInput(tablesSet.getTable(tmpName));
    }

    public class RdmPhysicalTmpTableForInput extends RdmPhysicalIdTableForInput {
        public RdmPhysicalTmpTableForInput(IRdmPersistenceLayer.IRdmPhysicalTable t) {
            super(t);
            addVariables("tmpTable", this);
        }

        public String getSqlName() {
            return tmpName;
        }
    }

    public class RdmPhysicalTableForInput extends RdmPhysicalIdTableForInput {
        public RdmPhysicalTableForInput(IRdmPersistenceLayer.IRdmPhysicalTable t) {
            super(t);
            addVariables("table", this);
        }

        public String getSqlName() {
            return name;
        }
    }

    public abstract class RdmPhysicalIdTableForInput extends RdmPhysicalTableVariablesProvider {
        protected RdmPhysicalIdTableForInput(IRdmPersistenceLayer.IRdmPhysicalTable t) {
            super(t);
        }

        /**
         * Fills the variable map before returning, unlike the outer getters of the same name,
         * which return the fields directly.
         */
        public IRdmTableNaturalColumn getOrderColumn() {
            ensureVariables();
            return orderKeyColumn;
        }

        public IRdmTableNaturalColumn getPrimaryKeyColumn() {
            ensureVariables();
            return primaryKeyColumn;
        }

        public IRdmTableNaturalColumn getEditStateColumn() {
            ensureVariables();
            return editStateColumn;
        }

        @Override
        protected void ensureVariablesInject() {
            // Runs once per table on the first ensureVariables, after the outer constructor has
            // assigned the columns; templates see them as orderKeyColumn, pk and editStateColumn.
            addVariables("orderKeyColumn", orderKeyColumn, "pk", primaryKeyColumn, "editStateColumn", editStateColumn);
        }
    }

    public IRdmTableNaturalColumn getPrimaryColumn() {
        return primaryKeyColumn;
    }

    public IRdmTableNaturalColumn getOrderColumn() {
        return orderKeyColumn;
    }

    public IRdmPersistenceLayer.IRdmPhysicalTablesSet getTablesSet() {
        return tablesSet;
    }

    public IRdmTableNaturalColumn getEditStateColumn() {
        return editStateColumn;
    }

    public void setKeyColumns(IRdmTableNaturalColumn[] keyColumns) {
        this.keyColumns = keyColumns;
    }
}
