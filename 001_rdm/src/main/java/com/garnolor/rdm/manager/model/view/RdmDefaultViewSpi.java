/*
 * Builds the SQL selects behind a data view: one root table level plus the parent levels joined to
 * it, read in edit, confirmed or history mode, along with a per-row detail history select. The
 * find-rows path starts in createFindRowsSql or appendHistorySelect and runs through
 * appendFindRowsSql. That method collects system columns and data columns into a
 * SelectColumnsContainer, then builds the join tree with appendLevelSql, which records each
 * level's join in that container. Finally it writes an outer select over alias "a" that resolves
 * every column through those recorded joins, so the joins must exist before the column list is
 * written. Detail history follows a separate path, createHistorySql. It left-joins history tables
 * under time-overlap conditions and merges their validity dates with CASE expressions built around
 * date sentinels that subclasses supply.
 */
package com.garnolor.rdm.manager.model.view;

import com.garnolor.mdm.gwt.GwtIterableUtils;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect.RdmGeneratedColumnNames;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect.RdmSelectParameter;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements.IRdmSqlJoin;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements.IRdmSqlJoinSelectBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements.IRdmSqlJoinSelectBuilder.IRdmAdditionalCondition;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements.IRdmSqlSelectBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements.RdmJoinColumnPair;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo.RdmViewMode;
import com.garnolor.rdm.manager.data.RdmTable;
import com.garnolor.rdm.manager.data.relationships.Rdm1NRelationship;
import com.garnolor.rdm.manager.model.view.RdmViewModel.RdmViewLevel;
import com.garnolor.rdm.manager.persistence.IRdmBusinessDatesSpi.IRdmAlias;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Default implementation of {@link IRdmViewSpi}. Subclasses supply the database specific
 * date literals through the two abstract methods.
 *
 */
public abstract class RdmDefaultViewSpi implements IRdmViewSpi {
    
    /**
     * Name provider that always returns the visible column, level, reference, M:N and FK names,
     * whatever the root level is. Every select path in this class passes this provider to
     * collectColumnsInternal and appendLevelSql.
     */
    private static final INameProvider EDIT_DATA_EXTRACTOR = new INameProvider() {
        
        @Override
        public IRdmTableNaturalColumn extractColumnName(RdmViewLevel root, RdmViewColumn column) {
            return column.asNaturalColumn();
        }
        
        @Override
        public IRdmTableNaturalColumn extractColumnAlias(RdmViewLevel rootLevel, RdmViewColumn column) {
            return column.getAliasNaturalColumn();
        }
        
        @Override
        public String extractLevelName(RdmViewLevel rootLevel, RdmViewLevel level) {
            return level.getUniqueName();
        }
        
        @Override
        public IRdmTableNaturalColumn extractReferenceColumnAlias(RdmViewLevel level) {
            return level.getReferenceColumnName();
        }
        
        @Override
        public IRdmTableNaturalColumn extractMnColumn(RdmViewColumn column) {
            return column.getMnGidsNaturalColumn();
        }
        
        @Override
        public IRdmTableNaturalColumn extractMnColumnAlias(RdmViewColumn column) {
            return column.getAliasMnGidsNaturalColumn();
        }
        
        @Override
        public IRdmTableNaturalColumn extractFkColumn(RdmViewColumn column) {
            return column.getFkGgidNaturalColumn();
        }
        
        @Override
        public IRdmTableNaturalColumn extractFkColumnAlias(RdmViewColumn column) {
            return column.getAliasFkGgidNaturalColumn();
        }
    };
    
    /**
     * Name provider that returns the hidden variants of column, reference, M:N and FK names. The
     * exception is the root level, which keeps its visible unique name, so the outer select can
     * still address the root by its usual alias.
     */
    private static final INameProvider CONFIRMED_DATA_EXTRACTOR = new INameProvider() {
        
        @Override
        public IRdmTableNaturalColumn extractColumnName(RdmViewLevel root, RdmViewColumn column) {
            // A column on the root level is read from its hidden physical column, and columns of
            // other levels from their plain one. The alias is always the hidden variant in both
            // cases.
            if(column.isLevel(root)) {
                return column.asHiddenNaturalColumn();
            }
            return column.asNaturalColumn();
        }
        
        @Override
        public IRdmTableNaturalColumn extractColumnAlias(RdmViewLevel root, RdmViewColumn column) {
            return column.getAliasHiddenNaturalColumn();
        }
        
        @Override
        public String extractLevelName(RdmViewLevel root, RdmViewLevel level) {
            if(level.is(root)) {
                return level.getUniqueName();
            }
            return level.getHiddenUniqueName();
        }
        
        @Override
        public IRdmTableNaturalColumn extractReferenceColumnAlias(RdmViewLevel level) {
            return level.getHiddenReferenceColumnName();
        }
        
        @Override
        public IRdmTableNaturalColumn extractMnColumn(RdmViewColumn column) {
            return column.getHiddenMnGidsNaturalColumn();
        }
        
        @Override
        public IRdmTableNaturalColumn extractMnColumnAlias(RdmViewColumn column) {
            return column.getAliasHiddenMnGidsNaturalColumn();
        }
        
        @Override
        public IRdmTableNaturalColumn extractFkColumn(RdmViewColumn column) {
            return column.getHiddenFkGgidNaturalColumn();
        }
        
        @Override
        public IRdmTableNaturalColumn extractFkColumnAlias(RdmViewColumn column) {
            return column.getAliasHiddenFkGgidNaturalColumn();
        }
    };
    
