/*
 * Builds the manager's four service tables (tag, bulk operations, imports and cart) from one
 * shared column description and persistence layer, and assembles SQL selects over them and over
 * data tables. The constructor wires the table SPIs, and ensureTables later asks each of them, in
 * a fixed order, to make sure its tables exist. The query methods generate helper column names on
 * a builder and register them before those names are used as aliases or template variables. Most
 * queries then concatenate one subquery per data table with "union all" before the statement is
 * created in a transaction or on the persistence layer.
 */
package com.garnolor.rdm.manager.persistence;

import com.garnolor.mdm.gwt.GwtIterableUtils;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.commons.exceptions.RdmExecException;
import com.garnolor.rdm.dblayer.persistence.IRdmAfterTableCreateSqlRunner;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.RdmStaticConfigurationContainer;
import com.garnolor.rdm.manager.data.RdmRowEditState;
import com.garnolor.rdm.manager.data.RdmSecurityFilter;
import com.garnolor.rdm.manager.data.RdmTable;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalSharedColumns;
import com.garnolor.rdm.manager.startup.context.IRdmApplicationStartupContext;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Description of:
 * <ul>
 * <li> manager service tables - tag, bulk operations, imports and cart tables.
 * </ul>
 *
 */
public class RdmDefaultManagerSpi implements IRdmManagerSpi {
    /**
     * Used by createChangedRowidsSelect to build and run its select, and by the edited-table SQL
     * to write table and user names as string literals.
     */
    private final IRdmPersistenceLayer persistenceLayer;

    private final IRdmTagTableSpi tagTable;

    private final IRdmBulkOperationsTableSpi bulkOperationsTable;

    private final IRdmImportsTableSpi importsTableSpi;

    private final IRdmCartSpi cartTableSpi;

    /**
     * Every table SPI receives the same shared columns and persistence layer. Only the bulk
     * operations and cart SPIs also get the auxiliary table id pool.
     */
    public RdmDefaultManagerSpi(IRdmPersistenceLayer persistenceLayer, IRdmPersistenceFactory persistenceFactory,
            RdmStaticConfigurationContainer.RdmTableIdsAuxiliaryTablesPool tableIdsAuxPool, IRdmAfterTableCreateSqlRunner afterTableCreateSqlRunner) {
        super();
        this.persistenceLayer = persistenceLayer;

        RdmPhysicalSharedColumns sharedCols = persistenceFactory.getSharedColumnsDescription();

        bulkOperationsTable = new RdmBulkOperationsTableSpi(sharedCols, persistenceLayer, tableIdsAuxPool, afterTableCreateSqlRunner);
        tagTable = new RdmTagTableSpi(sharedCols, persistenceLayer, afterTableCreateSqlRunner);

        importsTableSpi = new RdmImportsTableSpi(sharedCols, persistenceLayer, afterTableCreateSqlRunner);
        cartTableSpi = new RdmCartDefaultSpi(sharedCols, persistenceLayer, tableIdsAuxPool, afterTableCreateSqlRunner);
    }

    @Override
    public IRdmSelect createFindEditTablesSelect(IRdmCartSpi cartSpi, CaseCapableString username, IRdmTransaction tran,
            IRdmFindEditSelectTables findEditSelectTables) throws RdmExecException {
        // The whole per-table union built below becomes a single select in the caller's
        // transaction.
        return tran.createSelect(createEditedTableSql(findEditSelectTables, cartSpi, username, tran));
    }

