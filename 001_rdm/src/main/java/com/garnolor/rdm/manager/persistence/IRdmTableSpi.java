/*
 * Declares the SQL operations that a reference-data table back end supplies. They cover row and
 * history lookups, validation bookkeeping, the confirm, reject, undo and split workflows, merges
 * from a representants table, and id sequences. Most methods take an IRdmTransaction and return a
 * ready IRdmSelect or IRdmExecute. Others append fragments to a builder owned by the caller, so
 * the caller can mix them into larger statements. Two nested messenger classes carry a built
 * select back to the caller, along with the result columns the caller needs to read it. One of
 * them also records the column-to-alias mappings that a filter definition can translate through.
 */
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
     * Integer codes for a validity flag. INVALID, CHANGED_FLAG and UNCHECKED_FLAG all have the
     * value 0, so a caller must know which column it compares before reading a raw 0.
     */
    int VALID = 1;
    int INVALID = 0;

    /**
     * CHANGED_FLAG and DELETED_FLAG form one 0/1 pair, and UNCHECKED_FLAG and CHECKED_FLAG
     * another. Each pair is meant for a different column.
     */
    int CHANGED_FLAG = 0;
    int DELETED_FLAG = 1;
    int UNCHECKED_FLAG = 0;
    int CHECKED_FLAG = 1;

    /**
     * The three overloads take the same confirmed-only and show-deleted flags plus an auxiliary
     * gpks table handle. They differ in whether a business date and a single gpk are also given.
     */
    IRdmSelect createFindRowsSelect(boolean confirmedOnly, boolean showDeleted, IRdmTransaction transaction, RdmInfiniteDate date, IRdmAuxiliaryGpksTableHandle ids);

    IRdmSelect createFindRowsSelect(boolean confirmedOnly, boolean showDeleted, IRdmTransaction transaction, IRdmAuxiliaryGpksTableHandle ids);

    IRdmSelect createFindRowsSelect(boolean confirmedOnly, boolean showDeleted, IRdmTransaction transaction, IRdmAuxiliaryGpksTableHandle ids, Long gpk, RdmInfiniteDate date);

    IRdmSelect createAllHistorySelect(IRdmTransaction transaction, Set<String> tags, Boolean withoutTags, IRdmManagerSpi managerSpi, Long atHcn, Long publishedAtHcn, RdmInfiniteDate date);

    IRdmSelect createHistorySelect(IRdmTransaction transaction, Date d, int offset, int count, RdmInfiniteDate date);

    IRdmSelect createFindParentLabelsSql(IRdmTransaction transaction, Long parentGid, Long childPk, IRdmTableSpi childSpi, RdmInfiniteDate date);

    /**
     * Returns a select builder rather than a finished select, so the result is still open to
     * further appends. The restrictive conditions are raw SQL condition strings.
     */
    IRdmStatements.IRdmSqlSelectBuilder createFindRowsSql(boolean confirmedOnly, boolean showDeleted, boolean showHidden, RdmInfiniteDate date, IRdmTableNaturalColumn validationColumn, Collection<IRdmTableNaturalColumn> naturalColumnsToSelect, Collection<String> restrictiveConditions);

    IRdmSelect createFindRowsWaitingForConfirm(IRdmTransaction transaction, IRdmAuxiliaryGpksTableHandle rowIds, RdmSecurityFilter filter, Boolean validationNeeded);

    IRdmExecute createCopyRowToEditTable(IRdmTransaction transaction, IRdmAuxiliaryGpksTableHandle ids);

    IRdmSelect createMoveExpiredRowsSelect(IRdmTransaction transaction);

    IRdmSelect createGetEditedIdsSelect();

    IRdmSelect createMaxHcnSelect(IRdmTransaction transaction);

    IRdmExecute createUndoDelete(IRdmTransaction transaction, CaseCapableString username, IRdmAuxiliaryGpksTableHandle ids);

    IRdmExecute createConfirmRows(IRdmTransaction transaction, CaseCapableString who, Long hcn, Date date, IRdmAuxiliaryGpksTableHandle gpks);

    /**
     * Writes into the given select builder instead of returning a statement. The caller supplies
     * every output column, the table name and an optional lower hcn bound.
     */
    void appendChangedRowidsSql(Long greaterHcn, RdmRowEditState editState, IRdmStatements.IRdmSqlSelectBuilder selectBuilder, IRdmTableNaturalColumn tableNameColumn, IRdmTableNaturalColumn rowidColumn, IRdmTableNaturalColumn fromDateColumn, IRdmTableNaturalColumn usernameColumn, IRdmTableNaturalColumn toDateColumn, String tableName, Collection<String> restrictiveSqlConditions);

    IRdmSelect createFindChangesSelect(RdmTable.IRdmRowIdAuxiliaryGpksTableHandle ids);

    IRdmSelect createFindChangesSelect(IRdmTransaction transaction, IRdmAuxiliaryGpksTableHandle ids);

    /**
     * Returns nothing and acts directly in the transaction. The two trailing flags independently
     * choose whether existing validations are deleted and whether new messages are stored.
     */
    void setValidations(IRdmTransaction transaction, Long gpk, String type, String name, String messages, boolean deleteValidations, boolean storeValidations);

    /**
     * The second overload adds a history date, a business date and a list that collects the bind
     * parameters the appended SQL needs. The caller must bind them in list order.
     */
    void appendTableToSql(IRdmSqlBuilder sqlBuilder, boolean confirmedOnly, boolean showDeleted);

    void appendTableToSql(IRdmSqlBuilder sqlBuilder, boolean confirmedOnly, Date historyDate, List<IRdmSelect.RdmSelectParameter> parameters, boolean showDeleted, RdmInfiniteDate businessDate);

    /**
     * The four clear-validation variants target one gpk, one ggid, or an auxiliary table holding
     * many of either.
     */
    IRdmExecute clearValidationsById(IRdmTransaction transaction, String validationType, Collection<String> names, Long gpk);

    IRdmExecute clearValidationsByGgid(IRdmTransaction transaction, String type, Collection<String> names, Long ggid);

    IRdmExecute clearValidationsByIds(IRdmTransaction transaction, String validationType, Collection<String> names, IRdmAuxiliaryGpksTableHandle gpksAuxTable);

    IRdmExecute clearValidationsByGgids(IRdmTransaction transaction, String validationType, Collection<String> names, IRdmAuxiliaryGpksTableHandle ggidsAuxTable);

    /**
     * Both input lookups return a messenger that holds the select together with the aliases under
     * which each column appears in its result.
     */
    RdmCreateFindInputsMainRowsMessenger createFindInputsMainRows(Collection<RdmTableInput> inputs, IRdmTransaction transaction, int offset, int count, CaseCapableString username, boolean incrementalCompare, boolean editedMode, Date historyDate, boolean showRepresentants, Collection<String> columnNames, IRdmAuxiliaryGpksTableHandle idsTable, RdmInfiniteDate date, RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representativesTable);

    RdmCreateFindInputsMainRowsMessenger createFindInputsDependentRows(IRdmTransaction transaction, Collection<RdmTableInput> inputs, int offset, int count, CaseCapableString username, Long gpk, boolean editMode, Date historyDate, boolean showRepresentants, Collection<String> columnNames, RdmInfiniteDate date, RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representativesTable);

    IRdmExecute createMergeFromRepresentantsTable(IRdmTransaction tran, IRdmTableNaturalColumn idsRepresentantsColumn, List<RdmColumn> allowedColumns, RdmSession session, List<RdmPhysicalDescriptionsForInput> physicalInputsMain, String[] unmergedColumnNames, boolean moveToPublish, RdmEditedState[] mergeEditStates, RdmDefaultColumnValues defaultColumnValues, IRdmAuxiliaryGpksTableHandle outImportedIdsTable, RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable, IRdmAuxiliaryGpksTableHandle idsRepresentantsTable, Collection<String> rowsSqlRestrictions);

    /**
     * Declared as primitive long, so an implementation cannot report a missing value as null.
     */
    long nextGpk();

    long nextGgid();

    void createSequences();

    /**
     * Physical tables are exposed twice: as a stream of persistence-layer views and as a list of
     * physical table structures.
     */
    Stream<IRdmPersistenceLayer.IRdmPhysicalTable> getPhysicalTables();

    List<RdmPhysicalTable> getSqlStructures();

    IRdmSelect createAllTagsSelect(IRdmManagerSpi managerSpi);

    IRdmSelect getTags(IRdmTransaction transaction, IRdmManagerSpi managerSpi);

    IRdmExecute createBulkEditExecute(IRdmTransaction transaction, IRdmAuxiliaryGpksTableHandle rowIds, Set<RdmColumnValue> rdmFullColumnValues, CaseCapableString username);

    RdmPhysicalDescriptionsForEntity getTable();

    void appendAllEditedIdsSelect(IRdmSqlBuilder result);

    IRdmExecute clearValidationsByParentIds(IRdmTransaction transaction, String validationType, String name, Long parentGgid, IRdmTableSpi parentSpi, IRdmTableNaturalColumn fkGgidColumn, IRdmAuxiliaryGpksTableHandle parentGgidsTable);

    void appendInvalidIds(IRdmSqlBuilder sql, String name, String type);

    /**
     * Appends a history select to the caller's builder. Bind values are added to whereParams and
     * the selected columns to outColumns, so both collections must be mutable.
     */
    void appendSimpleHistorySelect(IRdmSqlBuilder sqlBuilder, Date d, Long hcn, Collection<IRdmSelect.RdmSelectParameter> whereParams, boolean useD, Collection<IRdmTableNaturalColumn> outColumns, RdmInfiniteDate date);

    /**
     * Unlike the paged history select that takes offset and count, this overload returns an open
     * builder. It also takes separate dates and an hcn for incremental reads.
     */
    IRdmStatements.IRdmSqlSelectBuilder createHistorySelect(Date atDate, Date incDate, boolean incDateAllRows, Long incHcn, RdmInfiniteDate date);

    IRdmExecute createRejectRows(IRdmTransaction transaction, IRdmAuxiliaryGpksTableHandle ids);

    IRdmSelect createRejectRowsSelect(IRdmTransaction transaction, IRdmAuxiliaryGpksTableHandle ids);

    IRdmSelect createEditedRowsSelect(IRdmTransaction transaction, int offset, int count);

    IRdmSelect createFindLabeledRows(List<IRdmTableNaturalColumn> labeledColumns, String query, int limit, IRdmTableNaturalColumn labelColumn);

    IRdmSelect createIdsForMergeSelect(IRdmTransaction transaction, IRdmAuxiliaryGpksTableHandle ids, RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity physicalRepresentantsTableForEntity, RdmSession session, boolean onlyInEditedState);

    IRdmSelect createFindIdGid(RdmInfiniteDate pitDate, IRdmTransaction transaction);

    IRdmSqlBuilder createFindIdGidSql(RdmInfiniteDate pitDate, IRdmStatements.IRdmSqlSelectBuilder selectBuilder);

    IRdmExecute createSplitRowsExecute(IRdmTransaction transaction, CaseCapableString username, IRdmAuxiliaryGpksTableHandle gpks, RdmInfiniteDate splitDate);

    IRdmSelect createSelectValidationMessages(IRdmAuxiliaryGpksTableHandle gpks, IRdmTransaction transaction);

    void appendNotDeleted(String alias, IRdmSqlBuilder sqlBuilder);

    void appendToSql(IRdmSqlBuilder selectBuilder, boolean confirmedOnly, boolean completeWithNonExistingIntervals, Collection<IRdmSelect.RdmSelectParameter> conditionParams);

    IRdmBusinessDatesSpi getBusinessDatesSpi();

    /**
     * The first parameter is named connection but has the transaction type. The returned execute
     * runs within that transaction.
     */
    IRdmExecute createTurnEditedToVersioned(IRdmTransaction connection, IRdmAuxiliaryGpksTableHandle gpks,
                                            RdmSession session, RdmInfiniteDate fromDate, RdmInfiniteDate toDate);

    IRdmSelect createWorkflowStatesSelect(IRdmTransaction transaction, IRdmAuxiliaryGpksTableHandle gpks);

    IRdmExecute createDeleteNotJoinedRepresentants(IRdmTransaction connection, RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable, CaseCapableString username);

    IRdmExecute createRestrictIdsAccordingEditedValues(IRdmTransaction connection, IRdmAuxiliaryGpksTableHandle editedRowIds, Collection<String> publishRowRestrictions, IRdmAuxiliaryGpksTableHandle restrictedRowIds);

    IRdmExecute createUpdateHistoryTableAfterImport(IRdmTransaction connection, Collection<IRdmTableNaturalColumn> groupingColumns);

    void appendWaitingForConfirmCondition(IRdmSqlBuilder where, boolean appendAnd, String tableAlias);

    /**
     * Bundles a select with the edit-state column that the caller reads from its result rows.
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
     * Built by createFindInputsMainRows and createFindInputsDependentRows and filled through the
     * put methods. Afterwards callers look up under which alias each table or input column appears
     * in the select.
     */
    class RdmCreateFindInputsMainRowsMessenger implements RdmFilterDefinition.IRdmColumnNamesTranslator {
        /**
         * Maps each table column to its result alias. This map's keys are what getColumns exposes.
         */
        private final Map<IRdmTableNaturalColumn, IRdmTableNaturalColumn> columnNameToAlias = new HashMap<>();
        /**
         * Holds the alias of the changed value per column. The value may be null, since put stores
         * whatever it is given.
         */
        private final Map<IRdmTableNaturalColumn, IRdmTableNaturalColumn> columnNameToChangedAlias = new HashMap<>();
        /**
         * A subset of the alias map, holding only columns put with nonGenerated set to true.
         */
        private final Map<IRdmTableNaturalColumn, IRdmTableNaturalColumn> columnNonGeneratedNameToAlias = new HashMap<>();
        private final Map<RdmInputColumn, IRdmTableNaturalColumn> inputColumnNameToAlias = new HashMap<>();
        private IRdmSelect select;
        private RdmFilterDefinition filter;
        private IRdmTableNaturalColumn orderColumn;
        private IRdmTableNaturalColumn sourceIdColumn;

        /**
         * Looks up by key equality on the column object. A column never put yields null.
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
            for (IRdmTableNaturalColumn cn : columnNameToAlias.keySet()) {
                if (cn.getName().equals(columnName)) {
                    return columnNameToAlias.get(cn);
                }
            }
            return null;
        }

        public IRdmTableNaturalColumn getChangedAliasForColumn(IRdmTableNaturalColumn column) {
            return columnNameToChangedAlias.get(column);
        }

        public IRdmTableNaturalColumn getAliasForColumn(RdmInputColumn inputColumn) {
            return inputColumnNameToAlias.get(inputColumn);
        }

        /**
         * A second put for the same column overwrites the alias and the changed alias. With
         * nonGenerated false it does not remove an earlier non-generated entry, which then keeps
         * the older alias.
         */
        public void put(IRdmTableNaturalColumn column, IRdmTableNaturalColumn alias, boolean nonGenerated, IRdmTableNaturalColumn changedAlias) {
            columnNameToAlias.put(column, alias);
            columnNameToChangedAlias.put(column, changedAlias);
            if (nonGenerated) {
                columnNonGeneratedNameToAlias.put(column, alias);
            }
        }

        /**
         * Input columns live in their own map, separate from table columns. They are looked up
         * only by the RdmInputColumn overload of getAliasForColumn.
         */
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
         * A null argument means no restriction. In that case the live key set of the non-generated
         * map is returned, and it reflects later puts. Otherwise a new set holds the intersection.
         * For example, with non-generated {A, B} and argument {B, C}, the result is {B}.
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
         * Returns the map's live key-set view, not a copy. Later puts show up in it, and removing
         * from it removes the mapping itself.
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
            // Copies the table-column aliases and the input-column aliases into one new set. An
            // alias used by both collapses to a single entry, and null aliases are kept.
            final Set<IRdmTableNaturalColumn> result = new HashSet<>();
            result.addAll(columnNameToAlias.values());
            result.addAll(inputColumnNameToAlias.values());
            return result;
        }

        public IRdmTableNaturalColumn getSourceIdColumn() {
            return sourceIdColumn;
        }

        /**
         * Returns its argument so a caller can store the column and use it in the same expression.
         */
        public IRdmTableNaturalColumn setOrderColumn(IRdmTableNaturalColumn orderColumn) {
            this.orderColumn = orderColumn;
            return orderColumn;
        }

        /**
         * Returns the given column, like setOrderColumn. The parameter name says ggid while the
         * field is called sourceIdColumn.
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
