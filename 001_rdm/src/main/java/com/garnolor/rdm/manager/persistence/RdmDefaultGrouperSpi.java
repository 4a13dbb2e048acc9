/*
 * Builds the SQL that puts input rows into groups and keeps a representants table in step with
 * them. createUpdate gives input rows the group key of their matching-table group, and
 * updateNonUniqueKey gives each input row its own key. createInsertRepresentants and
 * createNoKeyInsertRepresentants return a compound execute that inserts the new representants, may
 * insert deleted ones for matching-table groups that have none, and may then update group ids
 * (ggid). Statements are written as text with positional '?' placeholders collected in one shared
 * list, so every helper must add its parameters in the same order it writes their placeholders.
 * New keys are counted downward from the smallest key found by computeMinPkInRepresentantsTable,
 * and a null IRdmBusinessDatesSpi turns off all business-date handling.
 */
package com.garnolor.rdm.manager.persistence;

import com.garnolor.dqc.commons.util.ArrayUtil;
import com.garnolor.mdm.be.shared.sql.date.RdmInfiniteDate;
import com.garnolor.mdm.gwt.GwtIterableUtils;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmPreparedExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.RdmCompoundExecute;
import com.garnolor.rdm.dblayer.persistence.RdmSqlUtil;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.data.RdmRowEditState;
import com.garnolor.rdm.manager.data.inputs.IRdmGrouper;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForInput;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForUserInput;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalSharedColumns;
import com.garnolor.rdm.utils.RdmUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Default grouping SPI.
 */
public class RdmDefaultGrouperSpi implements IRdmGrouperSpi {
    
    /**
     * Supplies the SQL fragments this class does not write itself: equality conditions, rank and
     * row numbers, max aggregates and typed string and null literals.
     */
    private final IRdmPersistenceLayer persistenceLayer;
    
    public RdmDefaultGrouperSpi(RdmPhysicalSharedColumns sharedColumnsDescription,
                                IRdmPersistenceLayer persistenceLayer) {
        this.persistenceLayer = persistenceLayer;
    }
    
    /**
     * Returns an update that writes a group key into each input row whose key column (spk) is
     * still null, taking the smallest gpk of the matching-table group whose grouping-column values
     * equal the row's mapped source values. For per-user input tables only the current user's rows
     * are touched. With no key columns there is nothing to match on, so null is returned. With
     * business dates the update is wrapped in an RdmCompoundExecute; otherwise it is returned
     * directly.
     */
    @Override
    public IRdmExecute createUpdate(IRdmTransaction tran, IRdmTableNaturalColumn gpkColumn,
                                    IRdmTableNaturalColumn[] keyColumns, IRdmSqlBuilder matchingTable,
                                    Collection<IRdmSelect.RdmSelectParameter> parameters, IRdmGrouper.RdmGrouperInputTableParameters it,
                                    IRdmBusinessDatesSpi businessDatesSpi, RdmInfiniteDate businessDate,
                                    CaseCapableString username) {
        if (keyColumns.length == 0) {
            return null;
        }

        // With business dates and no fixed business date, this can put the from column in front of
        // the keys, so matching groups are also split by their from value.
        final IRdmTableNaturalColumn[] groupingColumns = createGroupingColumns(keyColumns,
                businessDatesSpi, businessDate);

        final IRdmGrouper.IRdmGrouperColumnMapper columnMapper = it.getColumnMapper();
        final RdmPhysicalDescriptionsForInput.RdmPhysicalTableForInput physicalInputTable = it.getPhysicalInputTable();
        final IRdmTableNaturalColumn spk = it.getGpkColumn();
        
        checkKeyColumns(it, keyColumns);
        
        // first, compute min record in group
        IRdmSqlBuilder b = tran.createSqlBuilder();
        // Source subquery: one row per distinct combination of grouping-column values in the
        // matching table, holding the smallest gpk of that combination. For example, matching rows
        // (gpk 7, A=x), (gpk 3, A=x) and (gpk 5, A=y) give (3, x) and (5, y).
        b.append("(select min(ri.").append(gpkColumn).append(") as ").append(gpkColumn);
        for (IRdmTableNaturalColumn keyColumn : groupingColumns) {
            b.append(",ri.").append(keyColumn);
        }
        b.append(" from (select b.* from ").append(matchingTable);
        b.append(" b) ri group by ");
        GwtIterableUtils.appendJoinArray(b, groupingColumns, ",", new GwtIterableUtils.IRdmItemAppender<IRdmTableNaturalColumn, IRdmSqlBuilder>() {
            @Override
            public void append(IRdmSqlBuilder b, IRdmTableNaturalColumn kc) {
                b.append("ri.").append(kc);
            }
        });
        b.append(")");
        // The matching table's parameters go with the source part because that part's text
        // contains the matching-table SQL.
        final IRdmStatements.RdmUpdatePart srcSql = new IRdmStatements.RdmUpdatePart(b, parameters);
        
        // The where clause is written to a separate builder so its text does not end up in the
        // source part.
        b = b.createBuilder();
        
        final Collection<IRdmSelect.RdmSelectParameter> whereParameters = new ArrayList<IRdmSelect.RdmSelectParameter>();
        // Only rows that have no group key yet are updated, so rows assigned earlier keep their
        // key.
        b.append(physicalInputTable).append(".").append(spk).append(" is null ");        
        if (it.getUsernameColumn() != null) {
            b.append(" and ").append(physicalInputTable).append('.').append(it.getUsernameColumn()).append(" = ? ");
            whereParameters.add(new IRdmSelect.RdmSelectParameter(it.getUsernameColumn().getType(), username));
        }

        // Counts input rows that have a null in any mapped grouping column; the last argument of
        // appendEqualsCond below is true when there is at least one.
        long nullKeysCount = countNullsInKeys(physicalInputTable, groupingColumns, gpkColumn, columnMapper, tran);
        // Input-side column for each grouping column, in the same order, so appendEqualsCond can
        // pair groupingColumns[i] on the source alias n with srcCols[i] on the input table.
        IRdmTableNaturalColumn[] srcCols = Arrays.stream(groupingColumns).map(columnMapper::getSourceColumn).toArray(IRdmTableNaturalColumn[]::new);
        b.append(" and ");
        // The update source is referred to as n, the same alias the where clause of
        // createUpdateGgidInGroupedRepresentants uses.
        persistenceLayer.appendEqualsCond(b, (bInner, params) -> bInner.append("n"), (bInner, params) -> bInner.append(physicalInputTable), groupingColumns, srcCols, whereParameters, nullKeysCount>0);
        final IRdmStatements.RdmUpdatePart whereClause = new IRdmStatements.RdmUpdatePart(b, whereParameters);
        
        List<IRdmStatements.RdmUpdateColumnsPair> setColumns = new ArrayList<IRdmStatements.RdmUpdateColumnsPair>();
        // Sets the input table's group key (spk) from the source's gpk column.
        setColumns.add(new IRdmStatements.RdmUpdateColumnsPair(spk, gpkColumn));

    
        // The input table's key columns identify which destination rows the source rows are
        // written to.
        final IRdmExecute updatePkExecute = tran.createUpdate(physicalInputTable.getPhysicalTable(), srcSql, whereClause, setColumns, it.getKeyColumns());
        if (businessDatesSpi == null) {
            return updatePkExecute;
        }
        
        final RdmCompoundExecute execute = new RdmCompoundExecute();
        execute.addExecute(updatePkExecute);
        
       
        return execute;
    }

