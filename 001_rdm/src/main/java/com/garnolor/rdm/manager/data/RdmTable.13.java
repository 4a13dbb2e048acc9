package com.garnolor.rdm.manager.data;
import com.garnolor.dqc.io.data.store.sortable.MemorySortableStore;
import com.garnolor.mdm.be.shared.sql.RdmNullMonitoring;
import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.mdm.shared.sql.RdmSerializerType;
import com.garnolor.mdm.shared.sql.SerializerFormat;
import com.garnolor.rdm.commons.communication.RdmStepCommunicationReader;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.dblayer.persistence.IRdmBatchInsertStmt;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.IRdmAuxiliaryGpksTableHandle;
import com.garnolor.rdm.manager.RdmMultipleTablesOperation;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.data.relationships.Rdm1NRelationships;
import com.garnolor.rdm.manager.data.results.RdmImportResult;
import com.garnolor.rdm.manager.data.results.RdmTablesImportResult;
import com.garnolor.rdm.manager.persistence.IRdmTableSpi;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;
import com.garnolor.rdm.utils.RdmUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A table.
 *
 */
public class RdmTable extends RdmEntity {

    private final RdmLockManager.RdmLocalLockManager<RdmTable> lockManager;

    private IRdmTableSpi tableSpi;
    private RdmColumn[] columns;

    /**
     * 1:N relationships with the curren table in role of a child
     */
    private Rdm1NRelationships child1NRelationships;

    /**
     * 1:N relationships with the curren table in role of a parent
     */
    private Rdm1NRelationships parent1NRelationships;

    private final RdmPhysicalDescriptionsForEntity physicalTable;
    private RdmTableValidator tableValidator;
    private RdmTableFilter.IRdmDataColumnProvider columnProviderInstance;
    private IRdmEntityBase<?>[] relatedEntities;
    private final IRdmTableConfirmStrategy confirmStrategy;

    public static class RdmTableRowIterator<T> {
        private final IRdmSelect.IRdmGenericResultSet<T> rs;
        private final Collection<String> columns;

        public Collection<String> getColumns() {
            return columns;
        }

        public RdmTableRowIterator(IRdmSelect.IRdmGenericResultSet<T> rs, Collection<String> columns) {
            this.rs = rs;
            this.columns = columns;
        }

        public T next() {
            return rs.next();
        }

        public void close() {
            rs.close();
        }
    }

    public RdmTableRowIterator<RdmRow> getRowsIterator(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle ids, RdmSecurityFilter securityFilter, RdmRowSelectionInfo si) {


        // The state is checked per row inside the adapter, so a state other than CONFIRMED or
        // ALL_HISTORY fails when rows are read, not when this method is called.
        return findRows(tran, ids, securityFilter, r -> {
            switch (si.getState()){
                case CONFIRMED:
                    return createRow(true, securityFilter, null, null, r);
                case ALL_HISTORY:
                    return createAllHistoryRow(null, r);
                default: throw new IllegalStateException("Internal error.");
            }
        }, si);
    }

    private <T> RdmTableRowIterator<T> findRows(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle ids, RdmSecurityFilter securityFilter, IRdmSelect.IRdmResultSetRowAdapter<T> rowAdapter, RdmRowSelectionInfo si) {
        // The count written into the one-element array is not used here; only the result set and
        // the visible column names are returned.
        IRdmSelect select = prepareSelect(tran, 0, -1, createFilter(), si, new long[1], securityFilter, null, new RdmNullMonitoring(), ids);

        Collection<String> foundColumns = new ArrayList<>();

        // A null security filter exposes every column; otherwise only columns the filter contains
        // are listed, in table column order.
        for(RdmColumn c: this.columns){
            if(securityFilter == null || securityFilter.contains(c.getName())){
                foundColumns.add(c.getName());
            }
        }

        // The caller owns the returned iterator and must close it to release the underlying result
        // set.
        IRdmSelect.IRdmGenericResultSet<T> rs = select.selectBig(rowAdapter);

        return new RdmTableRowIterator<>(rs, foundColumns);
    }