    /**
     * Used only to start a new join builder for the root level in appendLevelSql; joined levels
     * reuse that builder.
     */
    private final IRdmPersistenceLayer persistenceLayer;
    
    protected RdmDefaultViewSpi(IRdmPersistenceLayer persistenceLayer) {
        this.persistenceLayer = persistenceLayer;
    }
    
    /**
     * Builds the full view select with onlyEditedTables false. It then orders by the root's gpk
     * alias, which gives the offset/count window a defined row order, and creates the paging
     * filter on the finished select.
     */
    @Override
    public IRdmSelect createFindRowsSelect(RdmViewLevel rootData, RdmCreateViewSelectionInfo si,
            boolean showDeleted, IRdmTransaction tran, int offset, int count, String nativeSqlFilterExpression) {
        IRdmStatements.IRdmSqlSelectBuilder b = createFindRowsSql(rootData, si, showDeleted, false, tran,
                nativeSqlFilterExpression);
        b.registerOrderColumn(rootData.getGpkColumnAlias());
        IRdmSelect select = tran.createSelect(b);
        select.createFilter(offset, count);
        return select;
    }
    
    @Override
    public IRdmSelect createHistoryCurrentStateSelect(RdmViewLevel rootData, IRdmTransaction tran, int offset, int count,
            Date atDate, String nativeSqlFilterExpression, boolean ignoreBusinessDates) {
        // History mode at the given date, with the caller's ignoreBusinessDates flag; deleted rows
        // are never shown on this path.
        RdmCreateViewSelectionInfo si = new RdmCreateViewSelectionInfo(RdmViewMode.HISTORY, atDate, ignoreBusinessDates);
        IRdmStatements.IRdmSqlSelectBuilder b = createFindRowsSql(rootData, si, false, false, tran,
                nativeSqlFilterExpression);
        b.registerOrderColumn(rootData.getGpkColumnAlias());
        IRdmSelect select = tran.createSelect(b);
        select.createFilter(offset, count);
        return select;
    }
    
    /**
     * Result-set description for the detail history select. It lists the root's gpk, from, to,
     * username and confirm-number columns in that order, followed by the visible alias columns of
     * every level, collected depth-first.
     */
    private IRdmTableNaturalColumn[] createFindDetailHistoryColumns(RdmViewLevel rootData) {
        List<IRdmTableNaturalColumn> columns = new ArrayList<IRdmTableNaturalColumn>();
        RdmPhysicalDescriptionsForEntity cp = rootData.getTable().getPhysicalTable();
        columns.add(cp.getGpkColumn());
        columns.add(cp.getHistoryTable().getFromHistoryColumn());
        columns.add(cp.getHistoryTable().getToHistoryColumn());
        columns.add(cp.getUsernameColumn());
        columns.add(cp.getHistoryTable().getHistoryConfirmNumberColumn());
        collectTableNaturalColumns(rootData, columns, false);
        return columns.toArray(new IRdmTableNaturalColumn[0]);
    }
    
    /**
     * Depth-first over the level tree: first the level's own column aliases, then each parent
     * level in getParentData order. With addHidden set, each visible alias is followed by its
     * hidden alias.
     */
    private void collectTableNaturalColumns(RdmViewLevel level, List<IRdmTableNaturalColumn> columns, boolean addHidden) {
        for(RdmViewColumn col : level.getColumns()) {
            columns.add(col.getAliasNaturalColumn());
            if(addHidden) {
                columns.add(col.getAliasHiddenNaturalColumn());
            }
        }
        for(RdmViewLevel joined : level.getParentData()) {
            collectTableNaturalColumns(joined, columns, addHidden);
        }
    }
    
    /**
     * Walks the level and its parents, adding up to three select entries per column: the value,
     * the M:N gids column and the FK ggid column. Each entry is added only when the extractor
     * returns non-null for it, and is tagged with the level name the extractor gives. The
     * container keeps the order of addition, which becomes the order of the select list.
     */
    private void collectColumnsInternal(RdmViewLevel rootLevel, RdmViewLevel level, SelectColumnsContainer container,
            INameProvider extractor,
            IRdmStatements.IRdmSqlSelectBuilder b) {
        for(RdmViewColumn col : level.getColumns()) {
            IRdmTableNaturalColumn physName = extractor.extractColumnName(rootLevel, col);
            IRdmTableNaturalColumn mnAlias = extractor.extractMnColumnAlias(col);
            IRdmTableNaturalColumn mnName = extractor.extractMnColumn(col);
            IRdmTableNaturalColumn alias = extractor.extractColumnAlias(rootLevel, col);
            IRdmTableNaturalColumn fkColumn = extractor.extractFkColumn(col);
            IRdmTableNaturalColumn fkAlias = extractor.extractFkColumnAlias(col);
            String levelName = extractor.extractLevelName(rootLevel, level);
            if(physName != null) {
                container.addColumn(levelName, physName, alias);
            }
            if(mnName != null) {
                container.addColumn(levelName, mnName, mnAlias);
            }
            if(fkColumn != null) {
                container.addColumn(levelName, fkColumn, fkAlias);
            }
        }
        // The root has no child level to link to, so only joined levels get the reference column.
        if(!level.is(rootLevel)) {
            // create a column that connects parent and child
            Rdm1NRelationship relation = level.getReferencingRelation();
            if(relation != null) {
                IRdmTableNaturalColumn fkName = relation.getFkGgidColumn();
                // The relation's FK column is stored in the child table, so it is read under the
                // child level's name and aliased as this level's reference column. This lets the
                // result tie each parent row back to its child row.
                RdmViewLevel pLevel = level.getChildTableLevel();
                String pLevelName = extractor.extractLevelName(rootLevel, pLevel);
                IRdmTableNaturalColumn pRefAlias = extractor.extractReferenceColumnAlias(level);
                container.addColumn(pLevelName, fkName, pRefAlias);
            }
        }
        for(RdmViewLevel joined : level.getParentData()) {
            collectColumnsInternal(rootLevel, joined, container, extractor, b);
        }
    }
    
