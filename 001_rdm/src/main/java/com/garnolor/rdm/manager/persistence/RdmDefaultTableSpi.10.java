package com.garnolor.rdm.manager.persistence;
import com.garnolor.mdm.be.shared.sql.date.RdmInfiniteDate;
import com.garnolor.mdm.gwt.GwtIterableUtils;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.RdmCompoundExecute;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.sequence.IRdmSequence;
import com.garnolor.rdm.manager.IRdmAuxiliaryGpksTableHandle;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Builds the SQL for one entity's physical tables (main, edit, validation and history) and chains
 * the statements for edit and import steps.
 */
public class RdmDefaultTableSpi implements IRdmTableSpi {

    protected final IRdmPersistenceLayer persistenceLayer;

    protected final RdmPhysicalDescriptionsForEntity table;

    public final IRdmBusinessDatesSpi businessDatesSpi;

    private IRdmSequence sequence;

    private IRdmSequence groupSequence;

    @Override
    public IRdmSelect createSelectValidationMessages(IRdmAuxiliaryGpksTableHandle gpksAuxTable, IRdmTransaction tran) {
        IRdmSqlBuilder b = tran.createSqlBuilder();
        b.append("select v.");
        table.appendPk(b);
        b.append(",v.").append(table.getValidationTable().getValidationResultColumn())
            .append(" from ").append(table.getValidationTable()).append(" v inner join ").append(gpksAuxTable).append(" ids")
            .append(" on ids.").append(gpksAuxTable.getGpkColumn()).append(" = v.");
        table.appendPk(b);

        return tran.createSelect(b,
                new IRdmTableNaturalColumn[]{
                        table.getValidationTable().getPrimaryKeyColumn(),
                        table.getValidationTable().getValidationResultColumn()},
                null

        );
    }

    /**
     * Wraps the table in a subquery that adds, for each row, the value of each nextRowColumns
     * entry from the next row of the same gpk group. Aliases are taken by index, so both arrays
     * must be the same length. The last row of a group gets null. The pk tie-breaker keeps the
     * order fixed when from dates are equal. The output ends with " t ) ", so callers append their
     * own alias.
     */
    protected void appendTableValuesNextFromRow(IRdmSqlBuilder b, boolean confirmedOnly, List<IRdmSelect.RdmSelectParameter> parameters,
            IRdmTableNaturalColumn[] nextRowColumns, String[] nextRowColumnsAliases,
            IRdmTableNaturalColumn fromColumn, String rowNumberColumn) {
        b.append("(select t.*");
        for(int i = 0; i < nextRowColumns.length; i++) {
            b.append(",lead(t.").append(nextRowColumns[i]).append(") over (partition by t.");
            table.appendGPk(b);
            b.append(" order by t.").append(fromColumn).append(" asc nulls first ,");
            table.appendPk(b);
            b.append(" ) as ").append(nextRowColumnsAliases[i]);
        }
        if(rowNumberColumn != null) {
            b.append(",row_number() over (partition by t.");
            table.appendGPk(b);
            b.append(" order by t.").append(fromColumn).append(" asc nulls first ,");
            table.appendPk(b);
            b.append(" ) as ").append(rowNumberColumn);
        }

        b.append(" from ");

        appendTableToSql(b, confirmedOnly, null, parameters, false, null);

        b.append(" t ) ");

    }

    /**
     * Null-safe: when the entity has no business dates, no column matches.
     */
    public boolean isBusinessFromColumn(IRdmTableNaturalColumn c) {
        return table.getBusinessFromColumn() != null && table.getBusinessFromColumn().equals(c);
    }

    public boolean isBusinessToColumn(IRdmTableNaturalColumn c) {
        return table.getBusinessToColumn() != null && table.getBusinessToColumn().equals(c);
    }

