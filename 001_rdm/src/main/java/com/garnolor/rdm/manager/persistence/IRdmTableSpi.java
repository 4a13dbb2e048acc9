package com.garnolor.rdm.manager.persistence;

import com.garnolor.mdm.be.shared.sql.date.RdmInfiniteDate;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.commons.types.RdmEditedState;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmColumnValue;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition;
import com.garnolor.rdm.dblayer.persistence.physical.RdmPhysicalTable;
import com.garnolor.rdm.manager.IRdmAuxiliaryGpksTableHandle;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.data.RdmColumn;
import com.garnolor.rdm.manager.data.RdmDefaultColumnValues;
import com.garnolor.rdm.manager.data.RdmInputColumn;
import com.garnolor.rdm.manager.data.RdmRowEditState;
import com.garnolor.rdm.manager.data.RdmSecurityFilter;
import com.garnolor.rdm.manager.data.RdmTable;
import com.garnolor.rdm.manager.data.RdmTableInput;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForInput;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Rdm table tables management. SPI.
 */
public interface IRdmTableSpi {
    /**
     * VALID and INVALID are plain ints, so any integer other than 1 or 0 matches neither; a test
     * for VALID treats every other value as not valid.
     */
    int VALID = 1;
    int INVALID = 0;

    /**
     * The two flag pairs reuse 0 and 1: CHANGED_FLAG equals UNCHECKED_FLAG and DELETED_FLAG equals
     * CHECKED_FLAG. A bare value therefore cannot tell which pair it came from, so keep it with
     * the column or parameter it belongs to.
     */
    int CHANGED_FLAG = 0;
    int DELETED_FLAG = 1;
    int UNCHECKED_FLAG = 0;
    int CHECKED_FLAG = 1;

    IRdmSelect createFindRowsSelect(boolean includeDeleted, boolean includeWhereChanged, IRdmTransaction transaction, RdmInfiniteDate date, IRdmAuxiliaryGpksTableHandle ids);

    IRdmSelect createFindRowsSelect(boolean includeDeleted, boolean includeWhereChanged, IRdmTransaction transaction, IRdmAuxiliaryGpksTableHandle ids);

    IRdmSelect createFindRowsSelect(boolean includeDeleted, boolean includeWhereChanged, IRdmTransaction transaction, IRdmAuxiliaryGpksTableHandle ids, Long hcn, RdmInfiniteDate date);

    IRdmSelect createAllHistorySelect(IRdmTransaction transaction, Set<String> columnNames, Boolean checked, IRdmManagerSpi managerSpi, Long fromHcn, Long toHcn, RdmInfiniteDate date);

    IRdmSelect createHistorySelect(IRdmTransaction transaction, Date rowId, int statusBefore, int statusAfter, RdmInfiniteDate date);

    IRdmSelect createFindParentLabelsSql(IRdmTransaction transaction, Long first, Long second, IRdmTableSpi tableSpi, RdmInfiniteDate date);

    IRdmStatements.IRdmSqlSelectBuilder createFindRowsSql(boolean includeDeleted, boolean includeWhereChanged, boolean checked, RdmInfiniteDate date, IRdmTableNaturalColumn editStateColumn, Collection<IRdmTableNaturalColumn> naturalColumnsToSelect, Collection<String> columnNames);

    IRdmSelect createFindRowsWaitingForConfirm(IRdmTransaction transaction, IRdmAuxiliaryGpksTableHandle rowIds, RdmSecurityFilter filter, Boolean editedTable);

    IRdmExecute createCopyRowToEditTable(IRdmTransaction transaction, IRdmAuxiliaryGpksTableHandle ids);

    IRdmSelect createMoveExpiredRowsSelect(IRdmTransaction transaction);

    IRdmSelect createGetEditedIdsSelect();

    IRdmSelect createMaxHcnSelect(IRdmTransaction transaction);

    IRdmExecute creatUndoDelete(IRdmTransaction transaction, CaseCapableString col, IRdmAuxiliaryGpksTableHandle ids);

    IRdmExecute createConfirmRows(IRdmTransaction transaction, CaseCapableString who, Long hcn, Date date, IRdmAuxiliaryGpksTableHandle gpks);

    void appendChangedRowidsSql(Long hcn, RdmRowEditState editState, IRdmStatements.IRdmSqlSelectBuilder selectBuilder, IRdmTableNaturalColumn inputRowidColumn, IRdmTableNaturalColumn validationTableRowidColumn, IRdmTableNaturalColumn editStateColumn, IRdmTableNaturalColumn changedColumn, IRdmTableNaturalColumn editedColumn, String magicString, Collection<String> selectedGroupColumnNames);