    /**
     * Uses the visible names throughout, with the given level as root.
     */
    private void collectSelectEditedColumns(RdmViewLevel level, SelectColumnsContainer container,
            IRdmStatements.IRdmSqlSelectBuilder b) {
        collectColumnsInternal(level, level, container, EDIT_DATA_EXTRACTOR, b);
    }
    
    /**
     * Same walk as collectSelectEditedColumns, but with hidden names for all levels except the
     * root.
     */
    private void collectSelectConfirmedColumns(RdmViewLevel level, SelectColumnsContainer container,
            IRdmStatements.IRdmSqlSelectBuilder b) {
        collectColumnsInternal(level, level, container, CONFIRMED_DATA_EXTRACTOR, b);
    }
    
    /**
     * Entry point for the top level; a null parentData marks the root.
     */
    private void getSystemColumns(RdmViewLevel rootData, RdmCreateViewSelectionInfo selInfo,
            IRdmTableNaturalColumn validColumn, SelectColumnsContainer cols) {
        getSystemColumns(rootData, selInfo, validColumn, cols, null);
    }
    
    /**
     * Every level contributes its gpk, but mode-specific system columns are added only for the
     * root. For example, EDIT adds gpk, ggid, delete, edit state, workflow state, username and
     * valid (7 entries), HISTORY adds gpk, ggid, from, to, confirm number and username (6), and
     * CONFIRMED adds only gpk and ggid. Each joined level then adds 1 gpk.
     */
    private void getSystemColumns(RdmViewLevel rootData, RdmCreateViewSelectionInfo selInfo,
            IRdmTableNaturalColumn validColumn, SelectColumnsContainer cols, RdmViewLevel parentData) {
        RdmPhysicalDescriptionsForEntity physicalTable = rootData.getTable().getPhysicalTable();
        String tableAlias = rootData.getUniqueName();
        cols.addColumn(tableAlias, rootData.getGpkColumn(), rootData.getGpkColumnAlias());
        if(parentData == null) {
            cols.addColumn(tableAlias, physicalTable.getGgidColumn(), physicalTable.getGgidColumn());
            
            if(RdmViewMode.HISTORY.equals(selInfo.getState())) {
                cols.addColumn(tableAlias, physicalTable.getHistoryTable().getFromHistoryColumn(),
                        physicalTable.getHistoryTable().getFromHistoryColumn());
                cols.addColumn(tableAlias, physicalTable.getHistoryTable().getToHistoryColumn(),
                        physicalTable.getHistoryTable().getToHistoryColumn());
                cols.addColumn(tableAlias, physicalTable.getHistoryTable().getHistoryConfirmNumberColumn(),
                        physicalTable.getHistoryTable().getHistoryConfirmNumberColumn());
                cols.addColumn(tableAlias, physicalTable.getUsernameColumn(), physicalTable.getUsernameColumn());
            } else if(RdmViewMode.EDIT.equals(selInfo.getState())) {
                cols.addColumn(tableAlias, physicalTable.getDeleteColumn(), physicalTable.getDeleteColumn());
                cols.addColumn(tableAlias, physicalTable.getEditStateColumn(), physicalTable.getEditStateColumn());
                cols.addColumn(tableAlias, physicalTable.getWorkflowStateColumn(),
                        physicalTable.getWorkflowStateColumn());
                cols.addColumn(tableAlias, physicalTable.getUsernameColumn(), physicalTable.getUsernameColumn());
                // validColumn is the generated column created in appendFindRowsSql; it is selected
                // under its own name.
                cols.addColumn(tableAlias, validColumn, validColumn);
            } else if(RdmViewMode.CONFIRMED.equals(selInfo.getState())) {
                // no system columns when in confirmed state
            }
        }
        // Passing rootData as parentData makes every nested call skip the mode-specific block, so
        // deeper levels add only their gpk.
        for(RdmViewLevel level : rootData.getParentData()) {
            getSystemColumns(level, selInfo, validColumn, cols, rootData);
        }
    }
    
    private IRdmStatements.IRdmSqlSelectBuilder createFindRowsSql(RdmViewLevel rootData, RdmCreateViewSelectionInfo si,
            boolean showDeleted, boolean onlyEditedTables, IRdmTransaction tran, String nativeSqlFilterExpression) {
        IRdmStatements.IRdmSqlSelectBuilder b = tran.createSqlSelectBuilder();
        appendFindRowsSql(b, rootData, si, showDeleted, onlyEditedTables, nativeSqlFilterExpression);
        return b;
    }
    
    /**
     * One entry of the outer select list: the level alias it came from, the source column and the
     * alias it is selected as.
     */
    private static class SelectColumn {
        
        private final String tableAlias;
        
        private final IRdmTableNaturalColumn column;
        
        private final IRdmTableNaturalColumn aliasColumn;
        