    /**
     * With business dates and completeWithNonExistingIntervals, three branches are joined by union
     * all: the stored rows, a gap row after each interval and a gap row before each group's first
     * interval. Every branch must list the same columns in the same order: data columns, gpk, pk,
     * then the delete column.
     */
    @Override
    public void appendToSql(IRdmSqlBuilder b, boolean confirmedOnly, boolean completeWithNonExistingIntervals,
            Collection<IRdmSelect.RdmSelectParameter> parameters) {
        b.append("(select ");
        persistenceLayer.appendSelectNoMergeHint(b);
        for(IRdmTableNaturalColumn c : table.getNonGeneratedDataColumns()) {
            b.append("t.").append(c).append(',');
        }
        b.append("t.");
        table.appendGPk(b);
        b.append(",t.");
        table.appendPk(b);
        // Stored rows get delete column 0. Synthesized gap rows get 1.
        b.append(",").append(0).append(" as ");
        b.append(table.getDeleteColumn());
        b.append(" from ");

        if(table.hasBusinessDates() && completeWithNonExistingIntervals){
            appendTableToSql(b, confirmedOnly, false);
            b.append(" t");

            // rows filling the gap after each interval up to the start of the next one
            b.append(" union all select ");

            for(IRdmTableNaturalColumn c : table.getNonGeneratedDataColumns()) {
                b.append("t1.").append(c).append(',');
            }
            b.append("t1.");
            table.appendGPk(b);
            b.append(",t1.");
            table.appendPk(b);
            b.append(",t1.");
            b.append(table.getDeleteColumn());
            b.append(" from ");
            b.append("(select ");
            // This alias sits beside t.* in the same subquery, so it is derived to differ from the
            // data column names. If a column "f0" exists, the alias becomes "f1".
            String nextFromAlias = createNonExistingColumn("f", table.getNonGeneratedDataColumns(), table.getGpkColumn(), table.getGgidColumn(), table.getDeleteColumn());
            for(IRdmTableNaturalColumn c : table.getNonGeneratedDataColumns()) {
                if(isBusinessFromColumn(c)){
                    // A gap starts just after the current row's to date.
                    businessDatesSpi.appendToColumnPlusShifted(b, "t", true);
                    b.append(" as ").append(table.getBusinessFromColumn());
                } else if(isBusinessToColumn(c)) {
                    // A gap ends just before the next row's from date. The last row of a group has
                    // no next row, so the null lead value becomes the infinite date.
                    businessDatesSpi.appendColumnMinusShiftConvertNullToInfinite(b, "t." + nextFromAlias, parameters);
                    b.append(" as ").append(table.getBusinessToColumn());
                } else {
                    b.append("t.");
                    b.append(c);
                }
                b.append(',');
            }
            b.append("t.").append(nextFromAlias);
            b.append(",t.");
            table.appendGPk(b);
            b.append(",t.");
            table.appendPk(b);
            b.append(",").append(1);
            b.append(" as ");
            b.append(table.getDeleteColumn());
            b.append(" from ");

            b.append("(select t.* from ");
            appendTableValuesNextFromRow(b, confirmedOnly, null, new IRdmTableNaturalColumn[]{table.getBusinessFromColumn()}, new String[]{nextFromAlias}, table.getBusinessFromColumn(), null);
            b.append(" t where not(");
            // A row whose to date is already infinite has nothing after it, so it yields no gap.
            businessDatesSpi.appendToIsInfinite(b, "t", parameters);
            b.append(")");
            b.append(") ");

            b.append(" t ");
            b.append(") t1 where (");
            // Only gaps forming a valid interval are kept. Intervals that directly follow each
            // other would otherwise produce an empty gap row.
            businessDatesSpi.appendValidInterval(b, "t1");
            b.append(")");

            // rows filling the gap before the first interval of each group
            b.append(" union all select ");
            for(IRdmTableNaturalColumn c : table.getNonGeneratedDataColumns()) {
                if(isBusinessFromColumn(c)){
                    businessDatesSpi.appendFromInfinityValue(b, parameters);
                } else if(isBusinessToColumn(c)) {
                    businessDatesSpi.appendFromColumnMinusShifted(b, "t");
                    b.append(" as ").append(table.getBusinessToColumn());
                } else {
                    b.append("t.");
                    b.append(c);
                }
                b.append(',');
            }
            b.append("t.");
            table.appendGPk(b);
            b.append(",t.");
            table.appendPk(b);
            b.append(",").append(1);
            b.append(" as ");
            b.append(table.getDeleteColumn());
            b.append(" from ");

            b.append("(select t1.* from ");
            // No lead columns are needed here, only the row number. Row 1 is the earliest row of
            // each group, with a null from date counting as earliest.
            appendTableValuesNextFromRow(b, confirmedOnly, null, IRdmTableNaturalColumn.EMPTY_ARRAY,  new String[0], table.getBusinessFromColumn(), "rownumber");
            b.append("t1 where ");
            // A group needs a leading gap only when its first row starts after minus infinity.
            businessDatesSpi.appendFromColumnGreaterThanMinusInfinity(b, "t1", parameters);
            b.append(" and rownumber = 1");
            b.append(") t");

        } else {
            appendTableToSql(b, confirmedOnly, false);
            b.append(" t");
        }

        b.append(")");

    }