    /**
     * Counts the rows of the input table where any mapped source column of the given columns is
     * null, joining one 'is null' test per column with ' or '; for example, columns A and B give
     * 'where A is null or B is null' on their source columns. The first flag keeps ' or ' from
     * appearing before the first test. An empty column array would leave a bare 'where', which
     * createUpdate prevents by returning early when there are no key columns.
     */
    private long countNullsInKeys(RdmPhysicalDescriptionsForInput.RdmPhysicalTableForInput inputTable, IRdmTableNaturalColumn[] keyColumns, IRdmTableNaturalColumn gpkColumn, IRdmGrouper.IRdmGrouperColumnMapper columnMapper,
                                  IRdmTransaction tran) {
        IRdmStatements.IRdmSqlSelectBuilder builder = tran.createSqlSelectBuilder();
        builder.append("select ").append(gpkColumn).append(" from ").append(inputTable).append(" where ");
        builder.registerColumn(gpkColumn);

        boolean first = true;
        for (IRdmTableNaturalColumn column : keyColumns) {
            if (first) {
                first = false;
            } else {
                builder.append(" or ");
            }
            builder.append(columnMapper.getSourceColumn(column)).append(" is null ");
        }
        return tran.createSelect(builder).count();
    }

    /**
     * True only when business dates are in use and c is their from column, so with a null SPI no
     * column gets the business-date conversions.
     */
    private boolean isFromColumn(IRdmBusinessDatesSpi businessDatesSpi, IRdmTableNaturalColumn c) {
        if (businessDatesSpi == null) {
            return false;
        }
        return businessDatesSpi.getFromColumn().equals(c);
    }