        SelectColumn(String tableAlias, IRdmTableNaturalColumn column,
                IRdmTableNaturalColumn aliasColumn) {
            this.tableAlias = tableAlias;
            this.column = column;
            this.aliasColumn = aliasColumn;
        }
        
        /**
         * Writes "tableAlias.column as alias" and registers the alias with the builder. This is
         * used where the columns refer directly to table aliases, as in the detail history select.
         */
        public IRdmSqlBuilder appendAndRegisterAlias(IRdmStatements.IRdmSqlSelectBuilder b) {
            b.append(tableAlias).append(".");
            b.append(column);
            b.append(" as ").append(b.registerColumn(aliasColumn));
            return b;
        }
        
        /**
         * Ignores the stored table alias and writes the given outer alias instead, translating the
         * column through the join's alias mapping, because the join select may rename columns. The
         * stored alias is used only as the key for looking up the join, so the join must already
         * have been registered under it.
         */
        public void appendAndRegisterAlias(IRdmStatements.IRdmSqlSelectBuilder b, IRdmStatements.IRdmSqlJoin join,
                String tableAlias) {
            b.append(tableAlias).append(".");
            b.append(join.getAliasColumn(column));
            b.append(" as ").append(b.registerColumn(aliasColumn));
        }
    }
    
    /**
     * Ordered list of select entries plus the level-name-to-join map filled by appendLevelSql.
     * Entries are appended in insertion order with commas between them.
     */
    private static class SelectColumnsContainer {
        
        private final List<SelectColumn> cols = new ArrayList<SelectColumn>();
        
        public void addColumn(String tableAlias, IRdmTableNaturalColumn column, IRdmTableNaturalColumn aliasColumn) {
            cols.add(new SelectColumn(tableAlias, column, aliasColumn));
        }
        
        /**
         * Each entry is resolved through the join registered for its level name and written
         * against the single outer alias tableAlias.
         */
        public void appendCommaSeparated1(IRdmStatements.IRdmSqlSelectBuilder b, final String tableAlias) {
            GwtIterableUtils.appendJoinCollection(b, cols, ",", new GwtIterableUtils.IRdmItemAppender<SelectColumn, IRdmStatements.IRdmSqlSelectBuilder>() {
                @Override
                public void append(IRdmStatements.IRdmSqlSelectBuilder b, SelectColumn i) {
                    IRdmSqlJoin join = joinedAliasToJoin.get(i.tableAlias);
                    i.appendAndRegisterAlias(b, join, tableAlias);
                }
            });
            
        }
        
        public void appendCommaSeparated(IRdmStatements.IRdmSqlSelectBuilder b) {
            GwtIterableUtils.appendJoinCollection(b, cols, ",", new GwtIterableUtils.IRdmItemAppender<SelectColumn, IRdmStatements.IRdmSqlSelectBuilder>() {
                @Override
                public void append(IRdmStatements.IRdmSqlSelectBuilder b, SelectColumn i) {
                    i.appendAndRegisterAlias(b);
                }
            });
        }
        
        public void registerJoin(IRdmSqlJoin join, String joinedAlias) {
            joinedAliasToJoin.put(joinedAlias, join);
        }
        
        /**
         * Filled by registerJoin during appendLevelSql. A level name registered twice keeps only
         * the latest join.
         */
        private final Map<String, IRdmSqlJoin> joinedAliasToJoin = new HashMap<String, IRdmSqlJoin>();

        
    }
    
    /**
     * System columns go first, then data columns, then the join tree. All three branches use the
     * visible-name provider. They differ only in the showDeleted value passed on: true for
     * edited-only tables, false in CONFIRMED mode, and the caller's value in EDIT and HISTORY.
     */
    private void appendFindRowsSql(IRdmStatements.IRdmSqlSelectBuilder b, RdmViewLevel rootData,
            RdmCreateViewSelectionInfo si, boolean showDeleted, boolean onlyEditedTables,
            String nativeSqlFilterExpression) {
        IRdmStatements.IRdmSqlJoinSelectBuilder joinBuilder;
        SelectColumnsContainer cols = new SelectColumnsContainer();
        // Asks the builder for an INTEGER column named after VALID that does not collide with
        // existing names; the array holds one column per name/type pair, so index 0 is the only
        // one.
        IRdmTableNaturalColumn validColumn = b.generateNonExistingColumns(
                new Object[] { RdmGeneratedColumnNames.VALID, RdmColumnType.INTEGER })[0];
        getSystemColumns(rootData, si, validColumn, cols);
        if(onlyEditedTables) {
            collectSelectEditedColumns(rootData, cols, b);
            joinBuilder = appendLevelSql(rootData, rootData, true, si, b, EDIT_DATA_EXTRACTOR,
                    onlyEditedTables, validColumn, null, cols, null, null);
        } else {
            if(RdmViewMode.CONFIRMED.equals(si.getState())) {
                collectSelectEditedColumns(rootData, cols, b);
                joinBuilder = appendLevelSql(rootData, rootData, false, si, b, EDIT_DATA_EXTRACTOR, onlyEditedTables,
                        validColumn, null, cols, null, null);
            } else if(RdmViewMode.EDIT.equals(si.getState()) || RdmViewMode.HISTORY.equals(si.getState())) {
                rootData.getParentData();
                collectSelectEditedColumns(rootData, cols, b);
                joinBuilder = appendLevelSql(rootData, rootData, showDeleted, si, b, EDIT_DATA_EXTRACTOR,
                        onlyEditedTables, validColumn, null, cols, null, null);
            } else {
                // Any other state, including a null one (the equals calls are made on the
                // constants), fails here before any SQL is written.
                throw new IllegalStateException("Invalid browse mode when creating the find rows select.");
            }
        }

        // The join tree is rendered into its own builder so it can be inserted as the inner
        // subquery. Rendering it also guarantees every level's join is registered before
        // appendCommaSeparated1 resolves the columns.
        IRdmSqlSelectBuilder viewSqlBuilder = b.createSqlBuilder(false);
        joinBuilder.appendTo(viewSqlBuilder);
        // The resulting shape is "select b.* from (select <cols> from (<joins>) a ) b where
        // (<filter>)". The filter text is inserted verbatim and can only refer to the column
        // aliases of the middle select.
        if(nativeSqlFilterExpression != null) {
            b.append("select b.* from (");
        }
        b.append("select ");
        cols.appendCommaSeparated1(b, "a");
        b.append(" from (")
                .append(viewSqlBuilder);
        b.append(") a ");
        if(nativeSqlFilterExpression != null) {
            b.append(") b ");
            b.append("where (").append(nativeSqlFilterExpression).append(")");
        }
    }
    