    private String createNonExistingColumn(String hintName, IRdmTableNaturalColumn[] existingColumns, IRdmTableNaturalColumn... existingColumns1) {
        int hintSuffix = createNonExistingColumn(0, hintName, existingColumns);
        createNonExistingColumn(hintSuffix, hintName, existingColumns1);
        return hintName + hintSuffix;
    }

    /**
     * Returns the smallest suffix, starting at i, for which hintName plus the suffix equals no
     * column name. Names are compared case-sensitively. Each bump rescans the whole array because
     * the new name may match an earlier column. For columns f0 and f1 the result is 2. A null
     * array returns i unchanged.
     */
    private int createNonExistingColumn(int i, String hintName, IRdmTableNaturalColumn[] existingColumns) {
        if(existingColumns == null) {
            return i;
        }
        int[] riOut = new int[]{ i };
        boolean[] conflictOut = new boolean[1];
        do{
            conflictOut[0] = false;
            Arrays.stream(existingColumns).forEach(c -> {
                if(!conflictOut[0] && c.getName().equals(hintName + riOut[0])){
                    conflictOut[0] = true;
                    riOut[0]++;
                }
            });
        } while(conflictOut[0]);
        return riOut[0];
    }

    @Override
    public IRdmBusinessDatesSpi getBusinessDatesSpi() {
        return businessDatesSpi;
    }

    /**
     * A null id table yields an empty compound, so nothing runs. Order matters: the insert copies
     * edit rows under new ids before the update overwrites those same edit rows. The sequence step
     * runs last.
     */
    @Override
    public IRdmExecute createTurnEditedToVersioned(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle gpksAuxTable, RdmSession session, RdmInfiniteDate currentDate, RdmInfiniteDate newDate) {
        RdmCompoundExecute compoundExecute = new RdmCompoundExecute();

        if(gpksAuxTable == null) {
            return compoundExecute;
        }

        // New ids are allocated from this minimum upward by the insert.
        long minPk = nextGpk();

        List<IRdmSelect.RdmSelectParameter> parameters = new ArrayList<>();

        IRdmExecute insertExecute = tran.createExecute(createInsertEditedWithNewIds(minPk, currentDate, newDate, parameters, gpksAuxTable, tran));
        // Placeholders are 1-based and bound in the order they were collected while the SQL was
        // built.
        int i = 1;
        for (IRdmSelect.RdmSelectParameter p : parameters) {
            insertExecute.setValue(i++, p.getValue(), p.getType());
        }

        compoundExecute.addExecute(insertExecute);

        parameters.clear();

        compoundExecute.addExecute(createUpdateTurnEditedToVersion(tran, currentDate, gpksAuxTable));

        updateSequence(tran, compoundExecute, sequence);

        return compoundExecute;
    }

