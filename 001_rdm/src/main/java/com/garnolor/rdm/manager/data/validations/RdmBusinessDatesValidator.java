package com.garnolor.rdm.manager.data.validations;

import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.IRdmAuxiliaryGpksTableHandle;
import com.garnolor.rdm.manager.data.IRdmNaturalColumnsValuesProvider;
import com.garnolor.rdm.manager.data.RdmBusinessDates;
import com.garnolor.rdm.manager.data.RdmColumn;
import com.garnolor.rdm.manager.persistence.IRdmTableSpi;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks the business dates of a table across rows: two versions of one record (rows with the
 * same ggid) must not have intersecting validity intervals. A table without business dates
 * (null businessDates) never has intersecting rows.
 */
public class RdmBusinessDatesValidator {
    private final IRdmTableSpi tableSpi;
    private final RdmBusinessDates businessDates;
    private final RdmPhysicalDescriptionsForEntity physicalTable;

    public RdmBusinessDatesValidator(IRdmTableSpi tableSpi, RdmBusinessDates businessDates, RdmPhysicalDescriptionsForEntity physicalTable) {
        this.tableSpi = tableSpi;
        this.businessDates = businessDates;
        this.physicalTable = physicalTable;
    }

    public RdmColumn getFromColumn() {
        return businessDates.getFromColumn();
    }

    public RdmColumn getToColumn() {
        return businessDates.getToColumn();
    }

    /**
     * True when the from or the to date differ between the old and the new values of a row.
     */
    public boolean changedValues(IRdmNaturalColumnsValuesProvider oldValues, IRdmNaturalColumnsValuesProvider newValues) {
        return businessDates != null && businessDates.changedValues(oldValues, newValues);
    }

    /**
     * True when one of the columns is the from or the to column. Null entries are skipped.
     */
    public boolean hasBusinessDatesColumns(RdmColumn[] columns) {
        if (businessDates == null || columns == null) {
            return false;
        }
        for (RdmColumn c : columns) {
            if (c != null && (c.equals(businessDates.getFromColumn()) || c.equals(businessDates.getToColumn()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rows whose interval intersects the interval of another row with the same ggid, each row
     * once. With a gid only the versions of that record are checked, with a gids table only the
     * records listed in it, otherwise all rows. confirmedOnly reads the confirmed data only,
     * otherwise the data as edited.
     */
    public IRdmSelect.IRdmGenericResultSet<RdmIntersectingRow> getIntersectingRows(IRdmTransaction tran, Long gid,
            IRdmAuxiliaryGpksTableHandle gidsTable, boolean confirmedOnly) {
        if (businessDates == null) {
            return new IRdmSelect.IRdmGenericResultSet<RdmIntersectingRow>() {
                @Override
                public void close() {
                }

                @Override
                public RdmIntersectingRow next() {
                    return null;
                }
            };
        }

        final IRdmTableNaturalColumn gpkColumn = physicalTable.getGpkColumn();
        IRdmTableNaturalColumn ggidColumn = physicalTable.getGgidColumn();
        List<IRdmSelect.RdmSelectParameter> parameters = new ArrayList<>();

        IRdmSqlBuilder b = tran.createSqlBuilder();
        b.append("select distinct a.").append(gpkColumn).append(" as ").append(gpkColumn).append(" from ");
        tableSpi.appendTableToSql(b, confirmedOnly, false);
        b.append(" a inner join ");
        tableSpi.appendTableToSql(b, confirmedOnly, false);
        b.append(" b on a.").append(ggidColumn).append(" = b.").append(ggidColumn);
        b.append(" and a.").append(gpkColumn).append(" <> b.").append(gpkColumn);
        if (gid == null && gidsTable != null) {
            b.append(" inner join ").append(gidsTable).append(" ids on ids.").append(gidsTable.getGgidColumn())
                    .append(" = a.").append(ggidColumn);
        }
        b.append(" where ");
        businessDates.appendIntersectsIntervals(b, "a", "b");
        if (gid != null) {
            b.append(" and a.").append(ggidColumn).append(" = ?");
            parameters.add(new IRdmSelect.RdmSelectParameter(ggidColumn.getType(), gid));
        }

        IRdmSelect select = tran.createSelect(b, new IRdmTableNaturalColumn[] {gpkColumn}, null, parameters);
        return select.selectBig(new IRdmSelect.IRdmResultSetRowAdapter<RdmIntersectingRow>() {
            @Override
            public RdmIntersectingRow adapt(IRdmRow r) {
                return new RdmIntersectingRow(r.getLong(gpkColumn));
            }
        });
    }

    /**
     * A row whose business dates intersect those of another version of the same record.
     */
    public static class RdmIntersectingRow {
        private final Long id;

        RdmIntersectingRow(Long id) {
            this.id = id;
        }

        public Long getId() {
            return id;
        }
    }
}