    /**
     * Keyed variant: passes all arguments unchanged to createInsertRepresentantsInternal.
     */
    @Override
    public IRdmExecute createInsertRepresentants(IRdmTransaction tran,
                                                     Collection<IRdmGrouper.RdmGrouperInputTableParameters> inputTables,
                                                     IRdmTableNaturalColumn[] keyColumns, final RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable, IRdmTableNaturalColumn gpkColumn,
                                                     IRdmTableNaturalColumn[] nonGeneratedDataColumns, final boolean grouped, boolean incremental, IRdmSqlBuilder matchingTable, Collection<IRdmSelect.RdmSelectParameter> matchingTableParameters,
                                                     IRdmTableNaturalColumn ggidColumn, IRdmBusinessDatesSpi businessDatesSpi, RdmInfiniteDate businessDate,
                                                     final CaseCapableString username, IRdmTableNaturalColumn editStateColumn) {
        return createInsertRepresentantsInternal(tran, inputTables, keyColumns, representantsTable,
                gpkColumn, nonGeneratedDataColumns, grouped, incremental, matchingTable,
                matchingTableParameters, ggidColumn, businessDatesSpi, businessDate,username,
                editStateColumn);
    }

    
    /**
     * Builds a compound execute that inserts one representant for each group not yet in the
     * representants table, then, depending on the flags, adds deleted representants and updates
     * ggids. A null keyColumns means no-key mode: every input table qualifies, rows are merged
     * only by their existing gpk, and the ggid rank is taken over gpk. When keyColumns are given
     * but no input table maps every grouping column, null is returned.
     */
    private IRdmExecute createInsertRepresentantsInternal(IRdmTransaction tran,
                                                              Collection<IRdmGrouper.RdmGrouperInputTableParameters> inputTables,
                                                              IRdmTableNaturalColumn[] keyColumns,
                                                              final RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable,
                                                              IRdmTableNaturalColumn gpkColumn, IRdmTableNaturalColumn[] nonGeneratedDataColumns,
                                                              final boolean grouped, boolean incremental, IRdmSqlBuilder matchingTable,
                                                              Collection<IRdmSelect.RdmSelectParameter> matchingTableParameters, IRdmTableNaturalColumn ggidColumn,
                                                              IRdmBusinessDatesSpi businessDatesSpi,
                                                              RdmInfiniteDate businessDate, final CaseCapableString username, IRdmTableNaturalColumn editStateColumn) {
        // Smallest key chosen by computeMinPkInRepresentantsTable, or 0 when there is none; the
        // left part numbers new group keys below it.
        Long minRepresentantPkValue = computeMinPkInRepresentantsTable(tran, representantsTable, gpkColumn);
        // One ordered list for every '?' of the insert select, filled in the order the SQL is
        // written: the left part's minimum key, then input-query and null-literal parameters, then
        // the representants table's parameters.
        final List<IRdmSelect.RdmSelectParameter> parameters = new ArrayList<IRdmSelect.RdmSelectParameter>();
        
        IRdmSqlBuilder b = tran.createSqlBuilder();

        boolean inputTableFound = false;
        final IRdmTableNaturalColumn[] groupingColumns = keyColumns != null ? createGroupingColumns(keyColumns, businessDatesSpi, businessDate) : null;
        for (IRdmGrouper.RdmGrouperInputTableParameters it : inputTables) {
            // At least one input table must map every grouping column; otherwise no SQL is built.
            if (keyColumns == null || checkKeyColumns(it, groupingColumns)) {
                inputTableFound = true;
                break;
            }
        }
        
        if (!inputTableFound) {
            return null;
        }
        
        // Only a per-user representants table gets a username column, filled with a literal of the
        // current user.
        final boolean isUserRepresentantTable = (representantsTable instanceof RdmPhysicalDescriptionsForEntity.RdmPhysicalUserRepresentantsTableForEntity);
        final IRdmTableNaturalColumn userRepresentantColumn = isUserRepresentantTable ? representantsTable.getUsernameColumn() : null;
        
        // select rows to be inserted into the representants table
        b.append(" select ");
        
        // select data with minimal gpkColumn
        b.append("grpdnewinps.").append(gpkColumn).append(",grpdnewinps.").append(editStateColumn);
        // Data columns are read from grpdnewinps; the SPI turns the business-date from column back
        // to null, the counterpart of the null-to-not-null conversion applied in
        // appendSelectForInput.
        for (IRdmTableNaturalColumn c : nonGeneratedDataColumns) {
            b.append(",");
            if (isFromColumn(businessDatesSpi, c)) {
                businessDatesSpi.appendFromColumnConvertBackToNull(b, parameters, "grpdnewinps");
                b.append(" as ").append(businessDatesSpi.getFromColumn());
                continue;
            }
            b.append("grpdnewinps.");
            b.append(c);
        }
        
        // add ggid column and username column if required
        b.append(", -(");
        // The ggid is the negated rank over the key columns, or over gpk in no-key mode, so ranks
        // 1, 1, 3 become ggids -1, -1, -3.
        persistenceLayer.appendRankNumber(b, "grpdnewinps", keyColumns != null ? keyColumns : new IRdmTableNaturalColumn[] { gpkColumn });
        b.append(") as ").append(ggidColumn);

        if (userRepresentantColumn != null) {
            b.append(",");
            // The username is written as a literal rather than bound, so nothing is added to
            // parameters here.
            persistenceLayer.appendStringLiteral(b, username, userRepresentantColumn);
            b.append(" as ").append(userRepresentantColumn);
        }
        
        b.append(" from ");
        
        // split by data and pk null or not - if gpk is null we create new representant for data, otherwise group data and select minimal pk afterwards
        b.append("(select grpdinps.* from (");

        // Left part, used only for keyed input that is not already grouped: rows without a group
        // key that are not DELETED are grouped by the grouping columns, and each group gets a new
        // key. When grouped is true, or in no-key mode, only the right part is used.
        if (!grouped && keyColumns != null) {
            // left part
            
            b.append("select inptsunioned1.*");
            b.append(" from (");
            b.append(" select ");
           
            // New key = minimum existing key minus the group's row number; with a minimum of -5
            // and row numbers 1, 2, 3 the keys are -6, -7, -8, and with a minimum of 0 row number
            // 1 gives -1.
            b.append("? -");
            // Added right after its '?' is written, so its position matches the placeholder, ahead
            // of the parameters of the input queries.
            parameters.add(new IRdmSelect.RdmSelectParameter(gpkColumn.getType(), minRepresentantPkValue));

            // compute row number of groups
            persistenceLayer.appendRowNumber(b, "inptsunioned", groupingColumns);
            b.append(" as ").append(gpkColumn);
            b.append(",");
            
            appendEditStateColumn(editStateColumn, parameters, b);
            
            for (IRdmTableNaturalColumn kc : nonGeneratedDataColumns) {
                b.append(",inptsunioned.");
                b.append(kc);
            }
            b.append(" from ");
            // group non-matched rows of the input tables by grouping columns
            b.append(" (select ");
            // The flag is 1 if any row of the group has the DELETED state, else 0;
            // appendEditStateColumn turns it back into a state value.
            b.append("max(").append("case when ig.").append(editStateColumn).append(" = '").append(RdmRowEditState.DELETED, RdmRowEditState.APPENDER).append("' then 1 else 0 end) as ");
            b.append(editStateColumn);
            appendGroupedColumns(b, groupingColumns, nonGeneratedDataColumns);
            b.append(" from ");            
            // Writes the grouped union and closes the '(select' opened just above.
            appendUnionedInputNonMatchedRows(inputTables, gpkColumn,
                    nonGeneratedDataColumns, businessDatesSpi, username, editStateColumn, parameters, b, groupingColumns);
            b.append(" inptsunioned) inptsunioned1 ");
            b.append(" union all ");
        }
        
        // right part
        b.append(" select alreadygrpd.*");

        // select all required alreadyGrouped columns and merge its values
        b.append(" from (select sr.").append(gpkColumn);
        // Right part: rows that already have a gpk, merged into one row per gpk. The edit state is
        // DELETED when any row of that gpk is DELETED and null otherwise, and each data column is
        // aggregated with the persistence layer's max function.
        b.append(",case when max(").append("case when sr.").append(editStateColumn).append(" = '").append(RdmRowEditState.DELETED, RdmRowEditState.APPENDER).append("' then 1 else 0 end) = 1 then '").append(RdmRowEditState.DELETED, RdmRowEditState.APPENDER).append("' else null end as ");
        b.append(editStateColumn);
        for (IRdmTableNaturalColumn c : nonGeneratedDataColumns) {
            b.append(",");

            persistenceLayer.appendMaxAggregateFunction(b, c.getType(), b.createBuilder().append("sr.").append(c).getText());
            b.append(" as ").append(c);
        }
       
        b.append(" from (");
        // Same filter as the earlier existence check; in no-key mode every input table qualifies.
        final List<IRdmGrouper.RdmGrouperInputTableParameters> qualifyingInputTables = new ArrayList<IRdmGrouper.RdmGrouperInputTableParameters>();
        for (IRdmGrouper.RdmGrouperInputTableParameters it : inputTables) {
            if (keyColumns == null || checkKeyColumns(it, groupingColumns)) {
                qualifyingInputTables.add(it);
            }
        }
        GwtIterableUtils.appendJoinCollection(b, qualifyingInputTables, " union all ", new GwtIterableUtils.IRdmItemAppender<IRdmGrouper.RdmGrouperInputTableParameters, IRdmSqlBuilder>() {
            @Override
            public void append(IRdmSqlBuilder b, IRdmGrouper.RdmGrouperInputTableParameters it) {
                if (keyColumns == null || checkKeyColumns(it, groupingColumns)) {
                    b.append("select inpt.* from ");
                    appendSelectForInput(gpkColumn, nonGeneratedDataColumns, businessDatesSpi,
                            parameters, editStateColumn, b, it, true, username);
                    b.append(" inpt ");

                    // When not grouped, rows whose key is null or not positive are left out here;
                    // the rows with null keys are the left part's input.
                    if (!grouped) {
                        b.append(" where inpt.").append(it.getGpkColumn()).append(" > 0 ");
                    }
                }
            }            
        });

        // Grouping by gpk merges the rows of all input tables that share a key.
        b.append(") sr group by sr.").append(gpkColumn);
        b.append(") alreadygrpd ");
        b.append(") "); // end of group by
        // Left join against the representants table, keeping only rows whose gpk has no
        // representant yet (reprs.gpk is null), so groups that already have a representant are
        // never inserted again.
        b.append(" grpdinps left join ");
        
        // skip rows which already have a representant
        representantsTable.appendToSql(username, b, parameters);
        b.append(" reprs on grpdinps.").append(gpkColumn).append(" = reprs.").append(gpkColumn);
        b.append(" where reprs.").append(gpkColumn).append(" is null ");

        b.append(") grpdnewinps "); // end of new groups by pks

        // The order of these columns must match the select list built above: gpk, edit state, data
        // columns, ggid, then username for per-user tables.
        final List<IRdmTableNaturalColumn> columns = new ArrayList<IRdmTableNaturalColumn>();
        columns.add(gpkColumn);
        columns.add(editStateColumn);
        columns.addAll(Arrays.asList(nonGeneratedDataColumns));
        columns.add(ggidColumn);
        if (isUserRepresentantTable) {
            columns.add(representantsTable.getUsernameColumn());
        }
        // All parameters are in the list now; the select runs only when the compound execute runs.
        final IRdmSelect insertSelect = tran.createSelect(b, columns.toArray(new IRdmTableNaturalColumn[]{}), null, parameters);
        
        RdmCompoundExecute compoundExecute = new RdmCompoundExecute();
        // Wraps the insert-from-select as an execute. It binds no values itself, because setValue
        // does nothing, and it always reports 0.
        compoundExecute.addExecute(new IRdmExecute() {
            @Override
            public void setValue(int i, Object id, RdmColumnType type) {
            }
            
            @Override
            public long execute() {
                // Source and destination column lists are identical, so each selected column is
                // inserted into the same column.
                insertSelect.insertIntoTable(representantsTable.getPhysicalTable(), columns.toArray(new IRdmTableNaturalColumn[]{}), columns.toArray(new IRdmTableNaturalColumn[]{}), false, Optional.empty());
                return 0;
            }
        });
        
        
        // Non-incremental runs also insert deleted representants for matching-table groups that
        // have none. This step is added after the insert, so if the steps run in the order added,
        // groups inserted just before are not treated as missing.
        if (!incremental) {
            compoundExecute.addExecute(createInsertDeletedRepresentants(tran, representantsTable, gpkColumn, ggidColumn,
                    matchingTable, matchingTableParameters, userRepresentantColumn, username, editStateColumn));
        }
 
        // assign all grouped 
        addUpdateGroupId(compoundExecute, keyColumns, businessDatesSpi, tran, minRepresentantPkValue,
                representantsTable, gpkColumn, ggidColumn, userRepresentantColumn, username);
        
        // In keyed mode, representants' ggids are then aligned with the matching table per group;
        // the plain keyColumns, not the extended grouping columns, are passed as the grouping.
        if (groupingColumns != null) {
            compoundExecute.addExecute(createUpdateGgidInGroupedRepresentants(tran, representantsTable, gpkColumn, ggidColumn, matchingTable, matchingTableParameters,
                userRepresentantColumn, username, keyColumns));
        }

        return compoundExecute;
    }
    
