/*
 * Builds Derby-specific SQL for a table whose confirmed rows sit in one table and whose pending
 * edits sit in an edit table joined on the same gpk column. Row lookups merge the two tables: an
 * outer join from confirmed to edit rows, plus a union all of edit rows that have no confirmed
 * row, with each row tagged with an edit state. Confirming updates reads the waiting edit rows for
 * a set of gpks and copies their update columns into the confirmed table one row at a time. Values
 * from a row's neighbour come from numbering rows with row_number() and joining each row to the
 * row before or after it within the same gpk.
 */
package com.garnolor.rdm.manager.persistence.derby;

import com.garnolor.mdm.be.shared.sql.date.RdmInfiniteDate;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.IRdmAuxiliaryGpksTableHandle;
import com.garnolor.rdm.manager.data.RdmRowEditState;
import com.garnolor.rdm.manager.persistence.IRdmConfirmStrategySpi;
import com.garnolor.rdm.manager.persistence.RdmDefaultTableSpi;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;

import java.util.Date;
import java.util.List;

public class RdmDerbyTableSpi extends RdmDefaultTableSpi {
    public RdmDerbyTableSpi(IRdmPersistenceLayer persistenceLayer, RdmPhysicalDescriptionsForEntity table, IRdmConfirmStrategySpi confirmStrategy) {
        super(persistenceLayer, table, confirmStrategy);
    }