    /**
     * Produces one row per table that has rows waiting for confirmation, with the table name and
     * counts of all, new, edited and deleted rows. Each branch reads the edit table as e and left
     * joins the main table as c on the primary key. Matched rows count as changed, and unmatched
     * rows count as new.
     */
    private IRdmStatements.IRdmSqlSelectBuilder createEditedTableSql(final IRdmFindEditSelectTables tables,
            final IRdmCartSpi cartSpi, final CaseCapableString username, IRdmTransaction tran) throws RdmExecException {
        IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider variablesProvider =
                new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider();
        IRdmStatements.IRdmSqlSelectBuilder b = tran.createSqlSelectBuilder(variablesProvider);

        // The array is read by index below, so the order of these six name and type pairs must
        // match indices 0 to 5.
        IRdmTableNaturalColumn[] generatedColumns =
                b.generateNonExistingColumns(IRdmSelect.RdmGeneratedColumnNames.COUNTALL, RdmColumnType.LONG_INTEGER,
                        IRdmSelect.RdmGeneratedColumnNames.COUNTNEW, RdmColumnType.LONG_INTEGER,
                        IRdmSelect.RdmGeneratedColumnNames.COUNTDELETED, RdmColumnType.LONG_INTEGER,
                        IRdmSelect.RdmGeneratedColumnNames.COUNTEDITED, RdmColumnType.LONG_INTEGER,
                        IRdmSelect.RdmGeneratedColumnNames.TABLENAME, RdmColumnType.STRING,
                        IRdmSelect.RdmGeneratedColumnNames.COUNTCHANGED, RdmColumnType.LONG_INTEGER);

        final IRdmTableNaturalColumn countAllColumn = b.registerColumn(generatedColumns[0]);
        final IRdmTableNaturalColumn countNewColumn = b.registerColumn(generatedColumns[1]);
        final IRdmTableNaturalColumn countDeletedColumn = b.registerColumn(generatedColumns[2]);
        final IRdmTableNaturalColumn countEditedColumn = b.registerColumn(generatedColumns[3]);
        final IRdmTableNaturalColumn tableNameColumn = b.registerColumn(generatedColumns[4]);
        // Not registered on the outer builder because it is not among the columns the final select
        // returns. It exists only as an intermediate aggregate inside each branch.
        final IRdmTableNaturalColumn countChangedColumn = generatedColumns[5];


        // These keys are the $...$ placeholders used in the per-table template text below.
        variablesProvider.add("count_all", countAllColumn);
        variablesProvider.add("count_new", countNewColumn);
        variablesProvider.add("count_edited", countEditedColumn);
        variablesProvider.add("count_deleted", countDeletedColumn);
        variablesProvider.add("count_changed", countChangedColumn);
        variablesProvider.add("table_name", tableNameColumn);

        GwtIterableUtils.appendJoinArrayException(b, tables.getTables(), " union all ",
                new GwtIterableUtils.IRdmItemAppenderException<RdmExecException, IRdmManagerSpiTable, IRdmStatements.IRdmSqlSelectBuilder>() {

                    @Override
                    public void append(IRdmStatements.IRdmSqlSelectBuilder b, IRdmManagerSpiTable t) {
                        // Each branch gets its own builder whose variables bind the current
                        // table's physical table, edit table, workflow state column, delete column
                        // and primary key.
                        IRdmStatements.IRdmSqlSelectBuilder b1 =
                                b.createSqlBuilder(new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider(
                                        "t", t.getTable(), "e", t.getEditTable(), "workflowStateColumn",
                                        t.getWorkflowStateColumn(), "deleteColumn", t.getDeleteColumn(), "pk",
                                        t.getPrimaryKey()));

                        // count_new is computed as all rows minus changed rows, and count_edited
                        // as changed rows minus deleted rows. For example, 10 edit rows, 7 of them
                        // matching a main row, with 2 flagged deleted, give new = 3 and edited =
                        // 5. A null count_changed is treated as 0.
                        b1.at("select $table_name$, $count_all$ - case when $count_changed$ is not null then $count_changed$ else 0 end as $count_new$ ");
                        b1.at(" , case when $count_changed$ is not null then $count_changed$ else 0 end - $count_deleted$ as $count_edited$");
                        b1.at(" , $count_all$, $count_deleted$ from (select count(*) as $count_all$");
                        b1.at(", count(c.$pk$)  as $count_changed$");
                        // The delete column is summed with nulls counted as 0. When the branch has
                        // no rows, count(*) is 0 and the case yields 0 instead of the null that
                        // sum would return.
                        b1.at(", case when count(*) = 0 then 0 else sum(case when e.$deleteColumn$ is not null then $deleteColumn$ else 0 end) end as $count_deleted$");

                        b1.append(", ");
                        // The table's name is emitted as a literal typed by the table name column,
                        // so every union branch labels its own rows.
                        persistenceLayer.appendStringLiteral(b1, t.getName(), tableNameColumn);

                        b1.at(" as $table_name$ from ");

                        b1.at("(select * from $eeditTable$");
                        // The table's publish row restrictions are combined with "or". When there
                        // are none, no where clause is written and every edit row passes. The
                        // closing parenthesis ends the derived table aliased e.
                        Collection<String> rowConditions = tables.getFilter(t).getCompiledPublishRowRestrictions();
                        if (rowConditions.size() > 0) {
                            b1.append(" where ");
                        }
                        GwtIterableUtils.appendJoinCollection(b1, rowConditions, " or ",
                                new GwtIterableUtils.IRdmItemAppender<String, IRdmStatements.IRdmSqlSelectBuilder>() {

                                    @Override
                                    public void append(IRdmStatements.IRdmSqlSelectBuilder b, String i) {
                                        b.append(i);
                                    }
                                });
                        b1.append(")");
                        b1.at(" e left join $ttable$ c on c.$pk$ = e.$pk$");

                        // The cart filter applies only when a cart SPI is given. The inner join
                        // then keeps only edit rows that the given user has put into the cart for
                        // this table name.
                        if (cartSpi != null) {
                            IRdmTableNaturalColumn pkCol = cartSpi.getRowIdColumn();
                            IRdmTableNaturalColumn userCol = cartSpi.getUsernameColumn();
                            IRdmTableNaturalColumn entityCol = cartSpi.getTableColumn();
                            IRdmStatements.IRdmSqlSelectBuilder b2 =
                                    b1.createSqlBuilder(new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider(
                                            "carttable", cartSpi.getTable(), 
                                            "cartusername", cartSpi.getUsernameColumn(), 
                                            "carttablename", cartSpi.getTableColumn(), 
                                            "cartrowid", cartSpi.getRowIdColumn(),
                                            "cartPk", pkCol,
                                            "cartUser", userCol,
                                            "cartEntity", entityCol));

                            b2.at(" inner join $carttable$ crt on crt.$cartusername$=");
                            persistenceLayer.appendStringLiteral(b2, username.toString(), userCol);
                            b2.at(" and crt.$carttablename$=");
                            persistenceLayer.appendStringLiteral(b2, t.getName(), entityCol);
                            b2.at(" and crt.$cartrowid$=e.$pk$");
                            b1.append(b2);
                        }

                        // This where clause belongs to the outer from-list of the aggregate and
                        // follows all joins. The pending-confirmation condition is applied to
                        // alias e.
                        b1.at(" where ");

                        t.appendWaitingForConfirmCondition(b1, false, "e");

                        // Tables with no qualifying rows are dropped from the union.
                        b1.at(") a where $count_all$ > 0");

                        b.append(b1);
                    }
                });
        return b;
    }

