/*
 * Records which rows of which tables were written together by one bulk operation, in the
 * acbulkopstable table, whose rows hold a row key, a group key, the table name and a bulk
 * operation number, and uses that record to widen sets of row ids. ensureTables must run first,
 * because its startup step checks or creates the table and builds the number sequence that
 * createBatch draws from. A batch takes one new number and gives statements that record rows under
 * it, either one at a time or from an auxiliary id table, plus a cleanup that drops a number
 * covering a single row. fillIds and containsIds join per-table auxiliary id tables against the
 * recorded rows, and the two delete methods remove records by operation number or by id set.
 */
package com.garnolor.rdm.manager.persistence;

import com.garnolor.rdm.dblayer.persistence.IRdmAfterTableCreateSqlRunner;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmInsertStmt;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.RdmSqlUtil;
import com.garnolor.rdm.dblayer.persistence.names.IRdmReservedNames;
import com.garnolor.rdm.dblayer.persistence.names.RdmReservedNamesCollection;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition;
import com.garnolor.rdm.dblayer.persistence.sequence.IRdmSequence;
import com.garnolor.rdm.dblayer.persistence.sequence.RdmSequence;
import com.garnolor.rdm.manager.IRdmAuxiliaryGpksTableHandle;
import com.garnolor.rdm.manager.RdmMultipleTablesOperation;
import com.garnolor.rdm.manager.RdmStaticConfigurationContainer;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalSharedColumns;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalTableVariablesProvider;
import com.garnolor.rdm.manager.startup.IRdmStartupPhase;
import com.garnolor.rdm.manager.startup.StartupPhaseCode;
import com.garnolor.rdm.manager.startup.context.IRdmApplicationStartupContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RdmBulkOperationsTableSpi implements IRdmManagerSpi.IRdmBulkOperationsTableSpi {

    /**
     * Physical name of the bulk operations table, also registered as reserved by getReservedNames.
     */
    public static final String BULK_OPERATIONS_TABLE_NAME = "acbulkopstable";

    private final IRdmPersistenceLayer persistenceLayer;
    private final RdmStaticConfigurationContainer.RdmTableIdsAuxiliaryTablesPool tableIdsAuxPool;
    private final IRdmAfterTableCreateSqlRunner afterTableCreateSqlRunner;
    private final PhysicalTable physicalTable;
    /**
     * Stays null until the startup step built in ensureTables runs, so createBatch called before
     * that step fails with a NullPointerException.
     */
    private IRdmSequence bulkOperationsNumberSequence;

    /**
     * Registers the four columns of the bulk table; three copy name, type and size from the shared
     * column definitions so that joins against auxiliary id tables compare matching columns.
     */
    private static class PhysicalTable extends RdmPhysicalTableVariablesProvider {
        private final IRdmTableNaturalColumn bulkOperationNumberColumn;
        private final IRdmTableNaturalColumn tableNameColumn;
        private final IRdmTableNaturalColumn primaryKeyColumn;

        private final IRdmTableNaturalColumn groupPrimaryKeyColumn;

        PhysicalTable(IRdmPersistenceLayer persistenceLayer, RdmPhysicalSharedColumns sc) {
            super(persistenceLayer, BULK_OPERATIONS_TABLE_NAME);
            primaryKeyColumn = getPhysicalTable().registerColumn(
                    sc.getPrimaryKeyColumn().getName(), sc.getPrimaryKeyColumn().getType(),
                    sc.getPrimaryKeyColumn().getDbSizeType(), true, true);
            groupPrimaryKeyColumn = getPhysicalTable().registerColumn(
                    sc.getGroupPrimaryKeyColumn().getName(),
                    sc.getGroupPrimaryKeyColumn().getType(),
                    sc.getGroupPrimaryKeyColumn().getDbSizeType());
            tableNameColumn = getPhysicalTable().registerColumn(sc.getTableNameColumn().getName(),
                    sc.getTableNameColumn().getType(), sc.getTableNameColumn().getDbSizeType(),
                    true, true);
            // The bulk operation number column is the only one defined here rather than taken from
            // the shared columns; every record written by one batch carries the same value in it.
            bulkOperationNumberColumn = getPhysicalTable().registerColumn(
                    "bn", RdmColumnType.LONG_INTEGER, null, true, true);
        }

        public IRdmTableNaturalColumn getTableNameColumn() {
            return tableNameColumn;
        }

        public IRdmTableNaturalColumn getPrimaryKeyColumn() {
            return primaryKeyColumn;
        }

        public IRdmTableNaturalColumn getGroupPrimaryKeyColumn() {
            return groupPrimaryKeyColumn;
        }

        public IRdmTableNaturalColumn getBulkOperationNumberColumn() {
            return bulkOperationNumberColumn;
        }
    }


    /**
     * Only wires dependencies and defines the columns; nothing touches the database until
     * ensureTables runs its step.
     */
    public RdmBulkOperationsTableSpi(RdmPhysicalSharedColumns sharedColumns,
            IRdmPersistenceLayer layer,
            RdmStaticConfigurationContainer.RdmTableIdsAuxiliaryTablesPool tableIdsAuxPool,
            IRdmAfterTableCreateSqlRunner afterTableCreateSqlRunner) {
        this.persistenceLayer = layer;
        this.tableIdsAuxPool = tableIdsAuxPool;
        physicalTable = new PhysicalTable(persistenceLayer, sharedColumns);
        this.afterTableCreateSqlRunner = afterTableCreateSqlRunner;
    }

    @Override
    public IRdmTableNaturalColumn getTableNameColumn() {
        return physicalTable.getTableNameColumn();
    }

    @Override
    public IRdmTableNaturalColumn getGpkColumn() {
        return physicalTable.getPrimaryKeyColumn();
    }

    @Override
    public IRdmTableNaturalColumn getGgidColumn() {
        return physicalTable.getGroupPrimaryKeyColumn();
    }

    @Override
    public IRdmPersistenceLayer.IRdmPhysicalTable getName() {
        return physicalTable.getPhysicalTable();
    }

    /**
     * Widens the given id sets. First it finds every bulk operation number recorded for any given
     * id, then for each number it copies all rows recorded under it into the id table of their own
     * table. For example, if id 5 of table A was written with ids 8 and 9 of table B under number
     * 3, the B id set gains 8 and 9.
     */
    @Override
    public void fillIds(RdmMultipleTablesOperation.RdmMultipleTablesOperationIdsContainer tableIds) {
        // With no id sets the union below would have no branches, so the method returns before
        // building any SQL.
        if (tableIds.getIds().size() == 0) {
            return;
        }
        IRdmTransaction tran = tableIds.getTran();
        IRdmSqlBuilder b = tran.createSqlBuilder();
        boolean first = true;
        // One select branch per id set, joined with union all; each branch matches on both the row
        // key and a quoted literal of its table name, so equal keys from different tables do not
        // match.
        for (RdmMultipleTablesOperation.RdmMultipleTablesOperationIds ids : tableIds.getIds()) {
            if (first) {
                first = false;
            } else {
                b.append(" union all ");
            }
            b.append(" select distinct b.").append(physicalTable.getBulkOperationNumberColumn());
            b.append(" from ").append(ids.getIdsAuxTable()).append(" ids inner join ");
            b.append(getName()).append(" b on ids.");
            b.append(ids.getIdsAuxTable().getGpkColumn());
            b.append(" = b.").append(getGpkColumn());
            b.append(" and b.");
                    b.append(getTableNameColumn()).append(" = '").append(ids.getTable().getName())
                        .append("' ");
        }
        // Reads the numbers with a streaming select; the finally block closes it even when an
        // insert inside the loop throws.
        IRdmSelect.IRdmResultSet rs = tran.createSelect(b,
                new IRdmTableNaturalColumn[]{physicalTable.getBulkOperationNumberColumn()}, null).selectBig();
        try {
            IRdmRow r;
            while ((r = rs.next()) != null) {
                Long bon = r.getLong(physicalTable.getBulkOperationNumberColumn());
                // Table names are read again per number because one operation may span tables that
                // are absent from the first query.
                for (String tableName : getTableNames(tran, bon)) {
                    // Asks the container for the id set of this table, passing the auxiliary
                    // tables pool; rows of tables for which it returns null are skipped.
                    RdmMultipleTablesOperation.RdmMultipleTablesOperationIds ids = tableIds.getIds(
                            tran, tableName, tableIdsAuxPool);
                    if (ids == null) {
                        continue;
                    }
                    b = tran.createSqlBuilder();
                    // Inserts the key and group key of rows recorded under this number and table
                    // name, where the left join with "is null" leaves out keys already in the id
                    // table so they are not inserted twice.
                    b.append("insert into ").append(ids.getIdsAuxTable());
                    b.append(" (").append(ids.getIdsAuxTable().getGpkColumn()).append(",").append(
                            ids.getIdsAuxTable().getGgidColumn()).append(") select b.");
                    b.append(getGpkColumn());
                    b.append(", b.").append(getGgidColumn());
                    b.append(" from ").append(getName()).append(" b left join ").append(
                            ids.getIdsAuxTable());
                    b.append(" ids on ids.");
                    b.append(ids.getIdsAuxTable().getGpkColumn()).append(" = b.").append(getGpkColumn());
                    b.append(" where b.").append(physicalTable.getBulkOperationNumberColumn()).append(
                            " = ? and b.");
                    b.append(getTableNameColumn()).append(" = ? and ids.");
                    b.append(ids.getIdsAuxTable().getGpkColumn()).append(" is null ");
                    IRdmExecute execute = tran.createExecute(b);
                    // Placeholder 1 is the bulk operation number and 2 is the table name, in the
                    // order they appear in the where clause.
                    execute.setValue(1, bon, physicalTable.getBulkOperationNumberColumn().getType());
                    execute.setValue(2, tableName, getTableNameColumn().getType());
                    execute.execute();
                }
            }
        } finally {
            rs.close();
        }
    }

    /**
     * Returns the distinct table names recorded under one bulk operation number, using a filter on
     * the number column instead of SQL text.
     */
    private List<String> getTableNames(IRdmTransaction tran, Long bon) {
        IRdmSqlBuilder b = tran.createSqlBuilder();
        b.append("select distinct b.").append(getTableNameColumn());
        b.append(" from ").append(getName()).append(" b ");
        IRdmSelect select = tran.createSelect(b, new IRdmTableNaturalColumn[]{getTableNameColumn()}, null);
        RdmFilterDefinition filter = select.createDirectSqlFilter();
        filter.setRootExpression(filter.createBinaryOperator("=",
                filter.createColumnExpression(physicalTable.getBulkOperationNumberColumn()),
                filter.createLiteralExpression(bon,
                        physicalTable.getBulkOperationNumberColumn().getType())));
        List<String> tableNames = new ArrayList<String>();
        for (IRdmRow r : select.select()) {
            tableNames.add(r.getString(getTableNameColumn()));
        }
        return tableNames;
    }

    /**
     * Answers whether any given id belongs to some recorded bulk operation, using the same
     * per-table join as fillIds; with no id sets it returns false without querying.
     */
    @Override
    public boolean containsIds(RdmMultipleTablesOperation.RdmMultipleTablesOperationIdsContainer tableIds) {
        IRdmStatements.IRdmSqlSelectBuilder b = tableIds.getTran().createSqlSelectBuilder();
        // The select API needs a result column, so a generated column name that does not clash
        // with real ones carries a constant string literal, and only the count of rows is used.
        IRdmTableNaturalColumn dummyGeneratedColumn =
                b.generateNonExistingColumns(new Object[]{"c", RdmColumnType.STRING})[0];
        boolean first = true;
        if (tableIds.getIds().size() == 0) {
            return false;
        }
        for (RdmMultipleTablesOperation.RdmMultipleTablesOperationIds ids : tableIds.getIds()) {
            if (first) {
                first = false;
            } else {
                b.append(" union all ");
            }
            b.append(" select ");
            persistenceLayer.appendStringLiteral(b, "a", dummyGeneratedColumn);
            b.append(" as ").append(dummyGeneratedColumn);
            b.append(" from ").append(ids.getIdsAuxTable()).append(" ids inner join ");
            b.append(getName()).append(" b on ids.");
            b.append(ids.getIdsAuxTable().getGpkColumn());
            b.append(" = b.").append(getGpkColumn());
            b.append(" and b.");
            b.append(getTableNameColumn()).append(" = '").append(ids.getTable().getName())
                    .append("' ");
        }
        IRdmSelect select = tableIds.getTran().createSelect(b,
                new IRdmTableNaturalColumn[]{dummyGeneratedColumn}, null);
        // Any row in the union means at least one given id appears in the bulk table under its own
        // table name.
        return select.count() > 0;
    }

    /**
     * Each call takes a fresh number from the sequence, and every statement made by the returned
     * batch writes or cleans rows under that one number.
     */
    @Override
    public IRdmManagerSpi.IRdmBulkOperationsTableSpiBatch createBatch() {
        final long bon = bulkOperationsNumberSequence.next();
        return new IRdmManagerSpi.IRdmBulkOperationsTableSpiBatch() {
            // Records a single row. The returned execute ignores setValue, since all values are
            // captured here, and execute runs a count query first so a repeated call for the same
            // key, table and number adds no second row.
            @Override
            public IRdmExecute createInsert(final IRdmTransaction tran,
                    final String tableName, final Long gpk, final Long ggid) {
                return new IRdmExecute() {
                    @Override
                    public void setValue(int i, Object id, RdmColumnType type) {
                        // Do nothing.
                    }

                    @Override
                    public long execute() {
                        IRdmStatements.IRdmSqlSelectBuilder b = tran.createSqlSelectBuilder();
                        IRdmTableNaturalColumn countColumn =
                                b.generateNonExistingColumns(new Object[]{"c", RdmColumnType.LONG_INTEGER})[0];
                        IRdmSelect select = tran.createSelect(b.append(
                                "select count(*) as ").append(countColumn).append(" from ")
                                .append(getName()), new IRdmTableNaturalColumn[]{countColumn}, null);
                        RdmFilterDefinition filter = select.createDirectSqlFilter();
                        RdmFilterDefinition.IRdmFilterExpression idOp = filter.createBinaryOperator("=",
                                filter.createColumnExpression(getGpkColumn()),
                                filter.createLiteralExpression(gpk, getGpkColumn().getType()));
                        RdmFilterDefinition.IRdmFilterExpression bulkIdOp = filter.createBinaryOperator("=",
                                filter.createColumnExpression(
                                        physicalTable.getBulkOperationNumberColumn()),
                                filter.createLiteralExpression(bon,
                                        physicalTable.getBulkOperationNumberColumn().getType()));
                        RdmFilterDefinition.IRdmFilterExpression tableNameOp = filter.createBinaryOperator("=",
                                filter.createColumnExpression(getTableNameColumn()),
                                filter.createLiteralExpression(tableName,
                                        getTableNameColumn().getType()));
                        // All three conditions are combined with and, so the count is zero only
                        // when this exact key, table and number triple is absent.
                        RdmFilterDefinition.IRdmMultiOperator andOp = filter.createMultiOperator(
                                "and");
                        andOp.addExpression(idOp);
                        andOp.addExpression(bulkIdOp);
                        andOp.addExpression(tableNameOp);
                        filter.setRootExpression(andOp);
                        // count(*) always yields one row, so reading the first row is enough; the
                        // insert then writes all four columns, and execute always returns 0
                        // whether or not it inserted.
                        if (select.select().get(0).getLong(countColumn) == 0) {
                            IRdmInsertStmt insert = tran.createInsert(getName(),
                                    new IRdmTableNaturalColumn[]{getGpkColumn(),
                                    getGgidColumn(), getTableNameColumn(),
                                    physicalTable.getBulkOperationNumberColumn()});
                            IRdmTableNaturalColumn gpkColumn = getGpkColumn();
                            IRdmTableNaturalColumn ggidColumn = getGgidColumn();
                            IRdmTableNaturalColumn tn = getTableNameColumn();
                            Map<IRdmTableNaturalColumn, Object> col2values = new HashMap<>();
                            col2values.put(gpkColumn, gpk);
                            col2values.put(ggidColumn, ggid);
                            col2values.put(tn, tableName);
                            col2values.put(physicalTable.getBulkOperationNumberColumn(), bon);
                            insert.insert(col2values);
                        }
                        return 0;
                    }
                };
            }

            // Builds, but does not run, an insert that records every key of the given id table
            // under this batch's number; the caller runs the returned execute.
            @Override
            public IRdmExecute createInsert(IRdmTransaction tran, String tableName,
                    IRdmAuxiliaryGpksTableHandle idsTable) {
                IRdmTableNaturalColumn idColumn = idsTable.getGpkColumn();
                IRdmSqlBuilder b = persistenceLayer.createSqlBuilder();
                b.append("insert into ").append(getName()).append(" (");
                IRdmTableNaturalColumn pk = getGpkColumn();
                IRdmTableNaturalColumn tn = getTableNameColumn();
                IRdmTableNaturalColumn gpk = getGgidColumn();
                IRdmTableNaturalColumn bn = physicalTable.getBulkOperationNumberColumn();
                b.append(pk).append(",").append(gpk).append(",").append(tn);
                b.append(",").append(bn);
                b.append(") ");
                b.append(" select ids.").append(idColumn).append(",ids.").append(
                        idsTable.getGgidColumn());
                // The two placeholders in the select list supply the table name and number for
                // each copied row, in column order, key, group key, table name, number.
                b.append(", ?, ? from ").append(idsTable).append(" ids left join ");
                b.append(getName()).append(" b on ids.").append(idColumn);
                // The left join on key, table name and number with "b.key is null" skips keys
                // already recorded under this number, so running the statement twice adds nothing.
                b.append(" = b.").append(pk).append(" and ? = b.").append(tn);
                b.append(" and ? = b.").append(bn);
                b.append(" where b.").append(pk).append(" is null ");
                IRdmExecute execute = tran.createExecute(b);
                // Placeholders 1 and 2 fill the select list and 3 and 4 the join conditions, so
                // table name and number are each bound twice.
                execute.setValue(1, tableName, getTableNameColumn().getType());
                execute.setValue(2, bon, physicalTable.getBulkOperationNumberColumn().getType());
                execute.setValue(3, tableName, getTableNameColumn().getType());
                execute.setValue(4, bon, physicalTable.getBulkOperationNumberColumn().getType());
                return execute;
            }

            // Removes this batch's record when it holds exactly one row. Such a number can only
            // lead fillIds back to the row that matched it, so the record adds nothing; counts of
            // zero or two and more leave the table as is.
            @Override
            public IRdmExecute createCleanIfOnlyOneRow(final IRdmTransaction tran) {
                return new IRdmExecute() {
                    @Override
                    public void setValue(int i, Object id, RdmColumnType type) {
                        // Do nothing.
                    }

                    @Override
                    public long execute() {
                        IRdmStatements.IRdmSqlSelectBuilder bs = tran.createSqlSelectBuilder();
                        IRdmTableNaturalColumn countColumn =
                                bs.generateNonExistingColumns(new Object[]{"c", RdmColumnType.LONG_INTEGER})[0];
                        IRdmSelect select = tran.createSelect(bs.append(
                                "select count(*) as ").append(countColumn).append(" from ")
                                .append(getName()), new IRdmTableNaturalColumn[]{countColumn}, null);
                        RdmFilterDefinition filter = select.createDirectSqlFilter();
                        RdmFilterDefinition.IRdmFilterExpression bulkOpIdExp = filter.createBinaryOperator("=",
                                filter.createColumnExpression(
                                        physicalTable.getBulkOperationNumberColumn()),
                                filter.createLiteralExpression(bon,
                                        physicalTable.getBulkOperationNumberColumn().getType()));
                        filter.setRootExpression(bulkOpIdExp);
                        // Count 1 is the only case that deletes, and the delete targets the whole
                        // number, which at that point is the one row.
                        if (select.select().get(0).getLong(countColumn) == 1) {
                            IRdmSqlBuilder b = tran.createSqlBuilder();
                            IRdmExecute delete = tran.createExecute(
                                    b.append("delete from ").append(getName()).append(" where ")
                                            .append(physicalTable.getBulkOperationNumberColumn())
                                            .append(" = ? "));
                            delete.setValue(1, bon,
                                    physicalTable.getBulkOperationNumberColumn().getType());
                            delete.execute();
                        }
                        return 0;
                    }
                };
            }
        };
    }

    /**
     * Builds a delete of every record whose number is in the set; the placeholder list has one
     * entry per element, bound from 1 in the set's iteration order. For example, a set of numbers
     * 7 and 9 gives two placeholders, bound to 7 and then 9 or the reverse.
     */
    @Override
    public IRdmExecute createDeleteOperations(IRdmTransaction tran, Set<Long> operationIds) {
        IRdmSqlBuilder b = tran.createSqlBuilder();
        b.append("delete from ").append(getName()).append(" where ");
        b.append(physicalTable.getBulkOperationNumberColumn()).append(" in (");
        b.append(RdmSqlUtil.createSqlPlaceHoldersList(operationIds.size()));
        b.append(")");
        IRdmExecute execute = tran.createExecute(b);
        int i = 1;
        for (Long id : operationIds) {
            execute.setValue(i, id, physicalTable.getBulkOperationNumberColumn().getType());
            i++;
        }
        return execute;
    }

    /**
     * Builds a delete of the records of table name whose key appears in the auxiliary id table;
     * records of other tables with equal keys stay, because the table name is a separate
     * condition.
     */
    @Override
    public IRdmExecute createDelete(IRdmTransaction tran, String name, IRdmAuxiliaryGpksTableHandle idsAuxTable) {
        IRdmSqlBuilder b = tran.createSqlBuilder();
        IRdmExecute execute = tran.createExecute(b.append("delete from ").append(getName()).append
                (" where ").append(getGpkColumn()).append(" in (select ").append(
                idsAuxTable.getGpkColumn()).append(" from ").append(idsAuxTable).append(") " +
                "and ").append(getTableNameColumn()).append(" = ?"));
        execute.setValue(1, name, getTableNameColumn().getType());
        return execute;
    }

    /**
     * Registers a startup step rather than running at once; the context decides when the step
     * runs.
     */
    @Override
    public void ensureTables(IRdmApplicationStartupContext ctx) {
        final IRdmPersistenceLayer.IRdmPhysicalTable tableName = getName();
        ctx.runStep(new IRdmStartupPhase<IRdmApplicationStartupContext>() {
            @Override
            public void run(IRdmApplicationStartupContext context) throws Exception {
                // The table is ensured first because the sequence below queries it, and the result
                // of ensureTable is passed on for diff reporting.
                persistenceLayer.maybeReportDiff(tableName.getName(), persistenceLayer.ensureTable(
                        physicalTable.getPhysicalTable(), afterTableCreateSqlRunner), context);
                // The sequence is built from a query for the largest stored number, so numbers
                // that createBatch hands out later are based on what the table already holds.
                bulkOperationsNumberSequence = new RdmSequence(persistenceLayer,
                        persistenceLayer.createSqlBuilder().append(
                                "select max(").append(physicalTable.getBulkOperationNumberColumn())
                                .append(") as ").append(physicalTable.getBulkOperationNumberColumn())
                                .append(" from ").append(tableName),
                        physicalTable.getBulkOperationNumberColumn()
                );
            }

            @Override
            public String getName() {
                return "Creating bulk operations table";
            }

            @Override
            public StartupPhaseCode getCode() {
                return StartupPhaseCode.SETUP_BULK_TABLE;
            }
        });
    }

    /**
     * Returns a collection holding the bulk table's name, so the name can be treated as taken.
     */
    public static IRdmReservedNames getReservedNames() {
        RdmReservedNamesCollection rn = new RdmReservedNamesCollection();
        rn.registerTableName(BULK_OPERATIONS_TABLE_NAME);
        return rn;
    }
}