    /**
     * Turns the 0/1 deleted flag of the grouped left part back into an edit state: 1 becomes the
     * DELETED literal and any other value becomes a typed null literal, which may add a parameter
     * to the list.
     */
    private void appendEditStateColumn(IRdmTableNaturalColumn editStateColumn,
            final List<IRdmSelect.RdmSelectParameter> parameters, IRdmSqlBuilder b) {
        b.append(" case when inptsunioned.")
        .append(editStateColumn).append(" = 1 then ");
        persistenceLayer.appendStringLiteral(b, RdmRowEditState.DELETED.toString(), editStateColumn);
        b.append(" else ");
        persistenceLayer.appendNullLiteral(b, parameters, editStateColumn);
        b.append(" end as ");
        b.append(editStateColumn);
    }
    
    /**
     * Select-list items written after the edit-state aggregate, so each one starts with a comma.
     * Grouping columns appear as they are because they are in the group by; other data columns get
     * the max aggregate, so a data column that is also a grouping column is written only once. For
     * example, grouping [A] with data [A, B] gives ig.A and the max of ig.B as B.
     */
    private void appendGroupedColumns(IRdmSqlBuilder b, IRdmTableNaturalColumn[] groupingColumns,
            IRdmTableNaturalColumn[] dataColumns) {
        for (IRdmTableNaturalColumn keyColumn : groupingColumns) {
            b.append(",");
            b.append("ig.").append(keyColumn);
        }

        for (IRdmTableNaturalColumn c : dataColumns) {
            if (!RdmUtil.contains(groupingColumns, c, IRdmTableNaturalColumn.class)) {
                b.append(",");
                persistenceLayer.appendMaxAggregateFunction(b, c.getType(), b.createBuilder().append("ig.").append(c).getText());
                b.append(" as ").append(c);
            }
        }
    }

