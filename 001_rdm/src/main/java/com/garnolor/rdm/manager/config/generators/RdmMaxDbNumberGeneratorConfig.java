/*
 * Generates the next numeric column value by reading the current maximum from the database and
 * then stepping it in Java. The query takes the maximum of the column over the union of the
 * entity's main, edit and history tables, with no filter. The column type's next method then
 * combines that maximum with the increment.
 */
package com.garnolor.rdm.manager.config.generators;

import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.generators.IRdmColumnValueGenerator;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;

/**
 * Column generator for numbers that use max(column value) operation.
 */
public class RdmMaxDbNumberGeneratorConfig implements IRdmColumnValueGeneratorConfig {
    private Long increment = 1L;

    @Override
    public IRdmColumnValueGenerator createGenerator(final IRdmTableNaturalColumn column, final RdmPhysicalDescriptionsForEntity physicalTable, final IRdmPersistenceLayer persistenceLayer) {
        // TheInstance is an inner class, so it reads increment from this configuration at each
        // generate call, not when it is created.
        return new TheInstance(column, physicalTable);
    }

    public Long getIncrement() {
        return increment;
    }

    public void setIncrement(final Long increment) {
        this.increment = increment;
    }

    private class TheInstance implements IRdmColumnValueGenerator {
        private final RdmPhysicalDescriptionsForEntity physicalTable;
        private final IRdmTableNaturalColumn column;

        TheInstance(final IRdmTableNaturalColumn column, final RdmPhysicalDescriptionsForEntity physicalTable) {
            this.column = column;
            this.physicalTable = physicalTable;
        }

        @Override
        public Object generate(final IRdmTransaction tran) {
            // The three tables are combined with union all before max, so the maximum covers a
            // value found in any of them, including rows present only in the edit or history
            // table.
            IRdmSqlBuilder s = tran.createSqlBuilder()
                    .append("select max(a.").append(column).append(") as ").append(column).append(" from (select ").append(column).append(" from ")
                    .append(physicalTable.getTable()).append(" union all select ").append(column).append(" from ")
                    .append(physicalTable.getEditTable()).append(" union all select ").append(column).append(" from ")
                    .append(physicalTable.getHistoryTable()).append(") a");

            IRdmSelect select = tran.createSelect(s, new IRdmTableNaturalColumn[]{column}, null);
            select.createDirectSqlFilter();
            // max over no rows is SQL NULL, so maxValue may be null and is passed to next as it
            // is.
            Number maxValue = (Number) ((IRdmRow) select.select().get(0)).getValue(column);

            return column.getType().next(maxValue, increment);
        }
    }

}