    IRdmSelect createFindChangesSelect(RdmTable.IRdmRowIdAuxiliaryGpksTableHandle ids);

    IRdmSelect createFindChangesSelect(IRdmTransaction transaction, IRdmAuxiliaryGpksTableHandle ids);

    void setValidations(IRdmTransaction transaction, Long rowid, String string, String string2, String string3, boolean b, boolean doComplete);

    void appendTableToSql(IRdmSqlBuilder sqlBuilder, boolean neverInEdited, boolean honorRealEdited);

    void appendTableToSql(IRdmSqlBuilder sqlBuilder, boolean honorRealEdited, Date businessDate, List<IRdmSelect.RdmSelectParameter> parameters, boolean withId, RdmInfiniteDate date);

    IRdmExecute clearValidationsById(IRdmTransaction transaction, String rewriteCommand, Collection<String> plainGroups, Long rowid);

    IRdmExecute clearValidationsByGgid(IRdmTransaction transaction, String type, Collection<String> plainGroups, Long rowids);

    IRdmExecute clearValidationsByIds(IRdmTransaction transaction, String rewriteCommand, Collection<String> selectedValidationGroups, IRdmAuxiliaryGpksTableHandle rowIds);

    IRdmExecute clearValidationsByGgids(IRdmTransaction transaction, String rewriteCommand, Collection<String> selectedValidationGroups, IRdmAuxiliaryGpksTableHandle rowIds);

    RdmCreateFindInputsMainRowsMessenger createFindInputsMainRows(Collection<RdmTableInput> inputs, IRdmTransaction transaction, int sourceSystemId, int groupId, CaseCapableString true1, boolean b, boolean b2, Date syncAfter, boolean thisWhereChanged, Collection<String> columnNames, IRdmAuxiliaryGpksTableHandle changedGgids, RdmInfiniteDate date, RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representativesTable);

    RdmCreateFindInputsMainRowsMessenger createFindInputsDependentRows(IRdmTransaction transaction, Collection<RdmTableInput> inputs, int sourceSystemId, int groupId, CaseCapableString outgoingMappingType, Long hcn, boolean b, Date processStart, boolean thisWhereChanged, Collection<String> columnNames, RdmInfiniteDate date, RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representativesTable);

    IRdmExecute createMergeFromRepresentantsTable(IRdmTransaction sql, IRdmTableNaturalColumn gpkInputTableColumn, List<RdmColumn> listAllColumns, RdmSession session, List<RdmPhysicalDescriptionsForInput> physicalInputsMain, String[] plainGroups2, boolean operation, RdmEditedState[] countOfInputIdColumns, RdmDefaultColumnValues defaultColumnValues, IRdmAuxiliaryGpksTableHandle replacedGpkTable, RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable, IRdmAuxiliaryGpksTableHandle resultGpkTable, Collection<String> only);

    long nextGpk();

    long nextGgid();

    void createSequences();

    Stream<IRdmPersistenceLayer.IRdmPhysicalTable> getPhysicalTables();

    List<RdmPhysicalTable> getSqlStructures();

    IRdmSelect createAllTagsSelect(IRdmManagerSpi managerSpi);

    IRdmSelect getTags(IRdmTransaction transaction, IRdmManagerSpi managerSpi);

    IRdmExecute createBulkEditExecute(IRdmTransaction transaction, IRdmAuxiliaryGpksTableHandle rowIds, Set<RdmColumnValue> rdmFullColumnValues, CaseCapableString name);

    RdmPhysicalDescriptionsForEntity getTable();

    void appendAllEditedIdsSelect(IRdmSqlBuilder result);

    IRdmExecute clearValidationsByParentIds(IRdmTransaction transaction, String rewriteCommand, String validationId, Long rowid, IRdmTableSpi tableSpi, IRdmTableNaturalColumn changedColumn, IRdmAuxiliaryGpksTableHandle rowIds);

    void appendInvalidIds(IRdmSqlBuilder sql, String parentTable, String validationId);

    void appendSimpleHistorySelect(IRdmSqlBuilder sqlBuilder, Date rowId, Long hcn, Collection<IRdmSelect.RdmSelectParameter> whereParams, boolean honorRealEdited, Collection<IRdmTableNaturalColumn> whereColumns, RdmInfiniteDate date);

    IRdmStatements.IRdmSqlSelectBuilder createHistorySelect(Date hcn1, Date hcn2, boolean ignoreAsOfDate, Long rowId, RdmInfiniteDate date);

    IRdmExecute createRejectRows(IRdmTransaction transaction, IRdmAuxiliaryGpksTableHandle ids);