    private void refreshMNTables(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle idsTable, boolean childMNTables){
        runForAllMNRelationships(rel -> {
            rel.refreshAuxTable(tran, idsTable);
        });

        // Relationships where this table is the parent are refreshed only when asked; those where
        // it is the child always are.
        if(childMNTables){
            runForAllParentMNRelationships(rel -> {
                rel.refreshAuxTable(tran, idsTable);
            });
        }
    }

    public void refreshMNEditTables(IRdmTransaction tran, Long id, IRdmNaturalColumnsValuesProvider values){
        runForAllMNRelationships(rel -> {
            rel.refreshEditAuxiliaryMNTable(tran, id, values);
        });
    }

    private void refreshMNEditTables(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle auxTable){
        runForAllMNRelationships(rel -> {
            rel.refreshEditAuxiliaryMNTable(tran, auxTable);
        });
    }

    /**
     * builds sql from edittable and appends it to builder
     */
    public IRdmSqlBuilder createSqlSelectFromEditTableOnly(IRdmSqlBuilder b, Collection<IRdmTableNaturalColumn> outColumns){
        // When given, outColumns receives every physical column of the edit table, matching the
        // "select *" appended below; null skips this.
        if(outColumns != null){
            outColumns.addAll(Arrays.asList(physicalTable.getEditTable().getPhysicalTable().getColumns()));
        }

        return b.append("(select * from ").append(physicalTable.getEditTable()).append(" ) ");
    }

    public RdmMultipleTablesOperation.RdmMultipleTablesOperationIds createMultipleTablesOperationIds(RdmMultipleTablesOperation.RdmMultipleTablesOperationIdsContainer tablesIds, IRdmTransaction tran){
        return tablesIds.getIds(tran, this, idsAuxiliaryTablesPool);
    }

    public void deleteMNEditAuxTable(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle auxTable){
        runForAllMNRelationships(rel -> {
            rel.deleteMNEditAuxTable(tran, auxTable);
        });
    }

    @Override
    public List<List<RdmRow>> findParentLabelRows(Collection<Long> parentIds, RdmSecurityFilter parentFilter, RdmEntity child, Long childId, RdmTable childTable, RdmRowSelectionInfo rsi, RdmSession session) {
        IRdmTransaction tran = null;
        List<List<RdmRow>> result = new ArrayList<>();
        boolean commit = false;
        try {
            tran = getPersistenceLayer().createTransaction();
            // One inner list is added per parent id, in the order the ids are iterated.
            for(Long parentId : parentIds){
                Set<Long> pkIds = getIdsByGidForChild(tran, parentId, childId, childTable, rsi.getBusinessDate());

                long[] outCount = new long[1];

                RdmTableFilter filter = createFilter(null);
                filter.addGpksIn(pkIds);

                RdmRowResultSet resultSet = findRows(tran, 0, -1, filter, rsi, outCount, parentFilter, session);
                result.add(resultSet.getRows());
            }
            // The transaction commits only if every parent id was processed; any exception
            // finishes it without commit.
            commit = true;
            return result;
        } finally {
            tran.finish(commit);
        }
    }

    public RdmPhysicalDescriptionsForEntity getPhysicalTable(){
        return physicalTable;
    }

    public RdmTableFilter.IRdmDataColumnProvider getDataColumnProvider(){
        return columnProviderInstance;
    }

    public RdmTablesImportResult importHistoryData(String fromColumn, String toColumn, String[] groupingColumnNames, RdmStepCommunicationReader reader, RdmSession session, SerializerFormat format) throws RdmException {
        // The whole import runs under this table's local lock.
        return lockManager.run(()->{
            return importHistoryDataNoLock(fromColumn, toColumn, groupingColumnNames, reader, session, format);
        });
    }