    /**
     * Returns one union branch per table, each written by the table itself. The generated columns
     * are created next to the rowid column. table2GreaterHcn may be null, in which case every
     * table gets null. table2allowableColumns must be non-null, because it is read for every
     * table. With an empty tables array nothing is appended to the builder.
     */
    @Override
    public RdmChangedRowidsSelectMessenger createChangedRowidsSelect(RdmTable[] tables,
            Map<String, Long> table2GreaterHcn, RdmRowEditState editState, IRdmTableNaturalColumn rowidColumn,
            Map<String, RdmSecurityFilter> table2allowableColumns) {

        final IRdmStatements.IRdmSqlSelectBuilder b = persistenceLayer.createSqlSelectBuilder();
        final IRdmTableNaturalColumn[] existingColumns = new IRdmTableNaturalColumn[] { rowidColumn };
        final IRdmTableNaturalColumn[] generatedColumns =
                persistenceLayer.generateNonExistingColumns(existingColumns, "tablename", RdmColumnType.STRING,
                        "fromdate", RdmColumnType.DATETIME, "username", RdmColumnType.STRING, "todate",
                        RdmColumnType.DATETIME);
        final IRdmTableNaturalColumn tableNameColumn = b.registerColumn(generatedColumns[0]);
        final IRdmTableNaturalColumn fromDateColumn = b.registerColumn(generatedColumns[1]);
        final IRdmTableNaturalColumn usernameColumn = b.registerColumn(generatedColumns[2]);
        final IRdmTableNaturalColumn toDateColumn = b.registerColumn(generatedColumns[3]);
        // The rowid column is registered after the four generated columns, so all five are known
        // to the builder.
        b.registerColumn(rowidColumn);
        // The flag writes the "union all" separator only between branches, never before the first
        // one.
        boolean first = true;
        for (RdmTable t : tables) {
            if (first) {
                first = false;
            } else {
                b.append(" union all ");
            }
            t.appendChangedRowidsSql(table2GreaterHcn == null ? null : table2GreaterHcn.get(t.getName()), editState,
                    tableNameColumn, rowidColumn, fromDateColumn, usernameColumn, toDateColumn, b,
                    table2allowableColumns.get(t.getName()));
        }
        // The generated columns are handed back with the select so the caller can read table name,
        // dates and user from each result row.
        return new RdmChangedRowidsSelectMessenger(persistenceLayer.createSelect(b), tableNameColumn, fromDateColumn,
                usernameColumn, toDateColumn);
    }

    @Override
    public void ensureTables(IRdmApplicationStartupContext ctx) {
        // The tables are ensured in this order: tag, bulk operations, imports, cart.
        tagTable.ensureTables(ctx);
        bulkOperationsTable.ensureTables(ctx);
        importsTableSpi.ensureTables(ctx);
        cartTableSpi.ensureTables(ctx);
    }

    @Override
    public IRdmSelect createSelectTablesInTags(IRdmTransaction tran, Set<String> tags) {
        // The result exposes the tag table's table-name column as its only declared column.
        return tran.createSelect(createSelectTablesInTagsSql(tags, tran),
                new IRdmTableNaturalColumn[] { tagTable.getTableNameColumn() }, null);
    }