    /**
     * Writes the rest of the left part's grouped select: the union of qualifying input rows that
     * have no group key and are not DELETED, then a group by over the grouping columns, then the
     * ')' that closes the select the caller opened. Because union is used rather than union all,
     * rows that are identical across input tables are reduced to one before grouping.
     */
    private void appendUnionedInputNonMatchedRows(Collection<IRdmGrouper.RdmGrouperInputTableParameters> inputTables,
                                    final IRdmTableNaturalColumn pk, final IRdmTableNaturalColumn[] nonGeneratedDataColumns,
                                    final IRdmBusinessDatesSpi businessDatesSpi, final CaseCapableString username,
                                    final IRdmTableNaturalColumn editStateColumn, final List<IRdmSelect.RdmSelectParameter> parameters,
                                    IRdmSqlBuilder b, final IRdmTableNaturalColumn[] groupingColumns) {
        b.append("(select sr.* from (");
        final List<IRdmGrouper.RdmGrouperInputTableParameters> qualifyingInputTables = new ArrayList<IRdmGrouper.RdmGrouperInputTableParameters>();
        for (IRdmGrouper.RdmGrouperInputTableParameters it : inputTables) {
            // Only tables that map every grouping column can supply values for the group by.
            if (checkKeyColumns(it, groupingColumns)) {
                qualifyingInputTables.add(it);
            }
        }
        GwtIterableUtils.appendJoinCollection(b, qualifyingInputTables, " union ", new GwtIterableUtils.IRdmItemAppender<IRdmGrouper.RdmGrouperInputTableParameters, IRdmSqlBuilder>() {
            @Override
            public void append(IRdmSqlBuilder b, IRdmGrouper.RdmGrouperInputTableParameters it) {
                if (!checkKeyColumns(it, groupingColumns)) {
                    return;
                }

                b.append("select inpt.* from ");
                appendSelectForInput(pk, nonGeneratedDataColumns, businessDatesSpi,
                        parameters, editStateColumn, b, it, true, username);
                // A null group key marks rows not yet assigned to a group; the state test also
                // keeps rows with a null state, because '<>' alone is not true for null.
                b.append(" inpt where inpt.").append(it.getGpkColumn()).append(" is null and (inpt.");
                b.append(editStateColumn).append(" is null or inpt.").append(editStateColumn).append(" <> '").append(RdmRowEditState.DELETED, RdmRowEditState.APPENDER).append("') ");
            }
        });
        
        b.append(") sr ) ig group by ");
        GwtIterableUtils.appendJoinArray(b, groupingColumns, ",", new GwtIterableUtils.IRdmItemAppender<IRdmTableNaturalColumn, IRdmSqlBuilder>() {
            @Override
            public void append(IRdmSqlBuilder b, IRdmTableNaturalColumn c) {
                b.append("ig.").append(c);
            }
        });        
        b.append(") ");
    }
    