    private RdmTablesImportResult importHistoryDataNoLock(String fromColumn, String toColumn, String[] groupingColumnNames, RdmStepCommunicationReader reader, RdmSession session, SerializerFormat format){
        return getPersistenceLayer().createTransaction().run(tran -> {
            RdmTablesImportResult result = new RdmTablesImportResult();
            try {
                RdmStepCommunicationReader.RdmStepCommunicationIterator data = reader.readTable();

                Collection<IRdmTableNaturalColumn> notImportedColumns = new HashSet<>();
                for(IRdmColumn c: this.columns){
                    notImportedColumns.add(c.asNaturalColumn());
                }

                Collection<RdmColumnDataWriter> writers = new ArrayList<>();
                Collection<String> unknownColumnNames = new ArrayList<>();
                Collection<IRdmTableNaturalColumn> groupingColumns = new ArrayList<>();
                boolean fromColumnFound = false;
                boolean toColumnFound = false;

                Collection<IRdmTableNaturalColumn> importedColumns = new ArrayList<>();

                // One-element array so the anonymous comparator below can read a writer that is
                // assigned inside the header loop.
                final RdmColumnDataWriter[] fromColumnWriter = new RdmColumnDataWriter[1];

                int i = 0;
                // The index i is the column's position in the input header and tells each writer
                // which value of a row to read.
                for(String  columnName: data.getHeader()){
                    RdmColumn column = getColumn(columnName);
                    IRdmTableNaturalColumn naturalColumn = null;

                    if(column == null) {
                        IRdmTableNaturalColumn fromHistoryColumn = physicalTable.getHistoryTable().getFromHistoryColumn();
                        IRdmTableNaturalColumn toHistoryColumn = physicalTable.getHistoryTable().getToHistoryColumn();
                        if (columnName.equals(fromHistoryColumn.getName())) {
                            naturalColumn = fromHistoryColumn;
                            fromColumnFound = true;
                            // This extra writer is only for sorting by the "from" date; the
                            // regular writer for the same column is still created below.
                            fromColumnWriter[0] = new RdmColumnDataWriter(naturalColumn, i, naturalColumn.createSerializer(RdmSerializerType.TXT, format));
                        } else if (columnName.equals(toHistoryColumn.getName())) {
                            naturalColumn = toHistoryColumn;
                            toColumnFound = true;
                        } else {
                            unknownColumnNames.add(columnName);
                        }
                    } else {
                        naturalColumn = column.asNaturalColumn();
                        if(RdmUtil.contains(groupingColumnNames, columnName, String.class)){
                            groupingColumns.add(naturalColumn);
                        }

                        // Data columns found in the header are taken out of the set, so whatever
                        // remains is reported as not imported.
                        notImportedColumns.remove(column);
                    }

                    if(naturalColumn != null){
                        final RdmColumnDataWriter columnDataWriter = new RdmColumnDataWriter(naturalColumn, i, naturalColumn.createSerializer(RdmSerializerType.TXT, format));

                        writers.add(columnDataWriter);

                        importedColumns.add(naturalColumn);
                    }

                    i++;
                }

                RdmImportResult tableResult = new RdmImportResult();
                if(unknownColumnNames.size() > 0){
                    for(String n: unknownColumnNames){
                        tableResult.appendError(" unknown column '" + n +  "' ");
                    }
                }

                if(!fromColumnFound){
                    tableResult.appendError("From column not found.");
                }

                if(!toColumnFound){
                    tableResult.appendError("To column not found.");
                }

                if(notImportedColumns.size() > 0){
                    for(IRdmTableNaturalColumn c: notImportedColumns){
                        tableResult.appendWarning(" not imported column '" + c.getName() +  "' ");
                    }
                }

                result.addTableImportResult(tableResult, getName());

                // Unknown columns or a missing "from" or "to" column stop the import before the
                // history table is touched; not-imported columns only give warnings. This return
                // also guarantees fromColumnWriter[0] is set when the comparator runs.
                if(tableResult.isError()){
                    return result;
                }

                // All input rows are held in memory, because they must be sorted before any is
                // inserted.
                MemorySortableStore store = new MemorySortableStore();

                RdmStepCommunicationReader.RdmStepCommunicationRow line;
                while((line = data.next()) != null){
                    store.write(line);
                }

                // rows are imported ordered by the "from" history column, empty values last
                store.rewindSort(new Comparator<RdmStepCommunicationReader.RdmStepCommunicationRow>() {
                    @Override
                    public int compare(RdmStepCommunicationReader.RdmStepCommunicationRow o1, RdmStepCommunicationReader.RdmStepCommunicationRow o2) {
                        Date d1 = (Date) fromColumnWriter[0].readValue(o1);
                        Date d2 = (Date) fromColumnWriter[0].readValue(o2);

                        if(d1 == null){
                            return d2 == null ? 0: 1;
                        } else if(d2 == null){
                            return -1;
                        }
                        return d1.compareTo(d2);
                    }
                });

                // These columns are not in the input; they are added after the header loop so each
                // row gets generated values for them below.
                importedColumns.add(physicalTable.getHistoryTable().getPrimaryKeyColumn());
                importedColumns.add(physicalTable.getHistoryTable().getGroupPrimaryKeyColumn());
                importedColumns.add(physicalTable.getHistoryTable().getUsernameColumn());
                importedColumns.add(physicalTable.getHistoryTable().getHistoryConfirmNumberColumn());

                {
                    // The whole history table is emptied first, so the import replaces existing
                    // history rather than adding to it.
                    IRdmSqlBuilder bd = tran.createSqlBuilder(physicalTable.getHistoryTable());
                    bd.at("delete from $historyTable$");
                    tran.createExecute(bd).execute();
                }

                IRdmBatchInsertStmt insertStmt = tran.createInsert(physicalTable.getHistoryTable().getPhysicalTable(), importedColumns.toArray(new IRdmTableNaturalColumn[0]), 1000);

                try {
                    IRdmStatements.IRdmSqlSelectBuilder b = tran.createSqlSelectBuilder(physicalTable.getHistoryTable());
                    b.at("select max($historyConfirmNumberColumn$) as $historyConfirmNumberColumn$ from $historyTable$");
                    b.registerColumn(physicalTable.getHistoryTable().getHistoryConfirmNumberColumn());

                    IRdmSelect select = tran.createSelect(b);
                    select.createDirectSqlFilter();
                    Long maxHcn = ((IRdmRow) select.select().get(0)).getLong(physicalTable.getHistoryTable().getHistoryConfirmNumberColumn());
                    long nextHcn = maxHcn == null ? 1 : maxHcn + 1;

                    int count = 0;
                    while((line = (RdmStepCommunicationReader.RdmStepCommunicationRow) store.read()) != null){
                        Map<IRdmTableNaturalColumn, Object> col2values = new HashMap<>();
                        for(RdmColumnDataWriter w: writers){
                            w.write(line, col2values);
                        }

                        // Each imported row gets a fresh gpk and a fresh ggid from the table's
                        // sequences.
                        long gpk = tableSpi.nextGpk();

                        // Both ids are stored negated, e.g. gpk 17 is stored as -17.
                        col2values.put(physicalTable.getHistoryTable().getPrimaryKeyColumn(), -gpk);
                        col2values.put(physicalTable.getHistoryTable().getGroupPrimaryKeyColumn(), -tableSpi.nextGgid());
                        col2values.put(physicalTable.getHistoryTable().getUsernameColumn(), session.getUsername());
                        // Confirm numbers rise by one per row in the sorted order, so they follow
                        // the "from" dates with empty dates last.
                        col2values.put(physicalTable.getHistoryTable().getHistoryConfirmNumberColumn(), nextHcn++);

                        insertStmt.insert(col2values);
                        count++;
                    }

                    tableResult.setCountImported(count);
                } finally {
                    // The insert statement is closed even if reading or inserting fails.
                    insertStmt.close();
                }

                // Runs after all rows are inserted, with the grouping columns that were found in
                // the header.
                tableSpi.createUpdateHistoryTableAfterImport(tran, groupingColumns).execute();

            } catch (IOException e){
                // Wrapped so the checked IOException can leave the transaction lambda.
                throw new RdmSqlException(e);
            }

            return result;
        });
    }