    /**
     * Sets each edit row that has a published counterpart back to the published values. Its to
     * date becomes currentDate and its delete flag becomes 0. The edited values stay in the copy
     * made by the insert.
     */
    private IRdmExecute createUpdateTurnEditedToVersion(IRdmTransaction tran, RdmInfiniteDate currentDate, IRdmAuxiliaryGpksTableHandle idsTable) {
        IRdmSqlBuilder b = tran.createSqlBuilder();
        b.append("(select ");
        List<IRdmSelect.RdmSelectParameter> parameters = new ArrayList<>();
        GwtIterableUtils.appendJoinArray(b, table.getColumns(), ",", new GwtIterableUtils.IRdmItemAppender<IRdmTableNaturalColumn, IRdmSqlBuilder>() {
            @Override
            public void append(IRdmSqlBuilder b, IRdmTableNaturalColumn c) {
                if(isBusinessToColumn(c)) {
                    businessDatesSpi.appendToDateParameter(b, parameters, currentDate, false);
                    b.append(" as ").append(c);
                } else {
                    b.append("p.").append(c);
                }
            }
        });
        b.append(" from ").append(table.getTable()).append(" p inner join ").append(idsTable).append(" ids");
        b.append(" on p.");
        table.appendPk(b);
        b.append(" = ids.").append(idsTable.getGpkColumn());
        b.append(" inner join ").append(table.getEditTable()).append(" e").append(" on e.");
        table.appendPk(b);
        b.append(" = p.");
        table.appendPk(b);
        b.append(")");

        IRdmStatements.RdmUpdatePart srcSql = new IRdmStatements.RdmUpdatePart(b, parameters);


        b = tran.createSqlBuilder();

        b.append(table.getEditTable()).append(".");
        table.appendPk(b);
        b.append(" = n.");
        table.appendPk(b);
        IRdmStatements.RdmUpdatePart whereClause = new IRdmStatements.RdmUpdatePart(b);

        List<IRdmStatements.RdmUpdateColumnsPair> setColumns = new ArrayList<>();
        for(IRdmTableNaturalColumn c : table.getColumns()) {
            // The gpk is the match key, so it is not overwritten.
            if(!table.isGpk(c)) {
                setColumns.add(new IRdmStatements.RdmUpdateColumnsPair(c, c));
            }
        }
        setColumns.add(new IRdmStatements.RdmUpdateColumnsPair(table.getDeleteColumn() ,
                new IRdmSelect.RdmSelectParameter(table.getDeleteColumn().getType(), 0)));

        return tran.createUpdate(table.getEditTable().getPhysicalTable(), srcSql, whereClause, setColumns,
                new IRdmTableNaturalColumn[]{table.getGpkColumn()});
    }


    /**
     * Copies every edited, not-deleted row that also exists in the main table and in the id table.
     * Each copy gets a new gpk, a from date of currentDate and a to date of newDate.
     */
    private IRdmSqlBuilder createInsertEditedWithNewIds(long minGpk, RdmInfiniteDate currentDate, RdmInfiniteDate newDate, List<IRdmSelect.RdmSelectParameter> parameters, IRdmAuxiliaryGpksTableHandle idsTable, IRdmTransaction tran) {
        IRdmTableNaturalColumn[] colsList = editedColumns();

        IRdmSqlBuilder b = tran.createSqlBuilder();
        b.append("insert into ").append(table.getEditTable()).append(" (");

        GwtIterableUtils.appendJoinArray(b, colsList, ",", new GwtIterableUtils.IRdmItemAppender<IRdmTableNaturalColumn, IRdmSqlBuilder>() {
            @Override
            public void append(IRdmSqlBuilder b, IRdmTableNaturalColumn c) {
                b.append(c);
            }
        });

        b.append(" ) select ");

        GwtIterableUtils.appendJoinArray(b, colsList, ",", new GwtIterableUtils.IRdmItemAppender<IRdmTableNaturalColumn, IRdmSqlBuilder>() {
            @Override
            public void append(IRdmSqlBuilder b, IRdmTableNaturalColumn c) {
                if(isBusinessFromColumn(c)) {
                    businessDatesSpi.appendFromDateParameter(b, parameters, currentDate);
                        b.append(" as ").append(businessDatesSpi.getToColumn());
                } else if(isBusinessToColumn(c)) {

                    businessDatesSpi.appendToDateParameter(b, parameters, newDate, false);
                } else {
                    if (table.isGpk(c)) {
                        // new ids are the reserved minimum plus the row number
                        parameters.add(new IRdmSelect.RdmSelectParameter(table.getGpkColumn().getType(), minGpk));
                        // The minGpk parameter is added before its "?" is written, which keeps
                        // parameter order aligned with placeholders.
                        b.append(" ? + ");
                        persistenceLayer.appendRowNumber(b, "e", new IRdmTableNaturalColumn[]{table.getGpkColumn()});
                    } else {
                        b.append("e.").append(c);
                    }
                }

            }
        });
        b.append(" from ").append(table.getEditTable()).append(" e inner join ");
        b.append(table.getTable()).append(" c on c.");
        table.appendPk(b);
        b.append(" = e.");
        table.appendPk(b);
        b.append(" inner join ").append(idsTable).append(" ids on ids.").append(idsTable.getGpkColumn()).append(" = e.");
        table.appendPk(b);
        b.append(" where ");
        appendNotDeleted("e", b);
        return b;
    }

