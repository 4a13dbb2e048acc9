/*
 * Stores per-user, per-entity sets of row ids in one cart table and moves id sets between that
 * table and auxiliary id tables. The private PhysicalTable registers three columns (username,
 * table name, row id) from the shared column definitions and publishes them as the SQL template
 * variables $table$, $username$, $tablename$ and $rowid$, which every statement here uses.
 * createIdsAux copies one user's cart for an entity into a pooled id table, while addToCart and
 * removeFromCart take such an id table as their input. checkInCart, getCartElementsCount and
 * createIdsSelect read the cart, and clearCart deletes from it. ensureTables must run at startup
 * so the table exists before the other calls use it.
 */
package com.garnolor.rdm.manager.persistence;

import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.dblayer.persistence.IRdmAfterTableCreateSqlRunner;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.names.IRdmReservedNames;
import com.garnolor.rdm.dblayer.persistence.names.RdmReservedNamesCollection;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition;
import com.garnolor.rdm.manager.IRdmAuxiliaryGpksTableHandle;
import com.garnolor.rdm.manager.RdmStaticConfigurationContainer;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalSharedColumns;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalTableVariablesProvider;
import com.garnolor.rdm.manager.startup.IRdmStartupPhase;
import com.garnolor.rdm.manager.startup.StartupPhaseCode;
import com.garnolor.rdm.manager.startup.context.IRdmApplicationStartupContext;

import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

/**
 * Default database representation of shopping cart.
 */

public class RdmCartDefaultSpi implements IRdmCartSpi{
    private final IRdmPersistenceLayer persistenceLayer;
    private final RdmPhysicalSharedColumns sharedColumns;
    /**
     * Source of the auxiliary id tables that createIdsAux hands out; each one is obtained within
     * the caller's transaction.
     */
    private final RdmStaticConfigurationContainer.RdmTableIdsAuxiliaryTablesPool idsPool;
    /**
     * Passed to ensureTable so that extra SQL can run right after the cart table is created.
     */
    private final IRdmAfterTableCreateSqlRunner afterTableCreateSqlRunner;
    /**
     * Physical name of the cart table, also reported by getReservedNames.
     */
    private static final String CART_TABLE = "accarttable";
    /**
     * Built once in the constructor; holds the column handles and template variables that all
     * statements share.
     */
    private final PhysicalTable physicalTable;

    /**
     * Default constructor
     *
     * @param sharedColumns DB specific for columns designation of rdm
     * @param persistenceLayer DB specific persistence layer linked to the repository
     * @param idsPool table pool linked to ids (holds a pool of tables holding a set of ids of instances)
     * @param afterTableCreateSqlRunner Run-time SQL runner used for running SQL statements right after the table has been created.
     *                                  Usually used for additional permissions granting.
     */
    public RdmCartDefaultSpi(RdmPhysicalSharedColumns sharedColumns, IRdmPersistenceLayer persistenceLayer,
            RdmStaticConfigurationContainer.RdmTableIdsAuxiliaryTablesPool idsPool, IRdmAfterTableCreateSqlRunner afterTableCreateSqlRunner) {
        this.sharedColumns = sharedColumns;
        this.persistenceLayer = persistenceLayer;
        this.idsPool = idsPool;
        this.afterTableCreateSqlRunner = afterTableCreateSqlRunner;
        // Must come after sharedColumns and persistenceLayer are assigned, because the inner
        // PhysicalTable constructor reads both outer fields.
        this.physicalTable = new PhysicalTable(CART_TABLE);
    }

