/*
 * Runs model alteration against a throwaway PostgreSQL database that is created before each test
 * and force-dropped after it. Each test first calls alterer(), which creates and fills the old
 * model's tables, registers the new model's tables without creating them, and has the alterer plan
 * its tasks. The tests then read that plan, execute it, or execute a plan that must fail and check
 * that nothing changed. The table fields are set inside alterer() and read by later assertions, so
 * alterer() must run before them. Layer and reporter messages collect in messages, and the
 * alterer's errors collect in its own list.
 */
package com.garnolor.rdm.model.alterer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.postgresql.ds.PGSimpleDataSource;

import com.garnolor.dqc.commons.beanwriter.ReflectionPropertyAccessor;
import com.garnolor.dqc.commons.beanwriter.XmlBeanWriter;
import com.garnolor.dqc.commons.util.MultiHashMap;
import com.garnolor.dqc.commons.util.reflect.SimplePropertySelector;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.rdm.dblayer.persistence.IRdmAfterTableCreateSqlRunner;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.impl.RdmDataSource;
import com.garnolor.rdm.dblayer.persistence.physical.RdmPhysicalTable;
import com.garnolor.rdm.dblayer.register.IFatalMessageReporter;
import com.garnolor.rdm.dblayer.register.RdmDefaultTableDefinitionValidator;
import com.garnolor.rdm.model.alterer.hints.AlterHintsModel;
import com.garnolor.rdm.model.alterer.hints.RdmAlterHints;
import com.garnolor.rdm.model.alterer.hints.RdmHintHelper;
import com.garnolor.rdm.model.alterer.setup.AltererSetup;
import com.garnolor.rdm.model.alterer.setup.EntityAlterConfig;

/**
 * Model alteration on PostgreSQL, through 007's alterer and the layer's table creator. The old
 * model has Kept(id, name, old_col), Country with tables Country and Country_e (id, iso) and
 * Gone; the new one Kept(id, name, new_col), State and State_e (id, code) that a hint maps from
 * Country (iso -> code), and Fresh.
 */
class ModelAltererTest {

    private static final String ROOT_URL = "jdbc:postgresql://localhost:5432/postgres";
    /**
     * The hex of System.nanoTime() gives each test instance its own database name, so a repeated
     * or overlapping run never reuses a database that another run still holds.
     */
    private final String db = "b7_alterer_" + Long.toHexString(System.nanoTime());
    private PGSimpleDataSource ds;
    private IRdmPersistenceLayer layer;
    private final List<String> messages = new ArrayList<>();
    /**
     * Holds only the tables created with created=true, which are the old model's tables, so the
     * execute test can work out which table names must disappear.
     */
    private final List<RdmPhysicalTable> sources = new ArrayList<>();
    private RdmPhysicalTable kept;
    private RdmPhysicalTable country;
    private RdmPhysicalTable newKept;
    private RdmPhysicalTable state;
    private RdmPhysicalTable stateEdit;
    private RdmPhysicalTable fresh;

    @BeforeEach
    void createDatabase() throws Exception {
        // Connects to the server's postgres database because the test database does not exist yet;
        // the user is postgres with an empty password.
        try (Connection c = DriverManager.getConnection(ROOT_URL, "postgres", "")) {
            c.createStatement().execute("create database " + db);
        }
        ds = new PGSimpleDataSource();
        ds.setURL("jdbc:postgresql://localhost:5432/" + db);
        ds.setUser("postgres");
        // Every fatal and error call, with or without a throwable, is appended to messages; no
        // test here asserts on them.
        IFatalMessageReporter rep = new IFatalMessageReporter() {
            public void fatal(String m) { messages.add(m); }
            public void fatal(String m, Throwable t) { messages.add(m + " " + t); }
            public void error(String m) { messages.add(m); }
        };
        // The layer is built over the new database's data source. Every table the tests create or
        // query goes through it and through ds.
        layer = RdmDataSource.create(ds, rep, new RdmDefaultTableDefinitionValidator(ds))
                .createPersistenceLayer((m, t) -> messages.add(m));
    }