    @Override
    public IRdmSelect createDetailHistorySelect(IRdmTransaction tran, RdmViewLevel rootData) {
        // History rows are keyed by the root table's gpk column, and the result columns come from
        // createFindDetailHistoryColumns.
        IRdmStatements.IRdmSqlSelectBuilder sb = tran.createSqlSelectBuilder();
        createHistorySql(rootData, sb);
        IRdmTableNaturalColumn pk = rootData.getTable().getPhysicalTable().getGpkColumn();
        return tran.createSelect(sb, createFindDetailHistoryColumns(rootData), new IRdmTableNaturalColumn[] { pk });
    }
    
    /**
     * Emits "select greatest(from), least(to), greatest(confirm number), gpk, username, data
     * columns from <history table> <alias>", followed by left joins for parent levels. The three
     * computed columns are written and registered by hand, each followed by a comma, before the
     * container's list.
     */
    private void createHistorySql(RdmViewLevel level, IRdmStatements.IRdmSqlSelectBuilder b) {
        RdmTable base = level.getTable();
        String pLoc = level.getUniqueName();
        RdmPhysicalDescriptionsForEntity cp = base.getPhysicalTable();
        b.append(" select ");
        SelectColumnsContainer cols = new SelectColumnsContainer();
        cols.addColumn(pLoc, cp.getGpkColumn(), cp.getGpkColumn());
        cols.addColumn(pLoc, cp.getUsernameColumn(), cp.getUsernameColumn());
        collectSelectEditedColumns(level, cols, b);
        // Merges the from-dates of every level with greatest, using the very-low sentinel for
        // nulls. For levels t1 and t2 this reads as case when (t1.from) > (nvl(t2.from)) then
        // t1.from else nvl(t2.from) end. The result is then mapped back to null if it equals the
        // sentinel, so it is null only when every from-date is null.
        List<String> allFromColumns = computeAllTablesColumns(level,
                level.getTable().getPhysicalTable().getHistoryTable().getFromHistoryColumn(), b);
        b.append(greatestFunction(allFromColumns, true, veryLowDateToString(), b))
                .append(" as ").append(cp.getHistoryTable().getFromHistoryColumn())
                .append(",");
        b.registerColumn(cp.getHistoryTable().getFromHistoryColumn());
        List<String> allToColumns = computeAllTablesColumns(level,
                level.getTable().getPhysicalTable().getHistoryTable().getToHistoryColumn(), b);
        // The to-dates are merged with least and the very-high sentinel, so a missing to-date
        // counts as open-ended and the earliest real end wins.
        b.append(leastFunction(allToColumns, true, veryHighDateToString(), b)).append(" as ")
                .append(cp.getHistoryTable().getToHistoryColumn()).append(",");
        b.registerColumn(cp.getHistoryTable().getToHistoryColumn());
        
        List<String> allHistoryConfirmNumberColumns = computeAllTablesColumns(level,
                level.getTable().getHistoryTable().getHistoryConfirmNumberColumn(), b);
        // The confirm number is the greatest over all levels, with "-1" as the null substitute;
        // the result is null when no level has one.
        b.append(greatestFunction(allHistoryConfirmNumberColumns, true, "-1", b)).append(" as ")
                .append(cp.getHistoryTable().getHistoryConfirmNumberColumn()).append(",");
        b.registerColumn(cp.getHistoryTable().getHistoryConfirmNumberColumn());
        
        cols.appendCommaSeparated(b);
        b.append(" from ").append(base.getHistoryTable())
                .append(" ").append(level.getUniqueName());
        appendDetailHistoryLevelSql(level, b);
    }
    
    /**
     * Must return SQL literal text that compares correctly with the history date columns. A real
     * date equal to it would be turned into null by appendAntiNvl.
     */
    protected abstract String veryHighDateToString();
    
    /**
     * Lower sentinel used in place of null from-dates; the same caveat about equal real values
     * applies.
     */
    protected abstract String veryLowDateToString();
    
