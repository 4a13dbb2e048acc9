package com.garnolor.rdm.manager.persistence.oracle;

import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.data.RdmInputColumn;
import com.garnolor.rdm.manager.persistence.RdmDefaultInputTableSpi;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForInput;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalSharedColumns;

import java.util.ArrayList;
import java.util.List;

/**
 * Oracle input-table SPI whose only change to the default implementation is merging the temporary
 * input table into the input table with a single MERGE statement.
 */
public class RdmOracleInputTableSpi extends RdmDefaultInputTableSpi {
    public RdmOracleInputTableSpi(IRdmPersistenceLayer persistenceLayer,
                                  List<RdmInputColumn> inputColumns,
                                  RdmPhysicalSharedColumns sharedColumns,
                                  boolean addUsernameColumn,
                                  RdmPhysicalDescriptionsForInput physicalInputTable) {
        super(persistenceLayer, inputColumns, addUsernameColumn, physicalInputTable);
    }

    @Override
    protected void mergeDataMerge(IRdmTransaction tran) {
        IRdmSqlBuilder b = tran.createSqlBuilder();
        b.append("merge into ").append(physicalInputTable.getTable()).append(" o using ").append(physicalInputTable.getTmpTable())
                .append(" n on (o.");
        b.append(physicalInputTable.getPrimaryColumn()).append(" = n.").append(physicalInputTable.getPrimaryColumn()).append(
                ") when matched then update set ");
        boolean first = true;
        for (RdmInputColumn ic : inputColumns) {
            if (first) {
                first = false;
            } else {
                b.append(",");
            }
            b.append("o.").append(ic.getNaturalColumn()).append(" = n.").append(ic.getNaturalColumn());
        }

        // The insert lists the primary and order columns before the input columns, and the column
        // list and values list are built from this one list, so both stay in the same order.
        List<IRdmTableNaturalColumn> naturalColumns = new ArrayList<>();
        naturalColumns.add(physicalInputTable.getPrimaryColumn());
        naturalColumns.add(physicalInputTable.getTable().getOrderColumn());
        for (RdmInputColumn ic : inputColumns) {
            naturalColumns.add(ic.getNaturalColumn());
        }
        b.append(" when not matched then insert(");
        first = true;
        for (IRdmTableNaturalColumn nc : naturalColumns) {
            if (first) {
                first = false;
            } else {
                b.append(",");
            }
            b.append(nc);
        }
        b.append(" ) values(");
        first = true;
        for (IRdmTableNaturalColumn nc : naturalColumns) {
            if (first) {
                first = false;
            } else {
                b.append(",");
            }
            b.append("n.").append(nc);
        }
        b.append(")");
        IRdmExecute execute = tran.createExecute(b);
        // The MERGE runs in the caller's transaction, so its effect is committed or rolled back
        // together with the rest of that transaction.
        execute.execute();
    }
}