    /**
     * Appends the row-source SQL into b: either the confirmed table alone or a derived table "a"
     * that merges confirmed rows (alias c) with edit rows (alias e), optionally adding hidden
     * original values, a validation column and an edit-state column.
     */
    @Override
    protected void createFindRowsInjection(boolean confirmedOnly, boolean showDeleted, boolean showHidden, boolean addValidations, Long id, IRdmStatements.IRdmSqlSelectBuilder b, IRdmTableNaturalColumn validationColumn, boolean editedRowsOnly) {
        final IRdmTableNaturalColumn[] naturalColumns = getTable().getColumns();
        final IRdmTableNaturalColumn[] naturalHiddenValueColumns = getTable().getHiddenColumns1();
        IRdmTableNaturalColumn computedValidationColumn = validationColumn != null ? validationColumn : b.generateNonExistingColumns(IRdmSelect.RdmGeneratedColumnNames.VALID, RdmColumnType.INTEGER)[0];
        if (addValidations) {
            computedValidationColumn = b.generateNonExistingColumns(IRdmSelect.RdmGeneratedColumnNames.VALID, RdmColumnType.INTEGER)[0];
        }
        // Confirmed-only reads skip the edit table entirely, so no edit state, delete flag or
        // workflow columns are produced.
        if (confirmedOnly) {
            b.append("select ");
            for (int i = 0; i < naturalColumns.length; i++) {
                if (i > 0) {
                    b.append(",");
                }
                b.append(b.registerColumn(naturalColumns[i]));
            }
            b.append(" from ").append(getTable().getTable());
        } else {
            // The merged union is wrapped as a derived table so the caller can add conditions and
            // ordering over both branches at once.
            b.append("select * from (select ");
            //natural columns
            for (int i = 0; i < naturalColumns.length; i++) {
                IRdmTableNaturalColumn c = naturalColumns[i];
                // An edit row takes precedence: for a natural column with confirmed value 5 and
                // edited value 8 the result is 8, while a row with no edit row keeps 5.
                b.append(" case when e.").append(table.getGpkColumn()).append(" is null then c.").append(c);
                b.append(" else e.").append(c).append(" end as ").append(b.registerColumn(c)).append(",");
                //show hidden
                if (showHidden) {
                    // Hidden columns expose the confirmed value next to the merged one, so edited
                    // and original values can be shown side by side.
                    b.append("c.").append(c).append(" as ").append(b.registerColumn(naturalHiddenValueColumns[i])).append(",");
                }
            }
            b.append(" e.").append(b.registerColumn(table.getDeleteColumn())).append(", e.").append(b.registerColumn(table.getUsernameColumn())).append(",");
            b.append(" e.").append(b.registerColumn(table.getStatementsColumn())).append(", ");
            b.append(" e.").append(b.registerColumn(table.getWorkflowStateColumn())).append(", ");
            b.append(" e.").append(b.registerColumn(getTable().getExpiryDateColumn())).append(", ");
            if (addValidations) {
                addValidColumn("vc", b, computedValidationColumn);
                b.append(",");
            }
            //edit state column
            b.append(" cast(case when e.").append(table.getGpkColumn()).append(" is null then '").append(RdmRowEditState.UNCHANGED, RdmRowEditState.APPENDER).append("' ");
            b.append(" when c.").append(table.getGpkColumn()).append(" is  null then '").append(RdmRowEditState.NEW, RdmRowEditState.APPENDER).append("' ");
            b.append(" when e.").append(table.getDeleteColumn()).append(" = 1 then '").append(RdmRowEditState.DELETED, RdmRowEditState.APPENDER).append("' ");
            b.append(" else ").append(" '").append(RdmRowEditState.CHANGED, RdmRowEditState.APPENDER).append("' ");
            b.append("end as varchar(10)) as ").append(b.registerColumn(table.getEditStateColumn()));
            b.append(" from ").append(getTable().getTable()).append(" c ");
            // An inner join keeps only confirmed rows that have an edit row; the outer join also
            // keeps untouched confirmed rows.
            b.append(editedRowsOnly ? " inner " : " left outer ").append(" join ");
            b.append(table.getEditTable()).append(" e on c.").append(table.getGpkColumn()).append(" = e.").append(table.getGpkColumn());

            // The validation table may hold several entries per gpk, so it is grouped to one row
            // per gpk before the left join, which keeps each data row single and leaves rows with
            // no entries in place.
            if (addValidations) {
                b.append(" left join ");
                b.append(" (select ").append(table.getGpkColumn()).append(" from ").append(table.getValidationTable()).append(" group by ").append(table.getGpkColumn()).append(") ");
                b.append(" vc on c.").append(table.getGpkColumn()).append(" = vc.").append(table.getGpkColumn());
            }
            //delete condition
            if (!showDeleted) {
                b.append(" where e.").append(table.getDeleteColumn()).append(" = 0 ");
                b.append("or e.").append(table.getDeleteColumn()).append(" is null");
            }
            // The second branch adds edit rows whose gpk is not yet in the confirmed table; it
            // must list the same columns in the same order as the first branch, because union all
            // matches columns by position.
            b.append(" union all ");
            b.append("select ");
            for (int i = 0; i < naturalColumns.length; i++) {
                IRdmTableNaturalColumn c = naturalColumns[i];
                b.append(" e.").append(c).append(" as ").append(c).append(",");
                if (showHidden) {
                    b.append(" c.").append(c).append(" as ").append(naturalHiddenValueColumns[i]).append(",");
                }
            }
            b.append(" e.").append(table.getDeleteColumn()).append(", e.").append(table.getUsernameColumn()).append(",");
            b.append(" e.").append(table.getStatementsColumn()).append(", ");
            b.append(" e.").append(table.getWorkflowStateColumn()).append(", ");
            b.append(" e.").append(getTable().getExpiryDateColumn()).append(", ");
            if (addValidations) {
                addValidColumn("vc", b, computedValidationColumn);
                b.append(",");
            }

            // Edit-only rows are always reported with the NEW state, written as a string literal
            // typed for the edit-state column.
            persistenceLayer.appendStringLiteral(b, RdmRowEditState.NEW.toString(), getTable().getEditStateColumn());
            b.append(" as ").append(table.getEditStateColumn());
            b.append(" from ").append(table.getEditTable()).append(" e ");
            b.append(" left outer join ");
            b.append(getTable().getTable()).append(" c on c.").append(table.getGpkColumn()).append(" = e.").append(table.getGpkColumn());
            if (addValidations) {
                b.append(" left join ");
                b.append(" (select ").append(table.getGpkColumn()).append(" from ").append(table.getValidationTable()).append(" group by ").append(table.getGpkColumn()).append(") ");
                b.append(" vc on e.").append(table.getGpkColumn()).append(" = vc.").append(table.getGpkColumn());
            }
            b.append(" where c.").append(table.getGpkColumn()).append(" is null ");
            b.append(") a");
        }
    }