    IRdmSelect createRejectRowsSelect(IRdmTransaction transaction, IRdmAuxiliaryGpksTableHandle ids);

    IRdmSelect createEditedRowsSelect(IRdmTransaction transaction, int limit, int start);

    IRdmSelect createFindLabeledRows(List<IRdmTableNaturalColumn> labeledColumns, String ggidOrLabel, int hcn, IRdmTableNaturalColumn editStateColumn);

    IRdmSelect createIdsForMergeSelect(IRdmTransaction transaction, IRdmAuxiliaryGpksTableHandle ids, RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity physicalRepresentantsTableForEntity, RdmSession session, boolean withId);

    IRdmSelect createFindIdGid(RdmInfiniteDate pitDate, IRdmTransaction transaction);

    IRdmSqlBuilder createFindIdGidSql(RdmInfiniteDate pitDate, IRdmStatements.IRdmSqlSelectBuilder selectBuilder);

    IRdmExecute createSplitRowsExecute(IRdmTransaction transaction, CaseCapableString nextGpk, IRdmAuxiliaryGpksTableHandle gpks, RdmInfiniteDate date);

    IRdmSelect createSelectValidationMessages(IRdmAuxiliaryGpksTableHandle gpks, IRdmTransaction transaction);

    void appendNotDeleted(String characters, IRdmSqlBuilder sqlBuilder);

    void appendToSql(IRdmSqlBuilder selectBuilder, boolean withDlAlias, boolean simpleAudit, Collection<IRdmSelect.RdmSelectParameter> conditionParams);

    IRdmBusinessDatesSpi getBusinessDatesSpi();

    IRdmExecute createTurnEditedToVersioned(IRdmTransaction connection, IRdmAuxiliaryGpksTableHandle gpks,
                                            RdmSession session, RdmInfiniteDate fromDate, RdmInfiniteDate toDate);

    IRdmSelect createWorkflowStatesSelect(IRdmTransaction transaction, IRdmAuxiliaryGpksTableHandle gpks);

    IRdmExecute createDeleteNotJoinedRepresentants(IRdmTransaction connection, RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable, CaseCapableString tmpTable);

    IRdmExecute createRestrictIdsAccordingEditedValues(IRdmTransaction connection, IRdmAuxiliaryGpksTableHandle editedRowIds, Collection<String> columnsForUpdate, IRdmAuxiliaryGpksTableHandle restrictedRowIds);

    IRdmExecute createUpdateHistoryTableAfterImport(IRdmTransaction connection, Collection<IRdmTableNaturalColumn> targetColumns);

    void appendWaitingForConfirmCondition(IRdmSqlBuilder where, boolean checked, String magicString);

    /**
     * Carries the result of building a waiting-for-confirm select: the statement plus the edit
     * state column that goes with it. Every field is null until it is set.
     */
    class RdmCreateFindRowsWaitingForConfirmMessenger {
        private IRdmSelect select;
        private IRdmTableNaturalColumn editStateColumn;
        private IRdmTableNaturalColumn validationValidColumn;

        public void setSelect(IRdmSelect select) {
            this.select = select;
        }

        public IRdmTableNaturalColumn getEditStateColumn() {
            return editStateColumn;
        }

        public void setEditStateColumn(IRdmTableNaturalColumn editStateColumn) {
            this.editStateColumn = editStateColumn;
        }

        public IRdmSelect getSelect() {
            return select;
        }
    }

    /**
     * Collects what building an input-rows select produces: the statement, its filter, and maps
     * from table columns and input columns to the aliases used in that statement. Lookups key on
     * the column objects themselves, so they depend on those objects' equals and hashCode. A
     * lookup on a column that was never put returns null.
     */
    class RdmCreateFindInputsMainRowsMessenger implements RdmFilterDefinition.IRdmColumnNamesTranslator {
        private final Map<IRdmTableNaturalColumn, IRdmTableNaturalColumn> columnNameToAlias = new HashMap<>();
        private final Map<IRdmTableNaturalColumn, IRdmTableNaturalColumn> columnNameToChangedAlias = new HashMap<>();
        private final Map<IRdmTableNaturalColumn, IRdmTableNaturalColumn> columnNonGeneratedNameToAlias = new HashMap<>();
        private final Map<RdmInputColumn, IRdmTableNaturalColumn> inputColumnNameToAlias = new HashMap<>();
        private IRdmSelect select;
        private RdmFilterDefinition filter;
        private IRdmTableNaturalColumn orderColumn;
        private IRdmTableNaturalColumn sourceIdColumn;

