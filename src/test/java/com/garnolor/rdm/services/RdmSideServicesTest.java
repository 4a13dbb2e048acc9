/*
 * Boots one test server with the watchdog switched on and the config, model and audit-log files
 * deployed, then checks monitoring, the audit trail, the watchdog and the upgrade patches against
 * it. The tests share the static server and the audit lines that a handler on the audit logger
 * collects. Only the last test carries an explicit order, the highest possible, so it runs after
 * the others. This matters because it replaces the deployed configuration. The helpers newRow,
 * publish and read are reused by the SOAP and mail tests.
 */
package com.garnolor.rdm.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.mdm.be.shared.messages.IMessageAppender;
import com.garnolor.mdm.be.shared.messages.IServerMessage;
import com.garnolor.mdm.be.shared.messages.ServerMessageStorage;
import com.garnolor.rdm.RdmTestServer;
import com.garnolor.rdm.manager.data.RdmSecurityException;
import com.garnolor.rdm.manager.IRdmDataSourceProvider;
import com.garnolor.rdm.manager.data.RdmConfirmResult;
import com.garnolor.rdm.manager.data.RdmSaveField;
import com.garnolor.rdm.manager.data.RdmServerRangeType;
import com.garnolor.rdm.manager.data.RdmSetOfTablesIds;
import com.garnolor.rdm.manager.patches.IRdmPatch;
import com.garnolor.rdm.manager.patches.RdmPatchManager;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;
import com.garnolor.rdm.manager.settings.RdmClientSettings;
import com.garnolor.rdm.manager.startup.RdmStartupState;
import com.garnolor.rdm.monitoring.manager.RdmMonitoringManager;
import com.garnolor.rdm.proxy.RdmOperationContext;
import com.garnolor.rdm.proxy.RdmRowToSaveDataProxy;
import com.garnolor.rdm.proxy.RdmTableProxy;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The side services of a booted server: monitoring, audit, watchdog and upgrade patches.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RdmSideServicesTest {

    /**
     * Setting keys whose values, read from the first server, let a second server use the same data
     * and repository databases.
     */
    static final String DATA_URL = "garnolor.one.rdm.datasource.data.url";
    static final String REPOSITORY_URL = "garnolor.one.rdm.datasource.repository.url";

    static RdmTestServer server;
    /**
     * Filled from whichever thread logs an audit event; every access locks on the list itself,
     * because ArrayList is not thread-safe.
     */
    static final List<String> auditLines = new ArrayList<>();
    /**
     * Records logged under this name reach auditHandler; the audit test parses each message as one
     * JSON object.
     */
    static final Logger auditLogger = Logger.getLogger("audit.trail");
    /**
     * Keeps only the message text of each record; flush and close do nothing because nothing is
     * buffered.
     */
    static final Handler auditHandler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            synchronized (auditLines) {
                auditLines.add(record.getMessage());
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @BeforeAll
    static void start() throws Exception {
        // Attached before the server boots, so startup events are captured too; the audit test
        // clears the list before it starts.
        auditLogger.addHandler(auditHandler);
        // Watchdog enabled so that this server holds write access when the watchdog test boots a
        // second one.
        server = new RdmTestServer(Map.of("garnolor.one.rdm.static-config.use-watchdog", "true"));
        // Setup fails unless the deployment reports SUCCESS; the three files come from the test
        // classpath through read.
        assertEquals(RdmStartupState.SUCCESS, server.deployFiles(Map.of("config.xml", read("config.xml"), "model.xml", read("model.xml"),
                "audit-log.xml", read("audit-log.xml"))));
    }

    @AfterAll
    static void stop() throws Exception {
        // Detached so the static logger no longer holds this class's handler after the tests.
        auditLogger.removeHandler(auditHandler);
        server.close();
    }

    @Test
    void monitoringReportsLocksStatementsOperationsAndServiceCalls() throws Exception {
        // Histories are collected only between start and stop; the finally block stops monitoring
        // even when an assertion fails.
        RdmMonitoringManager monitoring = server.getContext().getBean(RdmMonitoringManager.class);
        monitoring.start();
        try {
            RdmOperationContext ctx = server.open(RdmTestServer.ADMIN);
            RdmTableProxy country = ctx.getTable("country");
            // Creating the row produces an insert statement, and the move to confirmation takes a
            // lock and runs as a background operation; the GraphQL call below adds a served
            // method.
            ctx.moveToConfirmation(country, List.of(newRow(ctx, "MON", "Monitored")), country.createFilter(), false, null);
            assertTrue(server.graphql(RdmTestServer.ADMIN, "{ getState }", null).toString().contains("SUCCESS"));

            // An acquire result of true together with a release time means the lock was both taken
            // and given back.
            assertTrue(Arrays.stream(monitoring.getHistoryLocks()).anyMatch(l -> l.getAcquireResult() && l.getReleaseTime() != null),
                    "a lock taken and released");
            assertTrue(Arrays.stream(monitoring.getHistoryStatements()).anyMatch(s -> s.getQuery().toLowerCase().contains("insert")),
                    "the insert of the new row");
            assertTrue(Arrays.stream(monitoring.getHistoryServiceMethods()).anyMatch(a -> a.getName().contains("handle")),
                    "the served GraphQL call");
            assertTrue(Arrays.stream(monitoring.getHistoryBackgroundOperations()).anyMatch(o -> o.getFinish() != null && o.getE() == null),
                    "the move to confirmation, run as a background operation");
        } finally {
            // After stop, the active-method report refuses to run, which the assertion below
            // checks.
            monitoring.stop();
        }
        // Stopped, the running reports refuse with the code's message.
        IllegalStateException e = assertThrows(IllegalStateException.class, monitoring::getActiveServiceMethods);
        assertEquals("Monitoring is not running", e.getMessage());
    }

    @Test
    void auditWritesAJsonLinePerEvent() throws Exception {
        synchronized (auditLines) {
            // Cleared because events from tests that ran earlier are still in the list.
            auditLines.clear();
        }
        RdmOperationContext ctx = server.open(RdmTestServer.ADMIN);
        // Four candidate events follow: an entity description read, a move to confirmation, a role
        // creation and an entity-name read, and only the last must stay unaudited.
        ctx.getEntityDescription("country");
        RdmTableProxy country = ctx.getTable("country");
        ctx.moveToConfirmation(country, List.of(newRow(ctx, "AUD", "Audited")), country.createFilter(), false, null);
        ctx.createRole("rdm_auditors");
        ctx.getEntityNames();
        List<JSONObject> lines = new ArrayList<>();
        synchronized (auditLines) {
            // Any captured line that is not a JSON object throws here and fails the test.
            auditLines.forEach(l -> lines.add(new JSONObject(l)));
        }
        // The failure message lists every parsed line, so a missing event can be seen next to
        // those that were written.
        assertTrue(lines.stream().anyMatch(l -> "READ_ENTITY_DESCRIPTION".equals(l.optString("OPERATION"))
                && "localhost".equals(l.optString("REMOTE_ADDR"))), lines.toString());
        assertTrue(lines.stream().anyMatch(l -> "MODIFY_MOVE_TO_CONFIRMATION".equals(l.optString("OPERATION"))
                && "admin".equals(l.optString("USERNAME"))), lines.toString());
        assertTrue(lines.stream().anyMatch(l -> "SEC_CREATE_ROLE".equals(l.optString("OPERATION"))), lines.toString());
        // Reads other than the four listed ones are not audited.
        assertFalse(lines.stream().anyMatch(l -> "READ_ENTITY_NAMES".equals(l.optString("OPERATION"))), lines.toString());
    }

    @Test
    void watchdogLetsOnlyOneOfTwoServersWrite() throws Exception {
        // The second server gets its own application id but this server's data and repository
        // URLs, so both compete for write access to the same databases.
        Properties settings = server.getContext().getBean("settings", Properties.class);
        try (RdmTestServer second = new RdmTestServer(Map.of("garnolor.one.rdm.static-config.use-watchdog", "true",
                "garnolor.one.rdm.application-id", "rdm-second", DATA_URL, settings.getProperty(DATA_URL),
                REPOSITORY_URL, settings.getProperty(REPOSITORY_URL)))) {
            // The first server already holds write access, so the second boots read-only; closing
            // it at the end of the try block releases its connections.
            assertFalse(server.getEnvironment().getBootManager().isReadOnly());
            assertTrue(second.getEnvironment().getBootManager().isReadOnly());
            RdmOperationContext ctx = second.open(RdmTestServer.ADMIN);
            // Any write through the read-only instance is refused with a security exception
            // carrying the read-only message.
            RdmSecurityException e = assertThrows(RdmSecurityException.class,
                    () -> ctx.moveToConfirmation(ctx.getTable("country"), List.of(1L), null, false, null));
            assertTrue(e.getMessage().contains("The instance is read-only."), e.getMessage());
        }
    }

    @Test
    void patchesRecomputeHistoryAndRewriteStoredFilterSettings() throws Exception {
        RdmOperationContext ctx = server.open(RdmTestServer.ADMIN);
        RdmTableProxy country = ctx.getTable("country");
        // Publishing, editing and publishing again leaves two history versions of this row: the
        // first is superseded and the second is current.
        Long gpk = newRow(ctx, "PAT", "Patched");
        assertFalse(publish(ctx, gpk).isError());
        RdmRowToSaveDataProxy edit = new RdmRowToSaveDataProxy(country);
        edit.add("name", new RdmSaveField("Patched again"));
        country.editRow(gpk, edit, false);
        assertFalse(publish(ctx, gpk).isError());
        // Stored settings with a filters part, so the check after the patches can show that
        // filters and the generic part survive.
        ctx.saveClientSettings(new RdmClientSettings.RdmClientSettingsSplit("<g/>", "<t/>", "<filters><filter name=\"f\"/></filters>", "en", null));

        // The first version's to-hcn is lost; the R10 patch computes it again.
        RdmPhysicalDescriptionsForEntity.RdmPhysicalHistoryTableForEntity history = ctx.getManager().getTable("country").getHistoryTable();
        // The history table's to-hcn column, found through the physical description rather than by
        // a fixed name.
        String toHcn = history.getToHistoryConfirmNumberColumn().getName();
        // A direct JDBC connection as user postgres with an empty password changes the history
        // table without going through the server.
        try (Connection c = DriverManager.getConnection(server.getContext().getBean("settings", Properties.class).getProperty(DATA_URL), "postgres", "");
                Statement st = c.createStatement()) {
            // Nulls the column in every row of the history table, not only in the rows of this
            // test.
            st.executeUpdate("update " + history.getSqlName() + " set " + toHcn + " = null");
            RdmPatchManager patches = server.getContext().getBean(RdmPatchManager.class);
            // Exactly two patches are registered, and an unknown name finds none.
            assertEquals(2, patches.getPatches().size());
            assertNull(patches.getPatch("no such patch"));
            for (IRdmPatch patch : patches.getPatches()) {
                // Each patch returns null on success; its name becomes the failure message.
                assertNull(patch.patch(ctx.getManager(), server.getContext().getBean(IRdmDataSourceProvider.class),
                        server.getEnvironment().getUsernameValuesProvider().createUsernameSqlType()), patch.getName());
            }
            try (ResultSet r = st.executeQuery("select count(" + toHcn + ") from " + history.getSqlName())) {
                // count of a column counts only non-null values: of the row's two versions, only
                // the superseded first gets a to-hcn back, giving 1.
                assertTrue(r.next() && r.getInt(1) == 1);
            }
        }
        // A fresh context reads the settings back after the patches ran.
        RdmClientSettings.RdmClientSettingsSplit patched = server.open(RdmTestServer.ADMIN).getClientSettings();
        assertEquals("<filters><filter name=\"f\"/></filters>", patched.getFiltersSerialized());
        assertEquals("<g/>", patched.getGenericSerialized());
    }

    /**
     * Runs last: it deploys broken configurations.
     */
    @Test
    @Order(Integer.MAX_VALUE)
    void configurationMistakesOfAuditAndMailFailWithTheCodesMessages() throws Exception {
        // Copy-on-write because messages can arrive from server threads while the test reads the
        // list.
        List<String> errors = new CopyOnWriteArrayList<>();
        server.getContext().getBean(ServerMessageStorage.class).addAppender(new IMessageAppender<IServerMessage>() {
            @Override
            public void message(IServerMessage message) {
                // Keeps the cause's message when there is one, since the expected texts come from
                // the underlying exceptions.
                errors.add(message.getCause() == null ? message.getMessage() : message.getCause().getMessage());
            }

            @Override
            public void close() {
            }
        });
        // The config now names a logging file that is not deployed, and audit-log.xml is left out.
        server.deployFiles(Map.of("config.xml", read("config.xml").replace("audit-log.xml", "missing.xml"),
                "model.xml", read("model.xml")));
        assertTrue(errors.contains("LoggerAuditWriter config 'trail':  logging config file 'missing.xml' does not exist."), errors.toString());
        // Workflow e-mails need an SMTP server, which this server's settings do not name: the
        // configuration is refused and the last valid one loads again.
        assertEquals(RdmStartupState.SUCCESS, server.deployFiles(Map.of("config.xml", read("soap-config.xml"), "model.xml",
                read("soap-model.xml"), "validators.xml", read("validators.xml"), "workflow.xml", read("workflow.xml"))));
        // Even though the deployment ends in SUCCESS, the refusal of the mail configuration is
        // still reported as a message.
        assertTrue(errors.stream().anyMatch(m -> m.contains("Email support not defined. Please provide necessary spring.mail application properties.")),
                errors.toString());
    }

    /**
     * Creates a country row with a code and a name, which may be null, and returns its gpk.
     */
    static Long newRow(RdmOperationContext ctx, String code, String name) throws Exception {
        RdmTableProxy table = ctx.getTable("country");
        RdmRowToSaveDataProxy row = new RdmRowToSaveDataProxy(table);
        row.add("code", new RdmSaveField(code));
        row.add("name", new RdmSaveField(name));
        return table.newRow(row).getGpk();
    }

    /**
     * Moves the rows of country to confirmation and publishes them together.
     */
    static RdmConfirmResult publish(RdmOperationContext ctx, Long... gpks) throws Exception {
        RdmTableProxy country = ctx.getTable("country");
        // The given rows move to confirmation first; confirmRows then publishes them as one set
        // with range ALL, and callers check isError on the result.
        ctx.moveToConfirmation(country, List.of(gpks), country.createFilter(), false, null);
        RdmSetOfTablesIds ids = new RdmSetOfTablesIds();
        ids.add("country", gpks);
        return ctx.confirmRows(RdmServerRangeType.ALL, ids, null, false);
    }

    static String read(String name) throws IOException {
        // Resources live under /services/ on the test classpath; a missing one yields a null
        // stream and fails at readAllBytes.
        try (InputStream in = RdmSideServicesTest.class.getResourceAsStream("/services/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