    @Override
    public IRdmAuxiliaryGpksTableHandle createIdsAux(IRdmTransaction t, CaseCapableString userName, String entityName){
        // Takes an auxiliary id table from the pool within this transaction; it is filled below
        // and returned to the caller.
        IRdmAuxiliaryGpksTableHandle th = idsPool.getTable(t);
        // Selects only the row id column, and the filter built next keeps just the rows whose
        // entity name and username both match, joined with and.
        IRdmSelect select = t.createSelect(t.createSqlBuilder(physicalTable).at("select * from $table$"),
                new IRdmTableNaturalColumn[] { getRowIdColumn() }, null);
        RdmFilterDefinition filter = select.createFilter();
        RdmFilterDefinition.IRdmMultiOperator op = filter.createMultiOperator("and");
        op.addExpression(filter.createBinaryOperator("=", filter.createColumnExpression(getTableColumn()),
                filter.createLiteralExpression(entityName, getTableColumn().getType())));
        op.addExpression(filter.createBinaryOperator("=", filter.createColumnExpression(getUsernameColumn()),
                filter.createLiteralExpression(userName, getUsernameColumn().getType())));
        filter.setRootExpression(op);
        // Copies each selected row id into both the gpk and the ggid column of the auxiliary
        // table, so every cart entry's id appears in both.
        select.insertIntoTable(th.getPhysicalTable(),
                new IRdmTableNaturalColumn[] { physicalTable.getRowIdColumn(), physicalTable.getRowIdColumn() },
                new IRdmTableNaturalColumn[] { th.getGpkColumn(), th.getGgidColumn() }, false, Optional.empty());
        return th;
    }

    @Override
    public void addToCart(CaseCapableString userName, String entityName, IRdmAuxiliaryGpksTableHandle idsHandle, IRdmTransaction t){
        // The combined provider adds $idsTable$ and $idsColumn$ to the cart table's own variables,
        // so one template can address both tables.
        IRdmSqlBuilder sb = t.createSqlBuilder(new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider("", physicalTable,
                "idsTable", idsHandle,
                "idsColumn", idsHandle.getGpkColumn()));
        // Anti-join insert: for each id in the auxiliary table, the left join looks for an
        // existing cart row with the same entity and user, and only ids with no match (c.$rowid$
        // is null) are inserted. For example, ids {1,2,3} with 2 already in the cart insert only 1
        // and 3.
        sb.at("insert into $table$($rowid$,$tablename$,$username$) select t.$idsColumn$,?,? from $idsTable$ t left join $table$ c on c.$rowid$=t.$idsColumn$ and c.$tablename$=? and c.$username$=? where c.$rowid$ is null");
        IRdmExecute exec = t.createExecute(sb);
        // Parameters 1 and 2 are the values written in the select list, and 3 and 4 repeat them
        // for the join condition, matching the order of the four ? markers.
        exec.setValue(1, entityName, physicalTable.getTableColumn().getType());
        exec.setValue(2, userName, physicalTable.getUsernameColumn().getType());

        exec.setValue(3, entityName, physicalTable.getTableColumn().getType());
        exec.setValue(4, userName, physicalTable.getUsernameColumn().getType());
        exec.execute();

    }
    /**
     * Returns the subset of entryIds that are in this user's cart for the entity; ids not in the
     * cart are simply absent from the result.
     */
    @Override
    public Set<Long> checkInCart(CaseCapableString userName, String entityName, Collection<Long> entryIds, IRdmTransaction t){
        IRdmSelect select = t.createSelect(t.createSqlBuilder(physicalTable).at("select * from $table$"),
                new IRdmTableNaturalColumn[] { physicalTable.getRowIdColumn() }, null);
        RdmFilterDefinition filter = select.createFilter();
        RdmFilterDefinition.IRdmMultiOperator op = filter.createMultiOperator("and");
        filter.setRootExpression(op);
        op.addExpression(filter.createInOperator(filter.createColumnExpression(physicalTable.getRowIdColumn()), entryIds, physicalTable.getRowIdColumn().getType()));
        op.addExpression(filter.createBinaryOperator("=", filter.createColumnExpression(physicalTable.getTableColumn()),
                filter.createLiteralExpression(entityName, physicalTable.getTableColumn().getType())));
        op.addExpression(filter.createBinaryOperator("=", filter.createColumnExpression(physicalTable.getUsernameColumn()),
                filter.createLiteralExpression(userName, physicalTable.getUsernameColumn().getType())));
        // A set, so an id matched by several rows appears only once.
        Set<Long> out = new HashSet<>();
        for(IRdmRow row : select.select()){
            out.add(row.getLong(physicalTable.getRowIdColumn()));
        }
        return out;
    }
    /**
     * Deletes this user's cart rows for the entity whose row id is present in the auxiliary id
     * table, through a correlated exists subquery; ids that are not in the cart have no effect.
     */
    @Override
    public void removeFromCart(CaseCapableString userName, String entityName, IRdmAuxiliaryGpksTableHandle idsHandle, IRdmTransaction t){
        IRdmSqlBuilder sb = t.createSqlBuilder(new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider("", physicalTable,
                "idsTable", idsHandle,
                "idsColumn", idsHandle.getGpkColumn()));
        sb.at("delete from $table$ where exists (select * from $idsTable$ where $table$.$rowid$=$idsTable$.$idsColumn$) and $tablename$=? and $username$=?");
        IRdmExecute exec = t.createExecute(sb);
        exec.setValue(1, entityName, physicalTable.getTableColumn().getType());
        exec.setValue(2, userName, physicalTable.getUsernameColumn().getType());
        exec.execute();
    }