    /**
     * No-key variant: no key columns, grouped and incremental both true, and no business dates. As
     * a result the left part, the gpk > 0 filter, the deleted-representant insert and both
     * group-id update steps are skipped, and rows are merged only by their existing gpk.
     */
    @Override
    public IRdmExecute createNoKeyInsertRepresentants(IRdmTransaction tran, 
                                                          Collection<IRdmGrouper.RdmGrouperInputTableParameters> inputTables,
                                                          RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable, IRdmTableNaturalColumn gpkColumn,
                                                          IRdmTableNaturalColumn[] columns, IRdmSqlBuilder matchingTable, IRdmTableNaturalColumn ggidColumn,
                                                          CaseCapableString username, IRdmTableNaturalColumn editStateColumn,
                                                          Collection<IRdmSelect.RdmSelectParameter> matchingTableParameters) {
        return createInsertRepresentantsInternal(tran, inputTables, null, representantsTable, gpkColumn, columns,
                true, true, matchingTable, matchingTableParameters, ggidColumn, null, null,
                username, editStateColumn);
    }


    /**
     * Selects the smallest pk among representants that meet RdmSqlUtil's new-record condition and
     * reads it from the first result row. A min over no rows is null, which is replaced by 0, so
     * callers always get a number.
     */
    private Long computeMinPkInRepresentantsTable(IRdmTransaction tran,
            RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable,
            IRdmTableNaturalColumn pk) {
        IRdmSqlBuilder at = tran.createSqlBuilder(representantsTable).at("select min($pk$) as $pk$ from $representantsTable$ where $pk$"+RdmSqlUtil.isImportedRecordNewByGpkCondition());
        IRdmSelect minPkSelect = tran.createSelect(at, new IRdmTableNaturalColumn[] { pk }, null);
        minPkSelect.createDirectSqlFilter();
        Long minPk = ((IRdmRow) minPkSelect.select().get(0)).getLong(pk);
        minPk = minPk == null ? 0 : minPk;
        return minPk;
    }

    /**
     * Writes ' (select inpt.pk, inpt.edit state, inpt.order column, data columns from <input
     * query> inpt) ' for one input table. Each data column is read from its mapped source column
     * and given the target name; an unmapped column becomes a typed null literal, so every input
     * table gives the same columns in the same order for the unions. The SPI converts the
     * business-date from column from null to not-null.
     */
    private void appendSelectForInput(final IRdmTableNaturalColumn pk,
            final IRdmTableNaturalColumn[] nonGeneratedDataColumns,
            final IRdmBusinessDatesSpi businessDatesSpi, final List<IRdmSelect.RdmSelectParameter> parameters,
            final IRdmTableNaturalColumn editStateColumn, IRdmSqlBuilder b,
            final IRdmGrouper.RdmGrouperInputTableParameters it, boolean appendPk,
            final CaseCapableString username) {
        b.append(" (select inpt.");

        // Every call in this class passes true here.
        if (appendPk) {
            b.append(pk).append(",").append("inpt.");
        }
        
        b.append(editStateColumn).append(",");
        b.append("inpt.").append(it.getOrderColumn()).append(",");
        
        GwtIterableUtils.appendJoinArray(b, nonGeneratedDataColumns, ",", new GwtIterableUtils.IRdmItemAppender<IRdmTableNaturalColumn, IRdmSqlBuilder>() {
            @Override
            public void append(IRdmSqlBuilder b, IRdmTableNaturalColumn c) {
                IRdmTableNaturalColumn sourceColumn = it.getColumnMapper().getSourceColumn(c);
                if (sourceColumn != null) {
                    if (isFromColumn(businessDatesSpi, sourceColumn)) {
                        businessDatesSpi.appendFromColumnConvertNullToNotNull(b, parameters, "inpt");
                    } else {
                        b.append("inpt").append(".").append(sourceColumn);
                    }
                } else {
                    persistenceLayer.appendNullLiteral(b, parameters, c);
                }
                b.append(" as ").append(c);
            }
        });
        b.append(" from ");
        // The input table's own query adds its parameters to the shared list at this point in the
        // text.
        it.appendSqlQuery(b, parameters, username);
        b.append(" inpt) ");        
    }


    /**
     * Does something only when business dates are used: the statement comes from the
     * addUpdateGroupId2 hook and is added only when the hook returns non-null.
     */
    private void addUpdateGroupId(RdmCompoundExecute compoundExecute,
                                  IRdmTableNaturalColumn[] keyColumns, IRdmBusinessDatesSpi businessDatesSpi,
                                  IRdmTransaction tran, Long minPk, RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable, IRdmTableNaturalColumn pk,
                                  IRdmTableNaturalColumn gpk, IRdmTableNaturalColumn userRepresentantColumn, CaseCapableString username) {
        // group ids are updated only when business dates are used
        if (businessDatesSpi == null) {
            return;
        }
        IRdmExecute update = addUpdateGroupId2(keyColumns, tran, minPk, representantsTable, pk, gpk, userRepresentantColumn, username);
        if (update != null) {
            compoundExecute.addExecute(update);
        }
    }