    @Override
    protected IRdmTableNaturalColumn[] getDataNaturalColumns(){
        // The returned array keeps the order of the table's columns.
        IRdmTableNaturalColumn[] naturalColumns = new IRdmTableNaturalColumn[columns.length];
        int i = 0;
        for(IRdmColumn c: this.columns){
            naturalColumns[i] = c.asNaturalColumn();
            i++;
        }

        return naturalColumns;
    }

    public String getTableAsSql(RdmRowSelectionInfo si, List<IRdmSelect.RdmSelectParameter> parameters){
        IRdmSqlBuilder b = getPersistenceLayer().createSqlBuilder();

        // HISTORY and ALL_HISTORY produce a history select; an atHcn of null is passed on as a
        // separate flag.
        switch (si.getState()){
            case HISTORY:
            case ALL_HISTORY:
                tableSpi.appendSimpleHistorySelect(b, si.getDate(), si.getAtHcn(), parameters, si.getAtHcn() == null, null, si.getBusinessDate());
                break;
            case CART:
            case CONFIRMED:
            case EDIT:
            case INPUTS:
                // The second argument is true for every state here except EDIT.
                tableSpi.appendTableToSql(b, !RdmRowSelectionInfo.EDIT.equals(si.getState()), RdmRowSelectionInfo.HISTORY.equals(si.getState())  ? si.getDate() : null, parameters, false, si.getBusinessDate());
                break;
            // Any state not listed above is rejected rather than producing SQL.
            default: throw new IllegalStateException("Unknown state " + si.getState());
        }

        return b.getText();
    }