    /**
     * Deletes all of a user's cart rows, or only those of one entity when entityName survives
     * trimming.
     */
    @Override
    public void clearCart(CaseCapableString userName, String entityName, IRdmTransaction t) {
        assert userName != null : "Username must not be null";
        IRdmSqlBuilder sb = t.createSqlBuilder(physicalTable);
        // After trimToNull, a null entityName means no entity filter is appended, so the delete
        // covers every entity of the user.
        entityName = StringUtil.trimToNull(entityName);

        sb.at("delete from $table$ where $username$=?"); //$NON-NLS-1$

        if (entityName != null) {

            // Appended only here, so parameter index 2 exists exactly when the entity filter is
            // present; the two null checks must stay in step.
            sb.at(" and $tablename$=?");
        }

        IRdmExecute exec = t.createExecute(sb);
        exec.setValue(1, userName, physicalTable.getUsernameColumn().getType());
        if (entityName != null) {
            exec.setValue(2, entityName, physicalTable.getTableColumn().getType());
        }
        exec.execute();

    }

    /**
     * Counts the user's cart rows across all entities when entity is null after trimming,
     * otherwise for that entity only.
     */
    @Override
    public Long getCartElementsCount(CaseCapableString username, String entity, IRdmTransaction t) {
        assert username != null : "Username must not be null";
        IRdmSqlBuilder sb = t.createSqlBuilder(physicalTable);
        entity = StringUtil.trimToNull(entity);

        sb.at("select * from $table$"); //$NON-NLS-1$
        IRdmSelect select = t.createSelect(sb, new IRdmTableNaturalColumn[] { getRowIdColumn() }, null);
        RdmFilterDefinition filter = select.createFilter();
        RdmFilterDefinition.IRdmMultiOperator op = filter.createMultiOperator("and");
        filter.setRootExpression(op);
        op.addExpression(filter.createBinaryOperator("=", filter.createColumnExpression(getUsernameColumn()),
                filter.createLiteralExpression(username, getUsernameColumn().getType())));
        if (entity != null) {
            op.addExpression(filter.createBinaryOperator("=", filter.createColumnExpression(getTableColumn()),
                    filter.createLiteralExpression(entity, getTableColumn().getType())));
        }
        return select.count();
    }