    /**
     * Overridable hook that returns null here, so unless a subclass overrides it, addUpdateGroupId
     * adds nothing.
     */
    protected IRdmExecute addUpdateGroupId2(IRdmTableNaturalColumn[] keyColumns,
                                            IRdmTransaction tran, Long minPk,
                                            RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable, IRdmTableNaturalColumn pk,
                                            IRdmTableNaturalColumn gpk, IRdmTableNaturalColumn userRepresentantColumn, CaseCapableString username) {
        return null;
    }
    
    /**
     * With business dates and no fixed business date, the from column is put first unless the keys
     * already contain it; for example, keys [A, B] become [FROM, A, B]. In every other case the
     * keyColumns array itself is returned.
     */
    protected IRdmTableNaturalColumn[] createGroupingColumns(
            IRdmTableNaturalColumn[] keyColumns, IRdmBusinessDatesSpi businessDatesSpi,
            RdmInfiniteDate businessDate) {
        if (businessDatesSpi != null && businessDate == null && !RdmUtil.contains(keyColumns, businessDatesSpi.getFromColumn(), IRdmTableNaturalColumn.class)) {
            return (IRdmTableNaturalColumn[]) ArrayUtil.joinArrays(IRdmTableNaturalColumn.class, new IRdmTableNaturalColumn[]{businessDatesSpi.getFromColumn()}, keyColumns);
        }
        return keyColumns;
    }

    /**
     * Updates ggid of representants from the matching table and the existing
     * representants, grouped by the grouping columns.
     */
    private IRdmExecute createUpdateGgidInGroupedRepresentants(IRdmTransaction tran,
            RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable,
            IRdmTableNaturalColumn gpk, IRdmTableNaturalColumn ggid,
            IRdmSqlBuilder matchingTable, Collection<IRdmSelect.RdmSelectParameter> matchingTableParameters,
            IRdmTableNaturalColumn userRepresentantColumn, CaseCapableString username,
            IRdmTableNaturalColumn[] groupingColumns) {

        // Values for the $...$ placeholders; the same provider serves the source builder and the
        // where builder.
        IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider sqlTemplateVariablesProvider = new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider(
                "gpk", gpk,
                "ggid", ggid,
                "matchingTable", matchingTable,
                "groupingColumns", groupingColumns,
                "representantsTable", representantsTable.getPhysicalTable()
            );
        if (userRepresentantColumn != null) {
            sqlTemplateVariablesProvider.add("userRepresentantColumn", userRepresentantColumn);
        }
        IRdmSqlBuilder b = tran.createSqlBuilder(sqlTemplateVariablesProvider);
        
        // Source: one row per grouping-column combination across the matching and representants
        // rows, holding the largest ggid and gpk. If a group has matching ggid 12 and ggid -3 from
        // the insert, max keeps 12.
        b.at("(select max(g.$ggid$) as $ggid$, max(g.$gpk$) as $gpk$, $groupingColumns:{c|g.$c$};separator=\",\"$ from ");
        
        // join of previous group ggid-gpk pairs and currently computed
        b.at("(select m.$gpk$, m.$ggid$, $groupingColumns:{c|m.$c$};separator=\",\"$");
        b.at(" from $matchingTable$ m union all ");
        // Starts as a copy of the matching parameters and is extended by the representants table's
        // parameters, in the order their SQL is written.
        Collection<IRdmSelect.RdmSelectParameter> parameters = new ArrayList<IRdmSelect.RdmSelectParameter>(matchingTableParameters);
        b.at("select r.$gpk$, r.$ggid$, $groupingColumns:{c|r.$c$};separator=\",\"$");
        b.at(" from ");
        representantsTable.appendToSql(username, b, parameters);
        b.at(" r) g group by $groupingColumns:{c|g.$c$};separator=\",\"$)");
        IRdmStatements.RdmUpdatePart srcSql = new IRdmStatements.RdmUpdatePart(b, parameters);
        
        parameters = new ArrayList<IRdmSelect.RdmSelectParameter>();
        b = tran.createSqlBuilder(sqlTemplateVariablesProvider);
        // Matches representants to the source alias n on every grouping column and leaves out rows
        // whose gpk is null.
        b.at("$groupingColumns:{c|$representantsTable$.$c$ = n.$c$};separator=\" and \"$ and $representantsTable$.$gpk$ is not null ");
        if (userRepresentantColumn != null) {
            b.at(" and $representantsTable$.$userRepresentantColumn$ = ? ");
            parameters.add(new IRdmSelect.RdmSelectParameter(userRepresentantColumn.getType(), username));
        }
        IRdmStatements.RdmUpdatePart whereClause = new IRdmStatements.RdmUpdatePart(b, parameters);
        
        List<IRdmStatements.RdmUpdateColumnsPair> setColumns = Collections.singletonList(new IRdmStatements.RdmUpdateColumnsPair(ggid, ggid));
        // Destination rows are identified by gpk, plus the username column for per-user tables.
        IRdmTableNaturalColumn[] dstKeyColumns = userRepresentantColumn == null ? new IRdmTableNaturalColumn[]{gpk} : new IRdmTableNaturalColumn[]{userRepresentantColumn, gpk};
        return tran.createUpdate(representantsTable.getPhysicalTable(), srcSql, whereClause, setColumns, dstKeyColumns);
    }
    
