/*
 * Oracle one-to-many relationship SPI that fills the generated foreign key of child rows whose key
 * is still null. It builds one MERGE into the child edit table. The source collapses the parent
 * table into one group key per distinct combination of parent natural columns, joins it to the
 * current user's child rows on the paired natural columns, and updates each matched child row,
 * found by its Oracle rowid, with that group key. The statement is returned with the username
 * bound but is not executed; the caller runs it.
 */
package com.garnolor.rdm.manager.persistence.oracle;

import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.persistence.IRdmTableSpi;
import com.garnolor.rdm.manager.persistence.RdmDefault1NRelationshipSpi;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;

import java.util.List;

public class RdmOracle1NRelationshipSpi extends RdmDefault1NRelationshipSpi {
    public RdmOracle1NRelationshipSpi(RdmPhysicalDescriptionsForEntity parentTable,
                                      IRdmTableSpi parentTableSpi,
                                      RdmPhysicalDescriptionsForEntity childTable,
                                      IRdmTableSpi childTableSpi,
                                      IRdmTableNaturalColumn fkNaturalGeneratedColumn,
                                      IRdmPersistenceLayer persistenceLayer) {
        super(parentTable, parentTableSpi, childTable, childTableSpi, fkNaturalGeneratedColumn, persistenceLayer);
    }

    /**
     * childColumns and parentColumns are paired by index, so parentColumns needs at least as many
     * entries as childColumns; the only bind parameter is the username.
     */
    @Override
    public IRdmExecute createUpdateChildRowsWithoutGeneratedPkRef(IRdmTransaction tran,
                                                                  CaseCapableString username,
                                                                  List<IRdmTableNaturalColumn> childColumns,
                                                                  List<IRdmTableNaturalColumn> parentColumns,
                                                                  IRdmTableNaturalColumn fkGenerateKeyName) {
        IRdmSqlBuilder b = tran.createSqlBuilder();
        b.append("merge into ").append(childTable.getEditTable()).append(" o using ");
        IRdmTableNaturalColumn groupPrimaryKeyColumn = parentTable.getGgidColumn();
        // Asks the persistence layer for a column name that does not clash with the group key
        // column, to carry the child's rowid out of the source subquery without a name collision.
        IRdmTableNaturalColumn rowidColumn = persistenceLayer.generateNonExistingColumns(
                new IRdmTableNaturalColumn[]{groupPrimaryKeyColumn}, new Object[]{"r", RdmColumnType.STRING})[0];
        //CHECKSTYLE:OFF
        b.append(" (select c.rowid as ").append(rowidColumn).append(", p.").append(groupPrimaryKeyColumn).append(" from (");
        // Taking max of the group key per group gives exactly one key per distinct set of parent
        // natural values. Oracle's MERGE rejects a target row that matches more than one source
        // row, and this guarantees one match whenever the child columns pair up with every grouped
        // parent column.
        b.append("select max(e.");
        b.append(groupPrimaryKeyColumn);
        //CHECKSTYLE:ON
        b.append(") as ").append(groupPrimaryKeyColumn).append(" ");
        for (IRdmTableNaturalColumn c : parentColumns) {
            b.append(",").append(c);
        }
        b.append(" from ");
        parentTableSpi.appendTableToSql(b, false, true);
        b.append(" e group by ");
        boolean first = true;
        for (IRdmTableNaturalColumn c : parentColumns) {
            if (first) {
                first = false;
            } else {
                b.append(",e.");
            }
            b.append(c);
        }
        b.append(") p inner join ").append(childTable.getEditTable()).append(" c on c.");
        // Only rows of the edit table that belong to the bound username and still have a null
        // generated foreign key are candidates, so rows that already have a key are never
        // overwritten.
        b.append(childTable.getEditTable().getUsernameColumn()).append(" = ? and c.").append(fkGenerateKeyName).append(" is null ");
        for (int i = 0; i < childColumns.size(); i++) {
            IRdmTableNaturalColumn cc = childColumns.get(i);
            IRdmTableNaturalColumn pc = parentColumns.get(i);
            b.append(" and c.");
            b.append(cc).append(" = p.").append(pc);
        }

        //CHECKSTYLE:OFF
        b.append(" ) n on (o.rowid = n.").append(rowidColumn).append(") ").append(" when matched then update set o.").append(fkGenerateKeyName)
                .append(" = n.").append(groupPrimaryKeyColumn);
        //CHECKSTYLE:ON
        IRdmExecute execute = tran.createExecute(b);
        // The username fills the single placeholder in the join condition and is typed by the edit
        // table's username column.
        execute.setValue(1, username, childTable.getEditTable().getUsernameColumn().getType());
        return execute;
    }
}