    @Override
    public void ensureTables(IRdmApplicationStartupContext context) {
        // Runs as a named startup step: ensureTable creates or aligns the cart table, with
        // afterTableCreateSqlRunner for post-creation SQL, and its result is passed to
        // maybeReportDiff under the table name.
        context.runStep(new IRdmStartupPhase<IRdmApplicationStartupContext>() {

            @Override
            public void run(IRdmApplicationStartupContext ctx) throws Exception {
                persistenceLayer.maybeReportDiff(physicalTable.getPhysicalTable().getName(),
                        persistenceLayer.ensureTable(physicalTable.getPhysicalTable(), afterTableCreateSqlRunner), ctx);
            }

            @Override
            public String getName() {
                return "Creating cart table"; //$NON-NLS-1$
            }

            @Override
            public StartupPhaseCode getCode() {
                return StartupPhaseCode.SETUP_CART_TABLE;
            }
        });

    }

    /**
     * Describes the cart table: each of its three columns takes its name, type and size from the
     * shared column definitions, and all three are registered with the same two flags.
     */
    private class PhysicalTable extends RdmPhysicalTableVariablesProvider {
        private final String name;
        private final IRdmTableNaturalColumn usernameColumn;
        private final IRdmTableNaturalColumn tableColumn;
        private final IRdmTableNaturalColumn rowIdColumn;

        PhysicalTable(String name) {
            super(persistenceLayer, name);
            this.name = name;
            this.usernameColumn = getPhysicalTable().registerColumn(sharedColumns.getUsernameColumn().getName(),
                    sharedColumns.getUsernameColumn().getType(), sharedColumns.getUsernameColumn().getDbSizeType(),
                    true, true);
            this.tableColumn = getPhysicalTable().registerColumn(sharedColumns.getTableNameColumn().getName(),
                    sharedColumns.getTableNameColumn().getType(), sharedColumns.getTableNameColumn().getDbSizeType(),
                    true, true);
            this.rowIdColumn = getPhysicalTable().registerColumn(sharedColumns.getPrimaryKeyColumn().getName(),
                    sharedColumns.getPrimaryKeyColumn().getType(), sharedColumns.getPrimaryKeyColumn().getDbSizeType(),
                    true, true);
            // These names are what the $table$, $rowid$, $tablename$ and $username$ placeholders
            // in the outer class's SQL templates resolve to; renaming one here breaks those
            // templates.
            addVariables("table", this, "rowid", getRowIdColumn(), "tablename", getTableColumn(), "username", getUsernameColumn());
        }

        public IRdmTableNaturalColumn getUsernameColumn() {
            return usernameColumn;
        }

        public IRdmTableNaturalColumn getTableColumn() {
            return tableColumn;
        }

        public IRdmTableNaturalColumn getRowIdColumn() {
            return rowIdColumn;
        }
    }

    /**
     * Builds SQL selecting the row ids in a user's cart for one entity without executing it;
     * entity and username are inlined as string literals through the persistence layer rather than
     * bound as ? parameters, and no transaction is involved.
     */
    @Override
    public IRdmSqlBuilder createIdsSelect(String entity, CaseCapableString username) {
        IRdmSqlBuilder sb = persistenceLayer.createSqlBuilder(physicalTable);
        sb.at("select $rowid$ from $table$ where $tablename$=");
        persistenceLayer.appendStringLiteral(sb, entity, getTableColumn());
        sb.at(" and $username$=");
        persistenceLayer.appendStringLiteral(sb, username, getUsernameColumn());
        return sb;
    }

    @Override
    public IRdmPersistenceLayer.IRdmPhysicalTable getTable() {
        return physicalTable.getPhysicalTable();
    }

    @Override
    public IRdmTableNaturalColumn getUsernameColumn() {
        return physicalTable.getUsernameColumn();
    }

    @Override
    public IRdmTableNaturalColumn getTableColumn() {
        return physicalTable.getTableColumn();
    }

    @Override
    public IRdmTableNaturalColumn getRowIdColumn() {
        return physicalTable.getRowIdColumn();
    }

    /**
     * Static, so the cart table name can be registered as reserved without an instance.
     */
    public static IRdmReservedNames getReservedNames() {
        RdmReservedNamesCollection rn = new RdmReservedNamesCollection();
        rn.registerTableName(CART_TABLE);
        return rn;
    }

}