    @AfterEach
    void dropDatabase() throws Exception {
        try (Connection c = DriverManager.getConnection(ROOT_URL, "postgres", "")) {
            // WITH (FORCE) ends sessions that are still connected, such as pooled connections from
            // ds, which would otherwise block the drop. IF EXISTS keeps the drop from failing when
            // creation never succeeded.
            c.createStatement().execute("drop database if exists " + db + " with (force)");
        }
    }

    /** A table of the layer; with created, it exists in the database. */
    private RdmPhysicalTable table(String name, boolean created, Object... columns) throws SQLException {
        // The empty braces create an anonymous subclass; the instance only carries the layer and
        // the name.
        RdmPhysicalTable t = new RdmPhysicalTable(layer, name) {
        };
        // Every table starts with the id column that the insert statements fill first and that
        // select() orders by.
        t.getPhysicalTable().registerColumn("id", RdmColumnType.LONG_INTEGER, null, true, false);
        // The remaining arguments are read in triples of name, type and length. For example,
        // "name", STRING, 50 registers a 50-character name column, and a null length is used for
        // INTEGER. A count that is not a multiple of three throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < columns.length; i += 3) {
            t.getPhysicalTable().registerColumn((String) columns[i], (RdmColumnType) columns[i + 1], (Integer) columns[i + 2]);
        }
        // Only tables of the old model exist in the database before alteration. The new model's
        // tables are left for the alterer's table creator to make.
        if (created) {
            layer.ensureTable(t.getPhysicalTable(), IRdmAfterTableCreateSqlRunner.EMPTY);
            sources.add(t);
        }
        return t;
    }

    private EntityAlterConfig<RdmColumnType> entity(String name, RdmPhysicalTable... tables) {
        EntityAlterConfig<RdmColumnType> e = new EntityAlterConfig<>(name);
        for (RdmPhysicalTable t : tables) {
            // An entity gets one default table info per table passed in, so Country has two, for
            // Country and Country_e.
            e.addDefaultTableInfo(t.getPhysicalDbTableInfo(layer));
        }
        return e;
    }

    private void sql(String... statements) throws SQLException {
        try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
            for (String st : statements) {
                s.execute(st);
            }
        }
    }

    private List<String> rows(String query) throws SQLException {
        List<String> out = new ArrayList<>();
        // Each row becomes its columns joined by "|". An SQL NULL comes back from getString as
        // null, and StringBuilder appends it as "null", so a row reads, for example, "1|one|null".
        try (Connection c = ds.getConnection(); ResultSet rs = c.createStatement().executeQuery(query)) {
            while (rs.next()) {
                StringBuilder b = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    b.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                out.add(b.toString());
            }
        }
        return out;
    }

    private Set<String> tables() throws SQLException {
        // The TreeSet sorts the names so that two sets of table names can be compared with
        // assertEquals, whatever order the catalogue returns them in.
        return new TreeSet<>(rows("select table_name from information_schema.tables where table_schema = 'public'"));
    }

    private AlterHintsModel hints() {
        AlterHintsModel hints = new AlterHintsModel();
        // This is the only hint: entity Country becomes State, and its column iso becomes code.
        hints.addEntityHint("Country", "State").addColumnHint("iso", "code", null);
        return hints;
    }

    /**
     * Builds both models (the old one's tables filled) and the alterer; codeType is the type of
     * State's code column.
     */
    private TestAlterer alterer(RdmColumnType codeType) throws Exception {
        // The setup is keyed by the two strings "v1" and "v2" for the source and target models.
        AltererSetup<String, RdmColumnType> setup = new AltererSetup<>("v1", "v2");
        setup.setAlterHints(hints());
        // The old model's tables are created for real and recorded in sources.
        kept = table("Kept", true, "name", RdmColumnType.STRING, 50, "old_col", RdmColumnType.STRING, 20);
        country = table("Country", true, "iso", RdmColumnType.STRING, 3);
        RdmPhysicalTable countryEdit = table("Country_e", true, "iso", RdmColumnType.STRING, 3);
        setup.addSourceEntity(entity("Kept", kept));
        setup.addSourceEntity(entity("Country", country, countryEdit));
        setup.addSourceEntity(entity("Gone", table("Gone", true, "v", RdmColumnType.STRING, 10)));
        // The table object's toString is its SQL name, and the values are positional: id first,
        // then the columns in the order they were registered. Gone is left empty.
        sql("insert into " + kept + " values (1, 'one', 'x'), (2, 'two', 'y')",
                "insert into " + country + " values (1, 'CZE'), (2, 'SVK')",
                "insert into " + countryEdit + " values (3, 'AUT')");

        // The target tables are only registered. Kept drops old_col and gains new_col as an
        // INTEGER with no length.
        newKept = table("Kept", false, "name", RdmColumnType.STRING, 50, "new_col", RdmColumnType.INTEGER, null);
        // The code column's type comes from the caller. STRING lets the iso values copy over,
        // while INTEGER makes the copy of 'CZE' fail.
        state = table("State", false, "code", codeType, 3);
        stateEdit = table("State_e", false, "code", codeType, 3);
        fresh = table("Fresh", false, "label", RdmColumnType.STRING, 40);
        setup.addTargetEntity(entity("Kept", newKept));
        setup.addTargetEntity(entity("State", state, stateEdit));
        setup.addTargetEntity(entity("Fresh", fresh));
        // calculateAlteration plans the tasks here, before any test reads getTasks or calls
        // execute.
        TestAlterer alterer = new TestAlterer(setup, layer.createTableCreator(null, IRdmAfterTableCreateSqlRunner.EMPTY));
        alterer.calculateAlteration();
        return alterer;
    }

    /** The rows of the table (ordered by id) through the SQL names the layer gives it and its columns. */
    private List<String> select(RdmPhysicalTable t, String... columns) throws SQLException {
        // id is written literally, but each other column goes through getColumn, so the query uses
        // the SQL name the layer gave it.
        StringBuilder q = new StringBuilder("select id");
        for (String c : columns) {
            q.append(", ").append(t.getPhysicalTable().getColumn(c));
        }
        return rows(q.append(" from ").append(t).append(" order by id").toString());
    }

    @Test
    void planPairsKeptRenamedRemovedAndNewEntities() throws Exception {
        TestAlterer alterer = alterer(RdmColumnType.STRING);

        // Each task is keyed as source>target, with "null" on the side an entity lacks, for
        // example "Gone>null". toMap throws on a duplicate key, so two tasks for the same pair
        // would fail here.
        Map<String, IAlterModelTask<RdmColumnType>> tasks = alterer.getTasks().stream()
                .collect(Collectors.toMap(t -> t.getSourceEntityName() + ">" + t.getTargetEntityName(), t -> t));
        assertEquals(Set.of("Gone>null", "null>Fresh", "Country>State", "Kept>Kept"), tasks.keySet());
        assertEquals(AlterType.DELETE, tasks.get("Gone>null").getAlterType());
        assertEquals(AlterType.ADD, tasks.get("null>Fresh").getAlterType());
        assertEquals(AlterType.ALTER, tasks.get("Country>State").getAlterType());
        assertEquals(AlterType.ALTER, tasks.get("Kept>Kept").getAlterType());
        // only the rename is an entity alter: the permission transfer drops the roles of the others
        assertTrue(tasks.get("Country>State").hasEntityAlter());
        assertFalse(tasks.get("Kept>Kept").hasEntityAlter());

        // For Kept, the only added column is new_col and the only deleted one is old_col. Fresh,
        // being new, adds all of its columns, id included.
        assertEquals(List.of("new_col"), alterer.getEntityColumnNames("Kept", null, AlterType.ADD).allValues());
        assertEquals(Set.of("old_col"), alterer.getEntityColumnNames("Kept", null, AlterType.DELETE).keySet());
        assertEquals(Set.of("id", "label"), new TreeSet<>(alterer.getEntityColumnNames(null, "Fresh", AlterType.ADD).allValues()));
        // iso -> code once, though both tables of the entity have the column
        assertEquals(List.of(Map.entry("iso", "code")),
                alterer.getPermissionColumnNames(null, "State", null, AlterType.ALTER).entries());
    }

    @Test
    void executeKeepsRowsOfKeptAndRenamedEntities() throws Exception {
        TestAlterer alterer = alterer(RdmColumnType.STRING);
        Set<String> before = tables();

        // The alterer serves as its own messages reporter, so a failure message shows the errors
        // it collected.
        assertTrue(alterer.execute(alterer), alterer.errors.toString());

        // the altered and created tables are those of the new model
        for (RdmPhysicalTable t : List.of(newKept, state, stateEdit, fresh)) {
            // ensureExistingTable reporting no change shows that each table the alterer created
            // already matches its new-model definition.
            assertFalse(layer.ensureExistingTable(t.getPhysicalTable()).changed(), t.getPhysicalTable().getName());
        }
        // new_col has no source, so it is null on both copied rows, and old_col's values are gone.
        assertEquals(List.of("1|one|null", "2|two|null"), select(newKept, "name", "new_col"));
        // Rows from Country go to State and rows from Country_e go to State_e, with iso renamed to
        // code.
        assertEquals(List.of("1|CZE", "2|SVK"), select(state, "code"));
        assertEquals(List.of("3|AUT"), select(stateEdit, "code"));
        assertEquals(List.of(), select(fresh, "label"));
        // Expected tables are the starting ones, minus every old-model table (Gone included), plus
        // the four new-model tables.
        Set<String> expected = new TreeSet<>(before);
        sources.forEach(t -> expected.remove(t.toString()));
        List.of(newKept, state, stateEdit, fresh).forEach(t -> expected.add(t.toString()));
        assertEquals(expected, tables());
    }

    @Test
    void failingTaskRollsAllBack() throws Exception {
        // an integer column cannot take the text of iso: the State task fails after Kept's copy
        TestAlterer alterer = alterer(RdmColumnType.INTEGER);
        // The table set is taken after alterer() has created the old tables, so it is the state a
        // rollback must restore.
        Set<String> before = tables();

        assertFalse(alterer.execute(alterer));

        assertFalse(alterer.errors.isEmpty());
        // After the failure, the table list is unchanged and the old rows are still present,
        // including Kept's, which the State task followed.
        assertEquals(before, tables());
        assertEquals(List.of("1|one|x", "2|two|y"), select(kept, "name", "old_col"));
        assertEquals(List.of("1|CZE", "2|SVK"), select(country, "iso"));
    }

    @Test
    void hintsFromXmlAreCheckedAgainstTargetModel() throws Exception {
        RdmAlterHints config = new RdmAlterHints();
        // The XML maps column iso to kod, which is not among State's columns.
        new XmlBeanWriter(new SimplePropertySelector(), new ReflectionPropertyAccessor()).deserializeProperties(config,
                XmlDomUtil.createRootElementFromString("<alterHints><entities><entity source='Country' target='State'>"
                        + "<columns><column source='iso' target='kod'/></columns></entity></entities></alterHints>"));
        AlterHintsModel model = new AlterHintsModel();
        RdmHintHelper.loadHints(config, model);
        // The target model seen by the validation has only State with columns id and code.
        MultiHashMap<String, String> columns = new MultiHashMap<>();
        columns.put("State", "id");
        columns.put("State", "code");

        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> model.validateToTarget(columns, new MultiHashMap<>()));
        assertTrue(e.getMessage().contains("State.kod"), e.getMessage());
    }

    /** The alterer over the layer's table creator, collecting errors; source handles read from the db. */
    private static class TestAlterer extends AbstractModelAlterer<String, RdmColumnType> implements IAlterationMessagesReporter {
        private final List<String> errors = new ArrayList<>();

        TestAlterer(AltererSetup<String, RdmColumnType> setup, ITableCreator<RdmColumnType> creator) throws SQLException {
            super(setup, creator, true);
        }

        @Override
        public void aboutToDropSourceData() {
        }

        @Override
        public void dispose() {
        }

        @Override
        public void info(String entityName, String columnName, String problem) {
        }

        @Override
        public void warning(String entityName, String columnName, String problem, Throwable t) {
        }

        @Override
        public void error(String entityName, String detailName, String problem, Throwable t) {
            errors.add(problem + ": " + t);
        }
    }
}