    /**
     * One column list feeds both the insert's column list and its select list, so their positions
     * line up.
     */
    private IRdmTableNaturalColumn[] editedColumns() {
        List<IRdmTableNaturalColumn> colsList = new ArrayList<>();
        colsList.addAll(Arrays.asList(table.getColumns()));
        colsList.add(table.getDeleteColumn());
        colsList.add(table.getUsernameColumn());
        colsList.add(table.getWorkflowStateColumn());
        return colsList.toArray(new IRdmTableNaturalColumn[0]);
    }

    /**
     * Finds parent rows valid at businessDate whose interval intersects a row of the given child.
     * Parameters are registered in placeholder order: childPk first, then parentGid.
     */
    @Override
    public IRdmSelect createFindParentLabelsSql(IRdmTransaction tran, Long parentGid, Long childPk, IRdmTableSpi childSpi, RdmInfiniteDate businessDate) {
        IRdmTableNaturalColumn childPkColumn = childSpi.getTable().getGpkColumn();
        IRdmTableNaturalColumn parentPk = getTable().getGpkColumn();
        IRdmTableNaturalColumn parentGpkColumn = getTable().getGgidColumn();

        IRdmStatements.IRdmSqlSelectBuilder sb = tran.createSqlSelectBuilder(
                new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider(
                        new Object[]{"childPkColumn", childPkColumn, "parentPk", parentPk, "parentGpkColumn", parentGpkColumn}));
        sb.at("select p.$parentPk$ from (");
        sb.registerColumn(getTable().getGpkColumn());

        sb.append(createFindIdGidSql(businessDate, sb.createSqlBuilder(false)));

        sb.at(") p left join ( select * from (");

        sb.append(childSpi.createFindRowsSql(false, true, false, businessDate, null, null, null).getText());

        sb.append(") b) c on (");

        businessDatesSpi.appendIntersectsIntervals(childSpi.getBusinessDatesSpi(), sb, "p", "c");
        sb.at(") where c.$childPkColumn$ = ? and p.$parentGpkColumn$= ?");
        sb.registerParameter(childPkColumn.getType(), childPk);
        sb.registerParameter(parentGpkColumn.getType(), parentGid);

        return tran.createSelect(sb);

    }

    @Override
    public IRdmSelect createWorkflowStatesSelect(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle idsTable) {
        // Template prefixes: "" for the main table, "e" for the edit table, "idst" for the id
        // table.
        IRdmStatements.IRdmSqlSelectBuilder b = persistenceLayer.createSqlSelectBuilder(new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider(
        new Object[]{"", getTable().getTable(), "e", getTable().getEditTable(), "idst", idsTable, "idspk", idsTable.getGpkColumn()}));

        b.registerColumn(table.getEditTable().getStatementsColumn());
        b.registerColumn(table.getEditTable().getExpiryDateColumn());
        b.registerColumn(table.getEditTable().getUsernameColumn());
        for(IRdmTableNaturalColumn c : table.getEditTable().getColumns()) {
            b.registerColumn(c);
        }

        // The edit-state column name is generated after the other columns are registered, so that
        // it differs from all of them.
        IRdmTableNaturalColumn editStateColumn = b.registerColumn(b.generateNonExistingColumns(new Object[]{IRdmSelect.RdmGeneratedColumnNames.EDIT_STATE, RdmColumnType.STRING})[0]);

        b.at("select e.$estatementsColumn$, e.$eexpiryDateColumn$, e.$eusernameColumn$, $ecolumns:{c|e.$c$};separator=\",\"$");
        b.append(',');
        appendEditStateExpression(b);
        b.append(" as ").append(editStateColumn);
        // The left join keeps edit rows that have no row in the main table.
        b.at(" from $eeditTable$ e inner join $idst$ ids on ids.$idspk$ = e.$epk$ left join $table$ c on c.$pk$ = e.$epk$");

        return tran.createSelect(b);
    }