        /**
         * Exact-key lookup. It returns null when the column was never put.
         */
        public IRdmTableNaturalColumn getAliasForColumn(IRdmTableNaturalColumn column) {
            return columnNameToAlias.get(column);
        }

        /**
         * Gets alias for a column.
         *
         * @param columnName name of the column
         * @return the alias or null
         */
        public IRdmTableNaturalColumn getAliasForColumn(String columnName) {
            // Linear scan by name using case-sensitive String.equals. If two registered columns
            // share a name, the winner depends on HashMap iteration order, which is unspecified.
            // Names must therefore be unique per messenger for a stable result.
            for (IRdmTableNaturalColumn cn : columnNameToAlias.keySet()) {
                if (cn.getName().equals(columnName)) {
                    return columnNameToAlias.get(cn);
                }
            }
            return null;
        }

        /**
         * Returns null both for an unknown column and for a column registered with a null changed
         * alias.
         */
        public IRdmTableNaturalColumn getChangedAliasForColumn(IRdmTableNaturalColumn column) {
            return columnNameToChangedAlias.get(column);
        }

        /**
         * Input columns live in their own map. They never collide with table-column entries, and
         * getColumns never returns them.
         */
        public IRdmTableNaturalColumn getAliasForColumn(RdmInputColumn inputColumn) {
            return inputColumnNameToAlias.get(inputColumn);
        }

        /**
         * Putting a column again overwrites its alias and its changed alias. The nonGenerated flag
         * only ever adds: a later put with false leaves any earlier non-generated entry in place.
         */
        public void put(IRdmTableNaturalColumn column, IRdmTableNaturalColumn alias, boolean nonGenerated, IRdmTableNaturalColumn changedAlias) {
            columnNameToAlias.put(column, alias);
            columnNameToChangedAlias.put(column, changedAlias);
            if (nonGenerated) {
                columnNonGeneratedNameToAlias.put(column, alias);
            }
        }

        public void put(RdmInputColumn column, IRdmTableNaturalColumn alias) {
            inputColumnNameToAlias.put(column, alias);
        }

        public IRdmSelect getSelect() {
            return select;
        }

        public void setSelect(IRdmSelect select) {
            this.select = select;
        }

        public RdmFilterDefinition getFilter() {
            return filter;
        }

        public void setFilter(RdmFilterDefinition filter) {
            this.filter = filter;
        }

        /**
         * Null means no restriction and returns the live key set of the internal map, not a copy,
         * so later puts show up in it. A non-null argument yields a fresh set holding only columns
         * that are both non-generated and listed. An empty argument gives an empty result.
         */
        public Collection<IRdmTableNaturalColumn> getMainNonGeneratedColumns(Collection<IRdmTableNaturalColumn> columnNames) {
            if (columnNames == null) {
                return columnNonGeneratedNameToAlias.keySet();
            } else {
                Collection<IRdmTableNaturalColumn> result = new HashSet<>();
                for (IRdmTableNaturalColumn cn : columnNonGeneratedNameToAlias.keySet()) {
                    if (columnNames.contains(cn)) {
                        result.add(cn);
                    }
                }
                return result;
            }

        }

        /**
         * Returns the live key view of the alias map, not a copy. Columns added later through put
         * appear in it, and removing from it removes the mapping.
         */
        public Set<IRdmTableNaturalColumn> getColumns() {
            return columnNameToAlias.keySet();
        }

        /**
         * Gets a set of all the aliases.
         *
         * @return a set of all the aliases.
         */
        public Collection<IRdmTableNaturalColumn> getAllAliases() {
            // Merges both alias maps into a new set, so an alias shared by a table column and an
            // input column appears once. The caller may change the result without affecting this
            // messenger.
            final Set<IRdmTableNaturalColumn> result = new HashSet<>();
            result.addAll(columnNameToAlias.values());
            result.addAll(inputColumnNameToAlias.values());
            return result;
        }

        public IRdmTableNaturalColumn getSourceIdColumn() {
            return sourceIdColumn;
        }

        /**
         * Returns its argument so the column can be stored and used in the same expression.
         */
        public IRdmTableNaturalColumn setOrderColumn(IRdmTableNaturalColumn orderColumn) {
            this.orderColumn = orderColumn;
            return orderColumn;
        }

        /**
         * Follows the same return convention as setOrderColumn. The value is stored unchanged.
         */
        public IRdmTableNaturalColumn setSourceIdColumn(IRdmTableNaturalColumn sourceGgidColumn) {
            this.sourceIdColumn = sourceGgidColumn;
            return sourceGgidColumn;
        }

        public IRdmTableNaturalColumn getOrderColumn() {
            return orderColumn;
        }
    }
}