    /**
     * Builds the nested minimum over cols and then wraps it so a result equal to nullDefaultValue
     * becomes null again. b is used only to create fresh builders, so nothing is appended to it.
     */
    protected String leastFunction(List<String> cols, boolean canBeNull, String nullDefaultValue, IRdmSqlBuilder b) {
        IRdmSqlBuilder b1 = b.createBuilder();
        appendMin(b1, 0, cols, canBeNull, nullDefaultValue);
        IRdmSqlBuilder bNvl = b1.createBuilder();
        appendAntiNvl(bNvl, canBeNull, nullDefaultValue, b1.toString());
        return bNvl.toString();
    }
    
    /**
     * Mirror of leastFunction, using ">" to build the maximum.
     */
    protected String greatestFunction(List<String> cols, boolean canBeNull, String nullDefaultValue, IRdmSqlBuilder b) {
        IRdmSqlBuilder b1 = b.createBuilder();
        appendMax(b1, 0, cols, canBeNull, nullDefaultValue);
        IRdmSqlBuilder bNvl = b1.createBuilder();
        appendAntiNvl(bNvl, canBeNull, nullDefaultValue, b1.toString());
        return bNvl.toString();
    }
    
    private static void appendMin(IRdmSqlBuilder b, int i, List<String> args, boolean canBeNull,
            String nullDefaultValue) {
        appendMinMax(b, i, args, canBeNull, nullDefaultValue, "<");
    }
    
    private static void appendMax(IRdmSqlBuilder b, int i, List<String> args, boolean canBeNull,
            String nullDefaultValue) {
        appendMinMax(b, i, args, canBeNull, nullDefaultValue, ">");
    }
    
    /**
     * Recursive CASE chain: the last argument is emitted null-substituted, and each earlier
     * argument is compared raw against the result for the rest of the list. A null argument makes
     * the comparison unknown, so the else branch takes the rest and nulls drop out. The rest is
     * emitted twice, so the last argument appears 2^(n-1) times; for 3 arguments, 4 times. An
     * empty list fails on args.get(0).
     */
    private static void appendMinMax(IRdmSqlBuilder b, int i, List<String> args, boolean canBeNull,
            String nullDefaultValue, String op) {
        String arg1 = args.get(i);
        if(i + 1 == args.size()) {
            appendNvl(b, canBeNull, nullDefaultValue, arg1);
            return;
        }
        b.append(" case when (").append(arg1).append(")").append(op).append("(");
        appendMinMax(b, i + 1, args, canBeNull, nullDefaultValue, op);
        b.append(")then(").append(arg1).append(")");
        b.append("else(");
        appendMinMax(b, i + 1, args, canBeNull, nullDefaultValue, op);
        b.append(")end ");
    }
    
    /**
     * Inverse of appendNvl: maps the substitute value back to null when canBeNull is set,
     * otherwise passes arg1 through unchanged.
     */
    private static void appendAntiNvl(IRdmSqlBuilder b, boolean canBeNull, String nullDefaultValue, String arg1) {
        if(canBeNull) {
            b.append(" case when ").append(arg1).append(" = ")
                    .append(nullDefaultValue).append(" then null else ")
                    .append(arg1).append(" end ");
        } else {
            b.append(arg1);
        }
    }
    
    /**
     * Replaces a null arg1 with nullDefaultValue so the comparisons in appendMinMax see a value;
     * without canBeNull, arg1 is written as is.
     */
    private static void appendNvl(IRdmSqlBuilder b, boolean canBeNull, String nullDefaultValue, String arg1) {
        if(canBeNull) {
            b.append(" case when ").append(arg1).append(" is null then ")
                    .append(nullDefaultValue)
                    .append(" else ").append(arg1)
                    .append(" end ");
        } else {
            b.append(arg1);
        }
    }
    
    /**
     * Returns "levelName.column" for the level and each parent, depth-first, so the list is never
     * empty. The same column object is qualified with each level's unique name.
     */
    private List<String> computeAllTablesColumns(RdmViewLevel level, IRdmTableNaturalColumn columnName,
            IRdmSqlBuilder b) {
        List<String> cols = new ArrayList<String>();
        computeAllTablesColumns(level, cols, columnName, b);
        return cols;
    }
    
    private void computeAllTablesColumns(RdmViewLevel level, List<String> cols,
            IRdmTableNaturalColumn columnName, IRdmSqlBuilder b) {
        cols.add(b.createBuilder()
                .append(level.getUniqueName())
                .append(".")
                .append(columnName).getText());
        for(RdmViewLevel join : level.getParentData()) {
            computeAllTablesColumns(join, cols, columnName, b);
        }
    }
    
    /**
     * Left-joins each parent level's history table on the relation's join condition. It then adds
     * one time-overlap condition for each level down the child chain. With root R, parent P and
     * grandparent G, joining P adds one condition against R, and joining G adds two, against P and
     * R. Recursion continues into each parent level.
     */
    private void appendDetailHistoryLevelSql(RdmViewLevel level, IRdmSqlBuilder b) {
        List<RdmViewLevel> joined = level.getParentData();
        // A null or empty parent list ends the recursion for this branch.
        if(joined == null || joined.size() == 0) {
            return;
        }
        for(RdmViewLevel join : level.getParentData()) {
            RdmTable jTable = join.getTable();
            String pParent = join.getUniqueName();
            b.append(" left join ");
            b.append(jTable.getHistoryTable());
            b.append(" ").append(pParent);
            b.append(" on ");
            Rdm1NRelationship relation = join.getReferencingRelation();
            relation.appendJoinCondition(b, pParent, level.getUniqueName(), false, false, false);
            RdmViewLevel cl = join;
            while((cl = cl.getChildTableLevel()) != null) {
                b.append(" and ");
                appendFromHistoryCondition(b, cl.getUniqueName(), cl.getTable().getPhysicalTable(), pParent,
                        jTable.getPhysicalTable(), join);
            }
            appendDetailHistoryLevelSql(join, b);
        }
    }
    
