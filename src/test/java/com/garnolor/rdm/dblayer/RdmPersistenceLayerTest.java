/*
 * Runs the persistence layer's tests against a database created only for this class. The
 * @BeforeAll creates the database through the overridable createDatabase, starts a layer,
 * describes the entity "item" and ensures its seven physical tables, and @AfterAll drops the
 * database through dropDatabase. Before each test, fillTable empties the main table and refills it
 * with the same five rows (pk 1 to 5; names alpha to epsilon; amounts 10 to 50; codes A, B, null,
 * A, null), so no test sees another's changes. Tests read through createSelect, which builds SQL
 * from a template filled by the variables of vars and returns pk, name, amount and code.
 */
package com.garnolor.rdm.dblayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.auditing.bus.EventBus;
import com.garnolor.mdm.be.shared.messages.ServerMessageStorage;
import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.rdm.dblayer.persistence.IRdmAfterTableCreateSqlRunner;
import com.garnolor.rdm.dblayer.persistence.IRdmBatchInsertStmt;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer.IRdmPhysicalTable;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect.RdmSelectParameter;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements.RdmUpdateColumnsPair;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements.RdmUpdatePart;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.diff.IRdmTableDiff;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition;
import com.garnolor.rdm.dblayer.persistence.physical.RdmPhysicalTable;
import com.garnolor.rdm.manager.RdmDataSourceProvider;
import com.garnolor.rdm.manager.RdmPersistencyLayerProvider;
import com.garnolor.rdm.manager.UsernameValuesProvider;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalSharedColumns;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * The JDBC layer against the machine's PostgreSQL, reached and used the way the SPIs do: the
 * layer of RdmPersistencyLayerProvider over an RdmDataSourceProvider, the tables of an entity
 * description, SQL from templates and filter trees. A subclass runs the same tests on another
 * database (RdmPersistenceLayerDerbyTest).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RdmPersistenceLayerTest {
    /**
     * Server URL without a database: adminExecute appends the maintenance database "postgres", and
     * createDatabase appends DB to get the test database's URL.
     */
    private static final String SERVER = "jdbc:postgresql://localhost:5432/";
    /**
     * The name's first twelve hex characters of a random UUID, without dashes, give each run its
     * own database. The name is protected so the Derby subclass builds its URL from it.
     */
    protected static final String DB = "rdm_layer_test_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);

    private DataSource dataSource;
    private IRdmPersistenceLayer layer;
    private RdmPhysicalDescriptionsForEntity entity;
    private IRdmTableNaturalColumn pk, name, amount, code;

    /**
     * The order is required: the layer needs the data source, describe creates its columns through
     * the layer, and the four column fields are read from the description before any test uses
     * them. On the new database the assertion expects ensureTables to report no changed table.
     */
    @BeforeAll
    void createDatabaseAndTables() throws SQLException {
        dataSource = createDatabase();
        layer = startLayer(new ServerMessageStorage());
        entity = describe(layer, 100);
        pk = entity.getGpkColumn();
        name = entity.getColumn("name");
        amount = entity.getColumn("amount");
        code = entity.getColumn("code");
        Map<IRdmPhysicalTable, IRdmTableDiff> diffs = layer.ensureTables(tablesOf(entity), null, IRdmAfterTableCreateSqlRunner.EMPTY);
        assertTrue(diffs.values().stream().noneMatch(IRdmTableDiff::changed), diffs.toString());
    }

    @AfterAll
    void dropDatabase() throws SQLException {
        dropDatabase(dataSource);
    }

    /** A new empty database DB on the machine's PostgreSQL. */
    protected DataSource createDatabase() throws SQLException {
        // Runs on the admin connection, because the database being created cannot be the one
        // connected to.
        adminExecute("create database " + DB);
        PGSimpleDataSource ds = new PGSimpleDataSource();
        ds.setURL(SERVER + DB);
        // Only the user is set on the data source; the database name comes from the URL.
        ds.setUser("postgres");
        return ds;
    }

    protected void dropDatabase(DataSource ds) throws SQLException {
        // With (force), PostgreSQL drops the database even while connections to it are still open.
        adminExecute("drop database if exists " + DB + " with (force)");
    }

    /** Five rows, inserted in batches of two (the last batch is sent by close). */
    @BeforeEach
    void fillTable() {
        layer.createTransaction().run(tran -> {
            // Deleting first undoes what an earlier test updated or deleted, so each test starts
            // from the same five rows.
            tran.createExecute(tran.createSqlBuilder(entity.getTable()).at("delete from $table$")).execute();
            // With a batch size of two, rows 1 and 2 and rows 3 and 4 go out as full batches, and
            // row 5 stays pending.
            IRdmBatchInsertStmt insert = tran.createInsert(entity.getTable().getPhysicalTable(), new IRdmTableNaturalColumn[] { pk, name, amount, code }, 2);
            Object[][] rows = { { 1L, "alpha", 10, "A" }, { 2L, "beta", 20, "B" }, { 3L, "gamma", 30, null }, { 4L, "delta", 40, "A" },
                    { 5L, "epsilon", 50, null } };
            for (Object[] r : rows) {
                // A new map for each row. Code is put even when it is null, for rows 3 and 5.
                Map<IRdmTableNaturalColumn, Object> values = new HashMap<>();
                values.put(pk, r[0]);
                values.put(name, r[1]);
                values.put(amount, r[2]);
                values.put(code, r[3]);
                insert.insert(values);
            }
            // Close is called inside run, so the pending fifth row is sent in the same transaction
            // as the delete.
            insert.close();
            return null;
        });
    }

    @Test
    void ensuresTheTablesOfAnEntityOnceAndFindsThemAtTheNextStart() throws SQLException {
        for (IRdmPhysicalTable t : tablesOf(entity)) {
            assertTrue(tableExists(t.getSqlName()), t.getName() + " as " + t.getSqlName());
        }
        IRdmPersistenceLayer next = startLayer(new ServerMessageStorage());
        RdmPhysicalDescriptionsForEntity again = describe(next, 100);
        Map<IRdmPhysicalTable, IRdmTableDiff> diffs = next.ensureTables(tablesOf(again), null, IRdmAfterTableCreateSqlRunner.EMPTY);
        assertTrue(diffs.values().stream().noneMatch(IRdmTableDiff::changed), diffs.toString());
        // Equal toString values of the two descriptions' main tables are taken as proof that both
        // starts map the entity to the same table.
        assertEquals(entity.getTable().toString(), again.getTable().toString());
        assertEquals(5, select(next, again, "select * from $table$").size());
    }

    @Test
    void insertsRowsInBatchesWithTheirValues() {
        // Ordered by pk, so index 3 is pk 4 (delta, 40), and index 2 is pk 3, whose code was
        // inserted as null.
        List<IRdmRow> rows = select(layer, entity, "select * from $table$ order by $pk$");
        assertEquals(Arrays.asList("alpha", "beta", "gamma", "delta", "epsilon"), strings(rows, name));
        assertEquals(Integer.valueOf(40), rows.get(3).getInteger(amount));
        assertNull(rows.get(2).getString(code));
    }

    @Test
    void selectsWithAFilterTree() {
        // (code is null or name = 'beta') and pk in (1, 2, 3, 4): 2 by name, 3 by null code
        IRdmSelect select = createSelect(layer, entity, "select * from $table$");
        RdmFilterDefinition filter = select.createFilter();
        RdmFilterDefinition.IRdmMultiOperator or = filter.createMultiOperator("or");
        or.addExpression(filter.createBinaryOperator("is ", filter.createColumnExpression(code), filter.createNullExpression()));
        or.addExpression(filter.createBinaryOperator("=", filter.createColumnExpression(name), filter.createLiteralExpression("beta", name.getType())));
        RdmFilterDefinition.IRdmMultiOperator and = filter.createMultiOperator("and");
        and.addExpression(or);
        // The or branch alone matches pk 2, 3 and 5. The IN list drops 5, which leaves 2 and 3.
        and.addExpression(filter.createInOperator(filter.createColumnExpression(pk), Arrays.asList(1L, 2L, 3L, 4L), pk.getType()));
        filter.setRootExpression(and);
        assertEquals(Arrays.asList(2L, 3L), longs(select.select(), pk));
    }

    @Test
    void selectsAnOrderedPageWithTheTotalOfTheFilter() {
        IRdmSelect select = createSelect(layer, entity, "select * from $table$");
        RdmFilterDefinition filter = select.createFilter(1, 2);
        filter.setRootExpression(filter.createBinaryOperator("is not", filter.createColumnExpression(code), filter.createNullExpression()));
        filter.addColumnOrderBy(amount, true);
        // A one-element array that select fills with the number of rows matching the filter, here
        // 3, ignoring the page size of 2.
        long[] total = new long[1];
        List<IRdmRow> page = select.select(total, null);
        assertEquals(Arrays.asList("beta", "alpha"), strings(page, name));
        assertEquals(3, total[0]);
    }

    @Test
    void updatesFromASourceSelect() {
        // rows of code A get twice their amount and a name given as a parameter
        long updated = layer.createTransaction().run(tran -> {
            // The source select returns pk and doubled amount for the rows whose code is bound to
            // the ? parameter. The where part joins it to the table through the alias n.
            IRdmSqlBuilder source = tran.createSqlBuilder(vars(entity)).at("(select $pk$, $amount$ * 2 as $amount$ from $table$ where $code$ = ?)");
            IRdmSqlBuilder where = tran.createSqlBuilder(vars(entity)).at("$table$.$pk$ = n.$pk$");
            List<RdmUpdateColumnsPair> set = Arrays.asList(new RdmUpdateColumnsPair(amount, amount),
                    new RdmUpdateColumnsPair(name, new RdmSelectParameter(name.getType(), "updated")));
            // "A" binds the source's ? parameter, so only pk 1 and 4 are updated. The amount from
            // the source and the parameter "updated" are written to them.
            return tran.createUpdate(entity.getTable().getPhysicalTable(), new RdmUpdatePart(source, RdmSelectParameter.parameters("A", code.getType())),
                    new RdmUpdatePart(where), set, new IRdmTableNaturalColumn[] { pk }).execute();
        });
        assertEquals(2, updated);
        List<IRdmRow> rows = select(layer, entity, "select * from $table$ order by $pk$");
        assertEquals(Arrays.asList("updated", "beta", "gamma", "updated", "epsilon"), strings(rows, name));
        // Amount 10 becomes 20 and 40 becomes 80. The other amounts are unchanged.
        assertEquals(Arrays.asList(20, 20, 30, 80, 50), rows.stream().map(r -> r.getInteger(amount)).collect(Collectors.toList()));
    }

    @Test
    void deletesByKey() {
        IRdmTransaction tran = layer.createTransaction();
        // The first delete of key 3 removes one row. The second finds none and returns 0 instead
        // of failing.
        assertEquals(1, tran.createDelete(entity.getTable().getPhysicalTable(), pk).delete(3L));
        assertEquals(0, tran.createDelete(entity.getTable().getPhysicalTable(), pk).delete(3L));
        // The remaining keys are read only after finish, through a separate select.
        tran.finish();
        assertEquals(Arrays.asList(1L, 2L, 4L, 5L), longs(select(layer, entity, "select * from $table$ order by $pk$"), pk));
    }

    @Test
    void aFailingStatementRollsTheTransactionBack() {
        assertThrows(RdmSqlException.class, () -> layer.createTransaction().run(tran -> {
            tran.createExecute(tran.createSqlBuilder(entity.getTable()).at("delete from $table$")).execute();
            // the primary key is not null: this insert fails
            return tran.createInsert(entity.getTable().getPhysicalTable(), name).insert(Collections.singletonMap(name, "no key"));
        }));
        // The delete ran in the same transaction as the failing insert, so all five rows remain
        // after the rollback.
        assertEquals(5, createSelect(layer, entity, "select * from $table$").count());
    }

    @Test
    void reportsAChangedTableDefinitionAsADiff() throws SQLException {
        ServerMessageStorage messages = new ServerMessageStorage();
        IRdmPersistenceLayer next = startLayer(messages);
        // The same entity, described through a fresh layer with a name length of 200 instead of
        // 100 and an added column "extra", so that ensureTable compares it with the table already
        // created.
        RdmPhysicalDescriptionsForEntity changed = describe(next, 200);
        changed.registerColumn("extra", RdmColumnType.INTEGER, null, true);
        IRdmPhysicalTable table = changed.getTable().getPhysicalTable();
        IRdmTableDiff diff = next.ensureTable(table, IRdmAfterTableCreateSqlRunner.EMPTY);
        assertTrue(diff.changed());
        String differences = String.join("\n", diff.getDifferences());
        assertTrue(differences.contains("'name' has length 100, expected 200") && differences.contains("'extra' does not exist"), differences);
        // Reporting the diff adds a fatal message to the storage the layer was started with.
        next.maybeReportDiff(table.getName(), diff, messages);
        assertTrue(messages.hasFatals());
        // the table is reported, not altered
        assertEquals(5, select(layer, entity, "select * from $table$").size());
    }

    /** Filter branches: an empty IN matches nothing, an empty AND everything, '=' a null literal is a null test. */
    @Test
    void filterEdgeBranches() {
        // Expected results: an empty IN list gives no rows, and an AND with no operands gives all
        // five rows. An '=' against a null literal matches only pk 3 and 5, the rows with a null
        // code, returned in pk order.
        assertEquals(0, filtered(f -> f.createInOperator(f.createColumnExpression(pk), Collections.emptyList(), pk.getType())).size());
        assertEquals(5, filtered(f -> f.createMultiOperator("and")).size());
        assertEquals(Arrays.asList(3L, 5L), filtered(f -> f.createBinaryOperator("=", f.createColumnExpression(code), f.createLiteralExpression(null, code.getType()))));
    }

    /** A direct filter on a query with its own 'or' condition applies to both of its branches. */
    @Test
    void aDirectFilterKeepsToTheRowsOfTheQuerysOwnOrCondition() {
        // The query alone matches pk 1, 2 and 4. Appended without parentheses as "... or code =
        // 'B' and name = 'alpha'", the filter would bind only to the second branch and return 1
        // and 4; the expected result is only 1.
        IRdmSelect select = createSelect(layer, entity, "select * from $table$ where $code$ = 'A' or $code$ = 'B'");
        RdmFilterDefinition filter = select.createDirectSqlFilter();
        filter.setRootExpression(filter.createBinaryOperator("=", filter.createColumnExpression(name), filter.createLiteralExpression("alpha", name.getType())));
        assertEquals(Arrays.asList(1L), longs(select.select(), pk));
    }

    /**
     * Runs a select over the whole table with the root expression that root builds on the filter,
     * ordered by pk with false, and returns the pk values.
     */
    private List<Long> filtered(Function<RdmFilterDefinition, RdmFilterDefinition.IRdmFilterExpression> root) {
        IRdmSelect select = createSelect(layer, entity, "select * from $table$");
        RdmFilterDefinition filter = select.createFilter();
        filter.setRootExpression(root.apply(filter));
        filter.addColumnOrderBy(pk, false);
        return longs(select.select(), pk);
    }

    /** A start of the program: a new data source provider and its data layer. */
    private IRdmPersistenceLayer startLayer(ServerMessageStorage messages) throws SQLException {
        // The same data source is passed for both data source arguments of the provider. The error
        // callback forwards layer errors to the given message storage.
        RdmDataSourceProvider provider = new RdmDataSourceProvider(dataSource, dataSource, messages, new EventBus());
        return RdmPersistencyLayerProvider.createDataLayer(provider, (message, t) -> messages.error(message, t));
    }

    /** The entity "item" with the system columns of the persistence factory and three data columns. */
    private static RdmPhysicalDescriptionsForEntity describe(IRdmPersistenceLayer l, int nameSize) {
        RdmPhysicalDescriptionsForEntity e = new RdmPhysicalDescriptionsForEntity(l, "item", l.createNaturalColumn1("ac_state", RdmColumnType.STRING, null),
                l.createNaturalColumn1("deleted", RdmColumnType.BIG_INTEGER, null), l.createNaturalColumn1("ac_rowid", RdmColumnType.STRING, null),
                l.createNaturalColumn1("ac_statements", RdmColumnType.STRING, null), l.createNaturalColumn1("ac_validation_result", RdmColumnType.STRING, null),
                l.createNaturalColumn1("ac_validation_name_result", RdmColumnType.STRING, 100),
                l.createNaturalColumn1("ac_validation_type_result", RdmColumnType.STRING, 50), l.createNaturalColumn1("ac_expirydate", RdmColumnType.DATETIME, null),
                new RdmPhysicalSharedColumns(l, new UsernameValuesProvider(true)));
        // Registered after the system columns, so entity.getColumn finds name, amount and code by
        // these names.
        e.registerColumn("name", RdmColumnType.STRING, nameSize, true);
        e.registerColumn("amount", RdmColumnType.INTEGER, null, true);
        e.registerColumn("code", RdmColumnType.STRING, 10, true);
        return e;
    }

    /** The tables RdmDefaultTableSpi.getSqlStructures gives for an entity. */
    private static List<IRdmPhysicalTable> tablesOf(RdmPhysicalDescriptionsForEntity e) {
        // The seven table descriptions of the entity, reduced to their physical tables for
        // ensureTables and tableExists.
        return Arrays.<RdmPhysicalTable>asList(e.getTable(), e.getEditTable(), e.getHistoryTable(), e.getValidationTable(), e.getRepresentantsTable(),
                e.getUserRepresentantsTable(), e.getTmpRepresentantsTable()).stream().map(RdmPhysicalTable::getPhysicalTable).collect(Collectors.toList());
    }

    private static RdmSqlCombinedTemplateVariablesProvider vars(RdmPhysicalDescriptionsForEntity e) {
        // Template variables: the table's own variables, plus name, amount and code bound to the
        // entity's columns of those names.
        return new RdmSqlCombinedTemplateVariablesProvider("", e.getTable(), "name", e.getColumn("name"), "amount", e.getColumn("amount"), "code",
                e.getColumn("code"));
    }

    private static IRdmSelect createSelect(IRdmPersistenceLayer l, RdmPhysicalDescriptionsForEntity e, String template) {
        // Every select returns these four columns in this order, which is what the row getters in
        // the tests read.
        return l.createSelect(l.createSqlBuilder(vars(e)).at(template), new IRdmTableNaturalColumn[] { e.getGpkColumn(), e.getColumn("name"),
                e.getColumn("amount"), e.getColumn("code") }, null);
    }

    private static List<IRdmRow> select(IRdmPersistenceLayer l, RdmPhysicalDescriptionsForEntity e, String template) {
        return createSelect(l, e, template).select();
    }

    private static List<String> strings(List<IRdmRow> rows, IRdmTableNaturalColumn c) {
        return rows.stream().map(r -> r.getString(c)).collect(Collectors.toList());
    }

    private static List<Long> longs(List<IRdmRow> rows, IRdmTableNaturalColumn c) {
        return rows.stream().map(r -> r.getLong(c)).collect(Collectors.toList());
    }

    /** In the default schema; Derby, for one, keeps names in upper case. */
    private boolean tableExists(String sqlName) throws SQLException {
        // Lists the tables of the connection's current schema only and compares each name to
        // sqlName.
        try (Connection c = dataSource.getConnection(); ResultSet rs = c.getMetaData().getTables(null, c.getSchema(), null, null)) {
            while (rs.next()) {
                if (rs.getString("TABLE_NAME").equalsIgnoreCase(sqlName)) {
                    return true;
                }
            }
            return false;
        }
    }

    private static void adminExecute(String sql) throws SQLException {
        // Connects to the maintenance database, because a database cannot be dropped while
        // connected to it.
        try (Connection c = DriverManager.getConnection(SERVER + "postgres", "postgres", ""); Statement s = c.createStatement()) {
            s.execute(sql);
        }
    }
}