    /**
     * Inserts the groups of the matching table which are not present in the representants table
     * as deleted representants.
     */
    private IRdmExecute createInsertDeletedRepresentants(IRdmTransaction tran,
            RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable,
            IRdmTableNaturalColumn gpk, IRdmTableNaturalColumn ggid,
            IRdmSqlBuilder matchingTable, Collection<IRdmSelect.RdmSelectParameter> matchingTableParameters,
            IRdmTableNaturalColumn userRepresentantColumn, CaseCapableString username,
            IRdmTableNaturalColumn editStateColumn) {
        
        IRdmSqlBuilder b = tran.createSqlBuilder();
        b.append("insert into ").append(representantsTable).append("(").append(editStateColumn);
        b.append(",").append(ggid);
        b.append(",").append(gpk);
        if (userRepresentantColumn != null) {
            b.append(",").append(userRepresentantColumn);
        }
        // Each inserted row gets the DELETED state and the matching table's ggid and gpk; the
        // username is a literal, so it adds no parameter.
        b.append(") select '").append(RdmRowEditState.DELETED, RdmRowEditState.APPENDER).append("', m.").append(ggid).append(", m.").append(gpk);
        if (userRepresentantColumn != null) {
            b.append(',');
            persistenceLayer.appendStringLiteral(b, username, userRepresentantColumn);
        }
        Collection<IRdmSelect.RdmSelectParameter> parameters = new ArrayList<IRdmSelect.RdmSelectParameter>(matchingTableParameters);
        // Anti-join: only matching-table gpks that have no representant are inserted.
        b.append(" from ").append(matchingTable).append(" m left join ");
        representantsTable.appendToSql(username, b, parameters);
        b.append(" r on r.").append(gpk).append(" = m.").append(gpk);
        b.append(" where r.").append(gpk).append(" is null ");
        IRdmExecute execute = tran.createExecute(b);
        
        // Parameters are bound at 1-based positions in list order, matching the order of the text:
        // first the matching table's, then those the representants table's SQL added.
        int i=1;
        for (IRdmSelect.RdmSelectParameter p : parameters) {
            execute.setValue(i++, p.getValue(), p.getType()); 
        }
        return execute;
    }


    /**
     * True only when the input table's mapper has a source column for every key column; an empty
     * array gives true.
     */
    protected boolean checkKeyColumns(IRdmGrouper.RdmGrouperInputTableParameters it,
            IRdmTableNaturalColumn[] keyColumns) {
        for (IRdmTableNaturalColumn kc : keyColumns) {
            if (it.getColumnMapper().getSourceColumn(kc) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gives each row of each input table its own key below the representants' minimum, one update
     * per row. The counter starts at the minimum minus 1, goes down by one after each row, and is
     * shared by all input tables, so keys do not repeat between tables. For example, a minimum of
     * -10 and two tables of 2 rows each give -11, -12, then -13, -14.
     */
    @Override
    public void updateNonUniqueKey(IRdmTransaction tran,
                                   RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable,
                                   IRdmTableNaturalColumn pkColumn,
                                   Collection<IRdmGrouper.RdmGrouperInputTableParameters> inputTables,
                                   CaseCapableString username) {
        
        Long minPk = computeMinPkInRepresentantsTable(tran, representantsTable, pkColumn);
        // Kept in an array so the anonymous row processor can change it.
        final long[] pk = new long[] { minPk-1 };
       
        for (IRdmGrouper.RdmGrouperInputTableParameters it : inputTables) {
           
            IRdmStatements.IRdmSqlSelectBuilder b = tran.createSqlSelectBuilder();
            // The order column is registered so each row's value of it can be read; that value
            // picks the row to update.
            b.registerColumn(it.getPhysicalInputTable().getOrderColumn());
            b.append("select a.* from ");
            it.appendSqlQuery(b, b.getParameters(), username);
            b.append(" a ");
            IRdmSelect select = tran.createSelect(b);
            
            IRdmSqlBuilder bu = tran.createSqlBuilder(it.getPhysicalInputTable());
            // Rows are found by their order value, plus the username for per-user tables; values
            // are bound in the order pk, order value, username.
            bu.at("update $table$ set $pk$ = ? where $orderKeyColumn$ = ? ");
            final boolean isUserTable = (it.getPhysicalInputTable() instanceof RdmPhysicalDescriptionsForUserInput.RdmPhysicalUserTableForInput);
            if (isUserTable) {
                bu.at(" and $usernameColumn$ = ? "); 
            }
            // Prepared once per input table and reused for each row.
            final IRdmPreparedExecute updatePkGpkExecute = tran.createPreparedExecute(bu, 1000);
            try {
                select.selectBig(new IRdmSelect.IRdmSelectRowProcessor() {
                    @Override
                    public boolean process(IRdmRow r) {
                        int i=1;
                        updatePkGpkExecute.setValue(i++, pk[0], it.getPhysicalInputTable().getPrimaryKeyColumn().getType());
                        updatePkGpkExecute.setValue(i++, r.getLong(it.getPhysicalInputTable().getOrderColumn()), it.getPhysicalInputTable().getOrderColumn().getType());
                        if (isUserTable) {
                            updatePkGpkExecute.setValue(i++, username, ((RdmPhysicalDescriptionsForUserInput.RdmPhysicalUserTableForInput)it.getPhysicalInputTable()).getUsernameColumn().getType());
                        }
                        updatePkGpkExecute.execute();
                        pk[0]--;
                        return true;
                    }
                });
            } finally {
                // finish is called even when selectBig throws.
                updatePkGpkExecute.finish();
            }
        }
    }
}