    /**
     * Appends the same confirmed-plus-edit merge as the find query, using the column list from
     * appendResultSetToSql in both branches so they line up for union all.
     */
    @Override
    protected void appendTableEditedToSql(IRdmSqlBuilder b, boolean showDeleted) {
        appendResultSetToSql(b, showDeleted);
        b.append(" from ").append(getTable().getTable());
        b.append(" c ").append(" left outer join ");
        b.append(getTable().getEditTable()).append(" e ");
        b.append(" on e.").append(getTable().getGpkColumn()).append(" = c.").append(getTable().getGpkColumn());
        if (!showDeleted) {
            b.append(" where e.").append(getTable().getDeleteColumn()).append(" = 0");
            b.append(" or ").append(getTable().getDeleteColumn()).append(" is null ");
        }

        // Edit rows without a confirmed counterpart are appended unfiltered by the delete flag.
        b.append(" union all select ");
        appendResultSetToSql(b, showDeleted);
        b.append(" from ").append(getTable().getEditTable()).append(" e ");
        b.append(" left outer join ").append(getTable().getTable()).append(" c ");
        b.append(" on e.").append(getTable().getGpkColumn()).append(" = c.").append(getTable().getGpkColumn());
        b.append(" where c.").append(getTable().getGpkColumn()).append(" is null");
    }

    /**
     * Returns an execute that, once run, copies waiting edit rows for the gpks in idsTable into
     * the confirmed table and reports the total number of rows updated.
     */
    @Override
    protected IRdmExecute createConfirmRowsUpdatedEditedExecute(final IRdmTransaction tran, final IRdmAuxiliaryGpksTableHandle idsTable) {
        return new IRdmExecute() {

            @Override
            public long execute() {
                long count = 0;

                //for each row in ids table
                IRdmSqlBuilder b = tran.createSqlBuilder(new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider(
                        new Object[]{
                                "", getTable().getEditTable(),
                                //ids table name
                                "idsTable", idsTable,
                                //ids gpk name
                                "idsColumn", idsTable.getGpkColumn()
                        }));
                // The $...$ placeholders are filled from the builder's variables provider; the
                // join restricts edit rows to gpks listed in the ids table.
                b.at("select e.* from $editTable$ e inner join $idsTable$ ids on e.$pk$ = ids.$idsColumn$ where ");
                // The confirm strategy appends the condition that picks edit rows still waiting
                // for confirmation, qualified with the alias e.
                confirmStrategySpi.appendWaitingForConfirmCondition(b, false, "e");

                IRdmSelect select = tran.createSelect(b, getTable().getColumns(), null);
                for (IRdmRow r : select.select()) {
                    IRdmExecute editedRecordsExecute = tran.createExecute(createConfirmRowsUpdatedEditedUpdate(tran, r));
                    // Parameters are numbered from 1 in the same order getUpdateColumns returns
                    // them in the update text; with three update columns they take positions 1 to
                    // 3 and the gpk takes position 4 for the where clause.
                    int j = 1;
                    for (IRdmTableNaturalColumn c : getUpdateColumns()) {
                        editedRecordsExecute.setValue(j, r.getValue(c), c.getType());
                        j++;
                    }
                    editedRecordsExecute.setValue(j, getTable().getGpk(r), getTable().getGpkColumn().getType());
                    // Each edit row runs its own update, and the affected-row counts are summed
                    // into the result.
                    count += editedRecordsExecute.execute();
                }

                return count;
            }

            // Builds "update <table> set col1 = ?, col2 = ? where <gpk> = ?"; the placeholder
            // order must match the binding loop in execute.
            private IRdmSqlBuilder createConfirmRowsUpdatedEditedUpdate(IRdmTransaction tran, IRdmRow r) {
                IRdmSqlBuilder b = tran.createSqlBuilder();
                b.append("update ").append(getTable().getTable()).append(" set ");
                boolean first = true;
                for (IRdmTableNaturalColumn c : getUpdateColumns()) {
                    if (first) {
                        first = false;
                    } else {
                        b.append(",");
                    }
                    b.append(c).append(" = ? ");
                }
                b.append(" where ").append(table.getGpkColumn()).append(" = ?");
                return b;
            }

            @Override
            public void setValue(int i, Object id, RdmColumnType type) {

            }
        };
    }