    /**
     * Treats each validity as a half-open interval [from, to), where a null to-date is unbounded.
     * The rows match when the parent starts inside the child or the child starts inside the
     * parent. Child [1,5) and parent [3,8) match through the first clause (1<=3 and 3<5). Child
     * [4,9) and parent [3,6) match through the second (6>4 and 3<4). Child [6,9) and parent [3,5)
     * do not match.
     */
    private void appendFromHistoryCondition(IRdmSqlBuilder b, String pChild,
            RdmPhysicalDescriptionsForEntity childCp, String pParent,
            RdmPhysicalDescriptionsForEntity parentCp, RdmViewLevel join) {
        String childTo = b.createBuilder().append(pChild).append(".").append(childCp.getHistoryTable().getToHistoryColumn()).getText();
        String childFrom = b.createBuilder().append(pChild).append(".").append(childCp.getHistoryTable().getFromHistoryColumn()).getText();
        String parentTo = b.createBuilder().append(pParent).append(".").append(parentCp.getHistoryTable().getToHistoryColumn()).getText();
        String parentFrom = b.createBuilder().append(pParent).append(".").append(parentCp.getHistoryTable().getFromHistoryColumn()).getText();
        b.append(" ((").append(childFrom).append(" <= ");
        b.append(parentFrom).append(" and (").append(parentFrom).append("<").append(childTo).append(" or ").append(
                childTo).append(" is null)");
        b.append(") or ((");
        b.append(parentTo).append(">").append(childFrom).append(" or ").append(parentTo).append(" is null) and ")
                .append(parentFrom).append(" < ");
        b.append(childFrom);
        b.append(")) ");
    }
    
    /**
     * Builds one level's subquery and attaches it to the join tree, then recurses into the parent
     * levels. The root call, where joinCondition is null, creates the join builder. Every deeper
     * call appends to that builder and passes its own join on as prevJoin and childJoin. The
     * builder is returned so the caller can render the whole tree.
     */
    private IRdmStatements.IRdmSqlJoinSelectBuilder appendLevelSql(RdmViewLevel rootLevel, RdmViewLevel level,
            boolean showDeleted,
            RdmCreateViewSelectionInfo si,
            IRdmStatements.IRdmSqlSelectBuilder sb, INameProvider extractor, boolean onlyEditedTables,
            IRdmTableNaturalColumn validColumn, IRdmStatements.IRdmSqlJoinSelectBuilder joinBuilder, SelectColumnsContainer cols, JoinCondition joinCondition, IRdmStatements.IRdmSqlJoin prevJoin) {
        // Filled by the table's select methods with the columns that level's query produces; it is
        // a set, so duplicate columns collapse.
        Collection<IRdmTableNaturalColumn> resultSetColumns = new HashSet<IRdmTableNaturalColumn>();
        boolean isRootLevel = level.is(rootLevel);
        Collection<RdmSelectParameter> parameters = new ArrayList<IRdmSelect.RdmSelectParameter>();
        IRdmSqlBuilder levelQry;
        // HISTORY takes precedence over onlyEditedTables. Its select adds its bind parameters
        // directly into parameters, while the edit-only branch adds none.
        if(RdmViewMode.HISTORY.equals(si.getState())) {
            levelQry = sb.createBuilder();
            level.getTable().appendHistorySelect(levelQry, si.getAtDate(), si.isUseDate(), si.getHcn(), parameters, resultSetColumns, si.getBusinessDate());
        } else if(onlyEditedTables) {
            levelQry = level.getTable().createSqlSelectFromEditTableOnly(sb.createBuilder(), resultSetColumns);
        } else {
            // normal view
            IRdmStatements.IRdmSqlSelectBuilder sqlLevelQry;
            levelQry = sb.createBuilder().append("(").append(
                    sqlLevelQry = level.getTable().createSqlSelectQuery(si.getState(),
                            si.getBusinessDate(), showDeleted, isRootLevel, validColumn, resultSetColumns))
                    .append(")");
            // The normal view query keeps its bind parameters in its own builder, so they are
            // copied here to travel with the join.
            parameters.addAll(sqlLevelQry.getParameters());
        }
        IRdmStatements.IRdmSqlJoin join;
        IRdmStatements.IRdmSqlSelectBuilder wrapSelect = sb.createSqlBuilder(false);
        wrapSelect.append(levelQry);
        IRdmSqlJoinSelectBuilder computedJoinBuilder;
        // joinCondition is null only for the root call made by appendFindRowsSql.
        if(joinCondition == null) {
            computedJoinBuilder = persistenceLayer.createSqlJoinBuilder(wrapSelect, resultSetColumns, parameters);
            join = computedJoinBuilder.getMainJoin();
        } else {
            computedJoinBuilder = joinBuilder;
            join = joinBuilder.appendJoin(wrapSelect, parameters, 
                    joinCondition.getJoinColumns(prevJoin),
                    resultSetColumns, joinCondition.getAdditionalJoinCondition(), true, false);
        }
        
        // Registered under the same level name that collectColumnsInternal used, so the outer
        // select can resolve this level's columns.
        cols.registerJoin(join, extractor.extractLevelName(rootLevel, level));
        for(RdmViewLevel joinedLevel : level.getParentData()) {
            Rdm1NRelationship relation = joinedLevel.getReferencingRelation();
            // Links the joined parent level to this level's join, with FK hiding off. The
            // business-date flag is set only when the selection info carries a second business
            // date.
            final JoinCondition joinedJoinCondition = new JoinCondition(relation,
                    extractor.extractLevelName(rootLevel, joinedLevel), extractor.extractLevelName(rootLevel, level),
                    false, si.getBusinessDate1() != null, false, join);
            appendLevelSql(rootLevel, joinedLevel, showDeleted, si, sb, extractor, onlyEditedTables, validColumn,
                    computedJoinBuilder, cols, joinedJoinCondition, join);
        }
        return computedJoinBuilder;
    }
    