    /**
     * Deletes representants whose pk matches no edited id. Only rows with a positive pk are
     * deleted. For user representants, only rows of the given username are deleted. The username
     * parameter is added last, after those added by appendToSql, matching its placeholder
     * position.
     */
    @Override
    public IRdmExecute createDeleteNotJoinedRepresentants(IRdmTransaction tran, RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable, CaseCapableString username) {
        Collection<IRdmSelect.RdmSelectParameter> parameters = new ArrayList<>();
        IRdmSqlBuilder b = tran.createSqlBuilder(new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider(
                new Object[]{"", getTable().getTable(), "e", getTable().getEditTable(),
                        "r", representantsTable
        }));
        b.at("delete from $rrepresentantsTable$ where $rpk$ in (select r.$rpk$ from ");
        representantsTable.appendToSql(username, b, parameters);
        b.at(" r left join (");
        appendAllEditedIdsSelect(b, false, false);

        b.at(") c on c.$pk$ = r.$rpk$ where c.$pk$ is null) and $rpk$ > 0 ");
        if(representantsTable instanceof RdmPhysicalDescriptionsForEntity.RdmPhysicalUserRepresentantsTableForEntity){
            b.at(" and $rusernameColumn$ = ? ");
            parameters.add(new IRdmSelect.RdmSelectParameter(representantsTable.getUsernameColumn().getType(), username));
        }

        int i = 1;
        IRdmExecute execute = tran.createExecute(b);
        for(IRdmSelect.RdmSelectParameter p : parameters) {
            execute.setValue(i++, p.getValue(), p.getType());
        }
        return execute;
    }

    /**
     * Copies into the out table the source ids whose edit row meets at least one restriction,
     * since the conditions are joined with "or".
     */
    @Override
    public IRdmExecute createRestrictIdsAccordingEditedValues(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle sourceIdsTable, Collection<String> publishRowRestrictions, IRdmAuxiliaryGpksTableHandle outIdsTable) {
        IRdmSqlBuilder sql = tran.createSqlBuilder(new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider(
                new Object[]{"",
                        table.getEditTable(),
                        "sids", sourceIdsTable,
                        "sids_gpk", sourceIdsTable.getGpkColumn(),
                        "sids_ggid", sourceIdsTable.getGgidColumn(),
                        "oids", outIdsTable,
                        "oids_gpk", outIdsTable.getGpkColumn(),
                        "oids_ggid", outIdsTable.getGgidColumn(),
                        "conditions", publishRowRestrictions
                }));

        sql.at("insert into $oids$($oids_gpk$, $oids_ggid$) select ids.$sids_gpk$, ids.$sids_ggid$ from $sids$ ids inner join ");
        sql.at("(select * from $editTable$ where $conditions:{c|($c$)};separator=\" or \"$) e on ids.$sids_gpk$ = e.$pk$");

        return tran.createExecute(sql);
    }

    /**
     * Steps run in this order: history from published data, then history from data not in
     * published, then the previous confirm number, then both sequences.
     */
    @Override
    public IRdmExecute createUpdateHistoryTableAfterImport(IRdmTransaction tran,
            Collection<IRdmTableNaturalColumn> groupingColumns) {
        RdmPhysicalDescriptionsForEntity.RdmPhysicalHistoryTableForEntity ht = table.getHistoryTable();

        RdmCompoundExecute compoundExecute = new RdmCompoundExecute();

        addUpdateHistoryFromPublishedData(tran, groupingColumns, ht, compoundExecute);

        addUpdateHistoryFromNotInPublishedData(tran, groupingColumns, ht, compoundExecute);

        addUpdatePrevHistoryConfirmNumber(tran, ht, compoundExecute);

        updateSequence(tran, compoundExecute, sequence);

        updateSequence(tran, compoundExecute, groupSequence);

        return compoundExecute;
    }


}