    public IRdmEntityBase<?>[] getRelatedEntities() {
        return relatedEntities;
    }

    public void appendWaitingForConfirmCondition(IRdmSqlBuilder b, boolean appendAnd, String tableAlias) {
        tableSpi.appendWaitingForConfirmCondition(b, appendAnd, tableAlias);
    }

    @Override
    public boolean omitMoveToPublish() {
        return confirmStrategy.omitMoveToPublish();
    }

    @Override
    public RdmSetOfTablesIds affectedParentTablesIds(IRdmNaturalColumnsValuesProvider valuesProvider){
        return child1NRelationships.affectedParentTablesIds(valuesProvider);
    }

    private void createNotChangedEditedRows(IRdmTransaction tran, RdmSession session, RdmBulkOperationSelector selector) {
        // Selected editable rows are collected into an aux table and passed to a bulk edit that
        // receives no columns to change.
        IRdmAuxiliaryGpksTableHandle auxTable = fillEditableIdsIntoAuxTable(selector, tran, session);

        IRdmExecute editExecute = tableSpi.createBulkEditExecute(tran, auxTable, Collections.emptySet(), session.getUsername());
        editExecute.execute();
    }

    /**
     * Updates rows on all child tables 1:N that are connected to changed rows but those changed rows don't have new
     * parent updated. At the end validation will be run on affected tables.
     */
    public void updateChildRowsWithoutGeneratedPkRef(RdmSession session, RdmBulkOperationSelector selector){
        // All three steps share one transaction: edit rows are created first, then child rows are
        // updated, then this table is validated as a child.
        getPersistenceLayer().createTransaction().run(tran -> {
            createNotChangedEditedRows (tran, session, selector);

            parent1NRelationships.updateChildRowsWithoutGeneratedPkRef(tran, null, session);
            tableValidator.validateThisAsChildAndStore(tran, null);

            return null;
        });
    }
}