    /**
     * Join description for one parent level: the relationship, its flags and the child's join. It
     * supplies both the join column pairs and the extra ON condition.
     */
    private static class JoinCondition {
        
        private final Rdm1NRelationship relation;
        
        private final boolean fkHidden;
        
        private final boolean businessDateSet;
        
        private final boolean appendChildTableFromColumnBetweenParentTableBdColumns;
        
        private final IRdmStatements.IRdmSqlJoin childJoin;
        
        JoinCondition(Rdm1NRelationship relation, String parentAlias, String childAlias,
                boolean fkHidden, boolean businessDateSet, boolean appendChildTableFromColumnBetweenParentTableBdColumns, IRdmStatements.IRdmSqlJoin childJoin) {
            this.relation = relation;
            this.fkHidden = fkHidden;
            this.businessDateSet = businessDateSet;
            this.appendChildTableFromColumnBetweenParentTableBdColumns = appendChildTableFromColumnBetweenParentTableBdColumns;
            this.childJoin = childJoin;
        }
        
        public Collection<RdmJoinColumnPair> getJoinColumns(IRdmStatements.IRdmSqlJoin prevJoin) {
            return relation.createJoinColumns(fkHidden, prevJoin);
        }
        
        /**
         * Gives the relationship two alias writers. The first writes columns through the join
         * being added, and the second through the child level's join; both are resolved relative
         * to the new join.
         */
        public IRdmAdditionalCondition getAdditionalJoinCondition() {
            return new IRdmAdditionalCondition() {
                @Override
                public boolean append(IRdmSqlBuilder b, final IRdmStatements.IRdmSqlJoin thisAlias) {
                    return relation.appendAdditionalJoinCondition(b, new IRdmAlias() {
                                @Override
                                public void append(IRdmTableNaturalColumn column, IRdmSqlBuilder b) {
                                    thisAlias.appendColumn(b, column, thisAlias);
                                }
                            }, new IRdmAlias() {
                                @Override
                                public void append(IRdmTableNaturalColumn column, IRdmSqlBuilder b) {
                                    childJoin.appendColumn(b, column, thisAlias);
                                }
                            }, fkHidden, businessDateSet, appendChildTableFromColumnBetweenParentTableBdColumns);
                }
            };
        }
    }
    
    /**
     * Chooses which physical names, visible or hidden, are used for columns, levels, references,
     * M:N gids and FK ggids when select entries and joins are built.
     */
    private interface INameProvider {
        
        IRdmTableNaturalColumn extractColumnName(RdmViewLevel rootLevel, RdmViewColumn column);
        
        IRdmTableNaturalColumn extractColumnAlias(RdmViewLevel rootLevel, RdmViewColumn column);
        
        IRdmTableNaturalColumn extractMnColumn(RdmViewColumn column);
        
        IRdmTableNaturalColumn extractMnColumnAlias(RdmViewColumn column);
        
        String extractLevelName(RdmViewLevel rootLevel, RdmViewLevel level);
        
        IRdmTableNaturalColumn extractReferenceColumnAlias(RdmViewLevel level);
        
        IRdmTableNaturalColumn extractFkColumn(RdmViewColumn column);
        
        IRdmTableNaturalColumn extractFkColumnAlias(RdmViewColumn column);
    }
    
    /**
     * Edit-only select with no date: only the edit tables are read, deleted rows are included, and
     * the rows are ordered by the root gpk alias for paging.
     */
    @Override
    public IRdmSelect createEditedRowsSelect(RdmViewLevel rootData, IRdmTransaction tran, int offset, int count,
            String nativeSqlFilterExpression) {
        IRdmStatements.IRdmSqlSelectBuilder b = createFindRowsSql(rootData, new RdmCreateViewSelectionInfo(RdmViewMode.EDIT,
                null), true, true, tran, nativeSqlFilterExpression);
        b.registerOrderColumn(rootData.getGpkColumnAlias());
        IRdmSelect select = tran.createSelect(b);
        select.createFilter(offset, count);
        return select;
    }
    
    /**
     * History at confirm number hcn, appended into the caller's builder. No order column or paging
     * filter is registered here; the caller's builder receives them if needed.
     */
    @Override
    public void appendHistorySelect(RdmViewLevel rootData, long hcn, IRdmStatements.IRdmSqlSelectBuilder b, Collection<RdmSelectParameter> parameters, String nativeSqlFilterExpression) {
        RdmCreateViewSelectionInfo si = new RdmCreateViewSelectionInfo(RdmViewMode.HISTORY,
                Long.valueOf(hcn), null);
        
        appendFindRowsSql(b, rootData, si, false, false, nativeSqlFilterExpression);
    }

}