    /**
     * Writes one "?" placeholder per tag. For example, three tags give "in (?,?,?)". A null or
     * empty set gives "in (null)", which matches no rows because comparing with null is never
     * true. No placeholder values are set here.
     */
    private IRdmSqlBuilder createSelectTablesInTagsSql(Set<String> tags, IRdmTransaction tran) {

        IRdmSqlBuilder b = tran.createSqlBuilder();

        b.append("select distinct ").append(tagTable.getTableNameColumn()).append(" as ")
                .append(tagTable.getTableNameColumn());

        b.append(" from ").append(tagTable.getName()).append(" where ").append(tagTable.getTagNameColumn())
                .append(" in (");

        if (tags == null || tags.size() == 0) {
            b.append("null");
        } else {
            for (int i = 0; i < tags.size(); i++) {
                if (i > 0) {
                    b.append(",");
                }

                b.append("?");
            }
        }

        b.append(")");

        return b;
    }

    @Override
    public IRdmTagTableSpi getTagTable() {
        return tagTable;
    }

    @Override
    public IRdmBulkOperationsTableSpi getBulkOperationsTable() {
        return bulkOperationsTable;
    }

    @Override
    public IRdmImportsTableSpi getImportsTable() {
        return importsTableSpi;
    }

    @Override
    public IRdmCartSpi getCartTable() {
        return cartTableSpi;
    }

    /**
     * Returns null for a null or empty table list. Otherwise it fills element 0 of each out array
     * with a generated column, so each array needs at least one slot. The column types come from
     * the first table's history table.
     */
    @Override
    public IRdmSelect createSelectAllDistinctHcns(IRdmTransaction tran, RdmTable[] affectingTables,
            IRdmTableNaturalColumn[] outHcnColumn, IRdmTableNaturalColumn[] outFromColumn,
            IRdmTableNaturalColumn[] outUsernameColumn) {

        IRdmStatements.IRdmSqlSelectBuilder b = tran.createSqlSelectBuilder();
        
        if (affectingTables == null || affectingTables.length == 0) {
            return null;
        } else {

            RdmPhysicalDescriptionsForEntity.RdmPhysicalHistoryTableForEntity firstHt = affectingTables[0].getHistoryTable();

            IRdmTableNaturalColumn[] generatedColumns = b.generateNonExistingColumns("hcn", firstHt
                    .getHistoryConfirmNumberColumn().getType(), "from", firstHt.getFromHistoryColumn().getType(),
                    "user", firstHt.getUsernameColumn().getType());
            final IRdmTableNaturalColumn hcnColumn = outHcnColumn[0] = b.registerColumn(generatedColumns[0]);
            final IRdmTableNaturalColumn fromColumn = outFromColumn[0] = b.registerColumn(generatedColumns[1]);
            final IRdmTableNaturalColumn usernameColumn = outUsernameColumn[0] = b.registerColumn(generatedColumns[2]);

            // One row is produced per history confirm number. It holds the smallest from value and
            // the smallest username among the history rows sharing that number.
            b.append(" select h.").append(hcnColumn);
            b.append(", min(h.").append(fromColumn).append(") as ").append(fromColumn);
            b.append(", min(h.").append(usernameColumn).append(") as ").append(usernameColumn);
            b.append(" from (");

            // Each branch selects the confirm number, from and username columns of one table's
            // history table under the shared generated aliases. This lets the union be grouped as
            // one derived table h.
            GwtIterableUtils.appendJoinArray(b, affectingTables, " union all ",
                    new GwtIterableUtils.IRdmItemAppender<RdmTable, IRdmStatements.IRdmSqlSelectBuilder>() {

                        @Override
                        public void append(IRdmStatements.IRdmSqlSelectBuilder b, RdmTable t) {
                            b.append(" select ").append(t.getHistoryTable().getHistoryConfirmNumberColumn()).append(" as ")
                                    .append(hcnColumn).append(",");
                            b.append(t.getHistoryTable().getFromHistoryColumn()).append(" as ").append(fromColumn)
                                    .append(",");
                            b.append(t.getHistoryTable().getUsernameColumn()).append(" as ").append(usernameColumn);
                            b.append(" from ").append(t.getHistoryTable());

                            t.getPhysicalTable().getHistoryTable();
                        }
                    });
            // Grouping merges equal confirm numbers across tables. For example, hcn 5 found in two
            // history tables with from dates d1 earlier than d2 yields a single row with hcn 5 and
            // from d1.
            b.append(") h group by ").append(hcnColumn);
            return tran.createSelect(b);
        }
    }
}