    /**
     * Appends a derived table where each row c carries the listed columns of the next row n for
     * the same gpk under the given aliases and, when rowNumberColumn is set, a flag that is 1 for
     * the first row of its gpk and 2 otherwise.
     */
    @Override
    protected void appendTableValuesNextFromRow(IRdmSqlBuilder b, boolean confirmedOnly,
                                                List<IRdmSelect.RdmSelectParameter> parameters, IRdmTableNaturalColumn[] nextRowColumns,
                                                String[] nextRowColumnsAliases, IRdmTableNaturalColumn fromColumn, String rowNumberColumn) {

        String rowNumberColumnInt = "rownumberc";
        b.append("(");
        b.append("select c.*");
        // Rows with no following row in the same gpk get nulls here, because n is left joined.
        for (int i = 0; i < nextRowColumns.length; i++) {
            b.append(",n.").append(nextRowColumns[i]).append(" as ").append(nextRowColumnsAliases[i]);
        }
        if (rowNumberColumn != null) {
            b.append(",case when p.");
            table.appendGPk(b).append(" is null then 1 else 2 " + "end as ").append(rowNumberColumn);
        }
        b.append(" from ");
        appendTableRowNumberedSelect(b, rowNumberColumnInt, parameters, confirmedOnly, fromColumn);
        b.append(" c ").append(" left join ");
        appendTableRowNumberedSelect(b, rowNumberColumnInt, parameters, confirmedOnly, fromColumn);
        b.append(" n").append(" on c.");
        table.appendGPk(b);
        b.append(" = n.");
        table.appendGPk(b);
        // Row numbers run across all gpks, so the gpk equality stops the last row of one gpk
        // pairing with the first row of the next; for example, rows numbered 2 and 3 of gpk 7
        // pair, but row 3 of gpk 7 and row 4 of gpk 8 do not.
        b.append(" and c.").append(rowNumberColumnInt).append(" + 1 = n.").append(rowNumberColumnInt);

        // A missing previous row p in the same gpk marks the row as the first of its gpk, giving
        // the value 1.
        if (rowNumberColumn != null) {
            b.append(" left join ");
            appendTableRowNumberedSelect(b, rowNumberColumnInt, parameters, confirmedOnly, fromColumn);
            b.append(" p").append(" on c.");
            table.appendGPk(b);
            b.append(" = p.");
            table.appendGPk(b);
            b.append(" and c.").append(rowNumberColumnInt).append(" - 1 = p.").append(rowNumberColumnInt);
        }

        b.append(" ) ");
    }

    /**
     * Numbers the table's rows in order of gpk, then the from column with nulls first, then pk;
     * the same subquery is emitted for each alias, and the pk tie-breaker keeps the numbering the
     * same in every copy, which the plus-one and minus-one joins rely on.
     */
    private void appendTableRowNumberedSelect(IRdmSqlBuilder b, String rowNumberColumn, List<IRdmSelect.RdmSelectParameter> parameters, boolean confirmedOnly, IRdmTableNaturalColumn fromColumn) {
        b.append("(");
        b.append("select t.*");
        // An empty over () clause has no ordering of its own, so the numbering depends on the
        // ordered inner select.
        b.append(", row_number() over () as ").append(rowNumberColumn);
        b.append(" from (select tt.* from ");
        appendTableToSql(b, confirmedOnly, null, parameters, false, null);
        b.append(" tt ");
        b.append(" order by tt.");
        table.appendGPk(b);
        b.append(",tt.").append(fromColumn).append(" asc nulls first ,tt.");
        table.appendPk(b);
        b.append(") t ");
        b.append(" order by t.");
        table.appendGPk(b);
        b.append(",t.").append(fromColumn).append(" asc nulls first ,t.");
        table.appendPk(b);
        b.append(" ) ");
    }

    /**
     * Overloads the history select for Derby; increment selects that would deduplicate rows are
     * rejected, and every other request is passed to the base implementation.
     */
    public IRdmStatements.IRdmSqlSelectBuilder createHistorySelect(Date atDate, Date incDate, boolean incDateAllRows,
                                                                   Long incHcn, boolean ignoreBusinessDates,
                                                                   RdmInfiniteDate businessDate) {
        if (historySelectDeduplicates(incDate, incDateAllRows, incHcn)) {
            throw new IllegalStateException("Unfortunatelly history select with deduplicated rows in increment is not supported.");
        }
        return super.createHistorySelect(atDate, incDate, incDateAllRows, incHcn, businessDate);
    }
}
