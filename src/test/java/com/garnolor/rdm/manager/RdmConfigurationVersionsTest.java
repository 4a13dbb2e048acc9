/*
 * These tests run in the fixed @Order sequence and share one server and its boot manager, so each
 * test starts from the state the previous one left. start deploys model-1 unattended and adds two
 * countries. Test 1 keeps that version active after a broken deploy. Test 2 moves to model-2
 * through an approved review. Test 3 ends back on model-2. Test 4 boots the database repository
 * again, and tests 5 and 6 boot fresh file repositories. Boots, resumes and reboots are bracketed
 * by lock and an unlock in their completion callback. Repository reads open and finish their own
 * transaction through inRepository. Test 7 uses a server of its own.
 */
package com.garnolor.rdm.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.mdm.be.shared.messages.IMessageAppender;
import com.garnolor.mdm.be.shared.messages.IServerMessage;
import com.garnolor.mdm.be.shared.messages.ServerMessageSeverity;
import com.garnolor.rdm.RdmTestServer;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.manager.config.provider.RdmFileSystemVersion;
import com.garnolor.rdm.manager.config.provider.VersionProcessState;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;
import com.garnolor.rdm.manager.data.RdmSaveField;
import com.garnolor.rdm.manager.persistence.RdmRoleType;
import com.garnolor.rdm.manager.startup.RdmStartupState;
import com.garnolor.rdm.manager.startup.StartupPhaseCode;
import com.garnolor.rdm.proxy.IRdmColumnProxy;
import com.garnolor.rdm.proxy.RdmEntityProxy;
import com.garnolor.rdm.proxy.RdmOperationContext;
import com.garnolor.rdm.proxy.RdmRowToSaveDataProxy;
import com.garnolor.rdm.proxy.RdmTableProxy;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Configuration versions in the repository of the boot manager: a broken model reverted, a changed
 * model redeployed through the review of its alteration plan, version management and repair mode,
 * versions kept across a boot in both repository kinds, and the first configuration awaited without
 * start-empty.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RdmConfigurationVersionsTest {

    static RdmTestServer server;
    static RdmBootManager bootManager;

    @BeforeAll
    static void start() throws Exception {
        // Two users. reader gets the roles rdm and rdm_reader, and test 2 grants rdm_reader view
        // rights to check them after a model change.
        server = new RdmTestServer(Map.of("users", "admin,reader", "user.reader.roles", "rdm,rdm_reader"));
        bootManager = server.getEnvironment().getBootManager();
        // The unattended config lets this deploy reach SUCCESS without a review step.
        assertEquals(RdmStartupState.SUCCESS, server.deployFiles(Map.of("config.xml", read("config-unattended.xml"), "model.xml", read("model-1.xml"))));
        RdmTableProxy country = server.open(RdmTestServer.ADMIN).getTable("country");
        // Adds countries CZ and PL, named cz and pl. Later tests read them back as label=cz and
        // label=pl.
        for (String code : new String[] {"CZ", "PL"}) {
            RdmRowToSaveDataProxy row = country.createToSaveData();
            row.add("code", new RdmSaveField(code));
            row.add("name", new RdmSaveField(code.toLowerCase()));
            // The result of newRow is not checked here. The rows are checked later through
            // rows("country").
            country.newRow(row);
        }
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @Test
    @Order(1)
    void revertsToTheLastValidConfiguration() throws Exception {
        // The active version id is kept so the test can show it is unchanged after the failed
        // deploy.
        long active = inRepository(t -> bootManager.getActiveVersion(t)).getId();
        List<String> errors = new ArrayList<>();
        IMessageAppender<IServerMessage> appender = new IMessageAppender<IServerMessage>() {
            public void message(IServerMessage m) {
                if (m.getSeverity() == ServerMessageSeverity.ERROR) {
                    errors.add(m.getMessage());
                }
            }

            public void close() {
            }
        };
        // The appender is attached only for the broken deploy and removed again once the polling
        // ends.
        server.getEnvironment().getMessageStorage().addAppender(appender);
        // Points column old of country at a domain that does not exist, so building the model
        // fails.
        String broken = read("model-1.xml").replace("<column name=\"old\" domain=\"code\"/>", "<column name=\"old\" domain=\"nosuch\"/>");
        // The mutation itself must succeed. The test then waits for the application state instead
        // of using the mutation's answer.
        JSONObject result = server.graphql(RdmTestServer.ADMIN, "mutation($c: ConfigArgument) { deployConfiguration(configuration: $c) { success } }",
                Map.of("c", Map.of("name", "broken", "version", 2, "url", "", "model", broken)));
        assertTrue(!result.has("errors"), result.toString());
        // Polls up to 600 times 100 ms, about 60 seconds, until the state is SUCCESS. On timeout
        // the loop just ends and the assertions that follow fail.
        for (int i = 0; i < 600 && !RdmStartupState.SUCCESS.equals(bootManager.getApplicationState()); i++) {
            Thread.sleep(100);
        }
        server.getEnvironment().getMessageStorage().removeAppender(appender);
        assertTrue(errors.contains("Domain 'nosuch' not found for column 'old' in entity 'country'."), errors.toString());
        // The same active id means the broken version was not activated.
        assertEquals(active, inRepository(t -> bootManager.getActiveVersion(t)).getId());
        // No version is left in SCHEDULED or APPROVED state.
        assertEquals(List.of(), inRepository(t -> bootManager.getVersionsInStates(t, VersionProcessState.SCHEDULED, VersionProcessState.APPROVED)));
        // The entities are still model-1's.
        assertEquals(List.of("city", "country", "gone"), entities());
    }

    @Test
    @Order(2)
    void redeploysAChangedModelAfterReview() throws Exception {
        RdmOperationContext admin = server.open(RdmTestServer.ADMIN);
        // View rights on city and country, and on country's columns code and name, are granted
        // before the model changes so they can be checked afterwards.
        admin.assignToEntityRoles("city", Set.of("rdm_reader"), RdmRoleType.V);
        admin.assignToEntityRoles("country", Set.of("rdm_reader"), RdmRoleType.V);
        admin.assignToEntityToRoleColumns("country", "rdm_reader", Set.of("code", "name"), RdmRoleType.V);

        // With config-review.xml the deploy stops at WAITING_FOR_ACTION with an alteration plan,
        // and alter-hints.xml is deployed along with it.
        assertEquals(RdmStartupState.WAITING_FOR_ACTION, server.deployFiles(Map.of("config.xml", read("config-review.xml"),
                "model.xml", read("model-2.xml"), "alter-hints.xml", read("alter-hints.xml"))));
        assertNotNull(bootManager.getModelAlterer());

        // The reviewer approves the scheduled version and resumes.
        bootManager.lock();
        // The approval runs in a repository transaction. The lambda returns null because
        // inRepository expects a value.
        inRepository(t -> {
            bootManager.approveScheduledConfiguration(t);
            return null;
        });
        // State SUCCESS is asserted right after resume returns.
        bootManager.resume(false, (state, stopped) -> bootManager.unlock());
        assertEquals(RdmStartupState.SUCCESS, bootManager.getApplicationState());
        // The model now has country, region and town. The country rows keep their data, with the
        // old name values under label and the new column extra empty.
        assertEquals(List.of("country", "region", "town"), entities());
        assertEquals(List.of("code=CZ,label=cz,extra=null", "code=PL,label=pl,extra=null"), rows("country"));
        // The reader's permissions follow the renamed entity and column.
        RdmOperationContext reader = server.open("reader");
        // The reader sees town, which holds city's former grant, and country, but not region,
        // which was never granted.
        assertEquals(List.of("country", "town"), Arrays.stream(reader.getTables()).map(RdmEntityProxy::getEntityName).sorted().collect(Collectors.toList()));
        // Only code and label are visible, with label carrying the grant given to name.
        assertEquals(List.of("code", "label"), reader.getTable("country").getProxyColumns().stream().map(IRdmColumnProxy::getName).sorted().collect(Collectors.toList()));
    }

    @Test
    @Order(3)
    void managesVersionsAndARejectedReview() throws Exception {
        assertTrue(bootManager.canManageConfigurations());
        bootManager.lock();
        try {
            // Creates a draft under the lock. While it exists acceptsNewConfiguration is false,
            // and a second createConfiguration throws IllegalStateException.
            long draft = inRepository(t -> bootManager.createConfiguration("draft", t)).getId();
            assertFalse((boolean) inRepository(t -> bootManager.acceptsNewConfiguration(t)));
            assertEquals("Configuration manager does not accept new configurations now.", assertThrows(IllegalStateException.class,
                    () -> inRepository(t -> bootManager.createConfiguration("second", t))).getMessage());
            inRepository(t -> {
                // Deleting the draft makes the manager accept new configurations again.
                bootManager.deleteConfigurationById(draft, t);
                return null;
            });
            assertTrue((boolean) inRepository(t -> bootManager.acceptsNewConfiguration(t)));
        } finally {
            // Unlocked in finally so the following deploy is not blocked when an assertion fails.
            bootManager.unlock();
        }

        // A plan under review: repair mode makes the paused application active for a while; the
        // review is cancelled and the version dropped.
        assertEquals(RdmStartupState.WAITING_FOR_ACTION, server.deployFiles(Map.of("config.xml", read("config-review.xml"),
                "model.xml", read("model-2.xml").replace("<column name=\"extra\" domain=\"code\"/>", ""))));
        // The paused application waiting for review.
        IRdmApplication paused = bootManager.getPendingApplication();
        // In repair mode the paused application is the current one. Stopping repair mode leaves no
        // current application.
        bootManager.startRepairingMode();
        assertEquals(paused, bootManager.getApplication());
        bootManager.stopRepairingMode();
        assertNull(bootManager.getApplication());
        // The first cancelResume succeeds. A second one throws because nothing is stopped any
        // more.
        bootManager.cancelResume();
        // The version name at the end of the message is cut off so that only the fixed text is
        // compared.
        assertEquals("Resume was called when the application was not stopped.",
                assertThrows(RuntimeException.class, () -> bootManager.cancelResume()).getMessage().replaceAll(" Version '.*'$", ""));
        // Locked for deleting the scheduled version and rebooting. The reboot callback unlocks.
        bootManager.lock();
        inRepository(t -> {
            bootManager.deleteConfigurationById(bootManager.getScheduledVersion(t).getId(), t);
            return null;
        });
        // The plan is cleared before the reboot.
        bootManager.clearModelAlterer();
        // The reboot brings back the active model-2, with the same three entities as before.
        bootManager.rebootConfiguration(server.getEnvironment(), false, (state, stopped) -> bootManager.unlock());
        assertEquals(RdmStartupState.SUCCESS, bootManager.getApplicationState());
        assertEquals(List.of("country", "region", "town"), entities());
    }

    @Test
    @Order(4)
    void keepsVersionsAcrossABoot() throws Exception {
        // The active version in the database repository before the boot.
        RdmFileSystemVersion active = inRepository(t -> bootManager.getActiveVersion(t));
        bootManager.lock();
        // Boots again from the database repository. The callback releases the lock taken just
        // before.
        bootManager.boot(server.getEnvironment(), "database", null, EnumSet.of(StartupPhaseCode.VALIDATE_LICENSE), false,
                (state, stopped) -> bootManager.unlock());
        assertEquals(RdmStartupState.SUCCESS, bootManager.getApplicationState());
        // The boot keeps the same active version and its data.
        assertEquals(active.getId(), inRepository(t -> bootManager.getActiveVersion(t)).getId());
        assertEquals(List.of("code=CZ,label=cz,extra=null", "code=PL,label=pl,extra=null"), rows("country"));
    }

    @Test
    @Order(5)
    void fileRepositoryKeepsVersionsAcrossABoot(@TempDir Path dir) throws Exception {
        // A per-test temporary directory used as a file repository URL.
        String repository = "file://" + dir;
        bootManager.lock();
        bootManager.boot(server.getEnvironment(), repository, null, EnumSet.of(StartupPhaseCode.VALIDATE_LICENSE), false,
                (state, stopped) -> bootManager.unlock());
        // A new, empty file repository starts with no entities.
        assertEquals(List.of(), entities());
        // The entity names are replaced so the listing shows that this model is the active one.
        assertEquals(RdmStartupState.SUCCESS, server.deployFiles(Map.of("config.xml", read("config-unattended.xml"),
                "model.xml", read("model-1.xml").replace("\"gone\"", "\"lake\"").replace("\"city\"", "\"river\"").replace("\"country\"", "\"sea\""))));

        bootManager.lock();
        // A second boot on the same directory must find the deployed version again.
        bootManager.boot(server.getEnvironment(), repository, null, EnumSet.of(StartupPhaseCode.VALIDATE_LICENSE), false,
                (state, stopped) -> bootManager.unlock());
        assertEquals(List.of("lake", "river", "sea"), entities());
        // Exactly two versions are kept, DEFAULT and test, both PROCESSED.
        assertEquals(List.of("DEFAULT:PROCESSED", "test:PROCESSED"), inRepository(t -> bootManager.getVersionsInStates(t, VersionProcessState.values()))
                .stream().map(v -> v.getDescription() + ":" + v.getState()).collect(Collectors.toList()));
    }

    @Test
    @Order(6)
    void fileRepositoryServesTheCssOfAVersion(@TempDir Path dir) throws Exception {
        bootManager.lock();
        // Another fresh temporary directory, separate from test 5's.
        bootManager.boot(server.getEnvironment(), "file://" + dir, null, EnumSet.of(StartupPhaseCode.VALIDATE_LICENSE), false,
                (state, stopped) -> bootManager.unlock());
        // A third item, look.css, is deployed with the config and model.
        assertEquals(RdmStartupState.SUCCESS, server.deployFiles(Map.of("config.xml", read("config-unattended.xml"),
                "model.xml", read("model-1.xml").replace("\"gone\"", "\"pond\"").replace("\"city\"", "\"brook\"").replace("\"country\"", "\"bay\""),
                "look.css", "h1{color:#c00}")));
        assertEquals(List.of("bay", "brook", "pond"), entities());
        // The admin context returns the version's CSS as one entry.
        assertEquals(List.of("h1{color:#c00}"), Arrays.asList(server.open(RdmTestServer.ADMIN).loadConfigurationCss()));
    }

    @Test
    @Order(7)
    void waitsForAFirstConfigurationWithoutStartEmpty() throws Exception {
        // A separate server with start-empty disabled, closed by try-with-resources. The shared
        // server is untouched.
        try (RdmTestServer empty = new RdmTestServer(Map.of("garnolor.one.rdm.static-config.start-empty", "false"))) {
            RdmBootManager waiting = empty.getEnvironment().getBootManager();
            // With no configuration yet, the pending state is WAITING_FOR_ACTION and there is no
            // current application.
            assertEquals(RdmStartupState.WAITING_FOR_ACTION, waiting.getPendingApplicationState());
            assertNull(waiting.getApplication());

            waiting.lock();
            // The transaction is opened on this server's data source, because inRepository always
            // uses the shared server.
            IRdmTransaction t = RdmPersistencyLayerProvider.createRepoLayer(empty.getEnvironment().getDataSourceProvider(), new StdOutLogger())
                    .createTransaction();
            try {
                // Deploys an in-memory map of items under the description first, inside the
                // transaction. The transaction is finished before resuming.
                waiting.deployConfigurationFromElements("first", Map.of("config.xml", read("config-unattended.xml"), "model.xml", read("model-1.xml")), t);
            } finally {
                t.finish();
            }
            // Resuming starts the first configuration. The callback releases the lock.
            waiting.resume(false, (state, stopped) -> waiting.unlock());
            assertEquals(RdmStartupState.SUCCESS, waiting.getApplicationState());
            assertEquals(List.of("city", "country", "gone"),
                    Arrays.stream(empty.open(RdmTestServer.ADMIN).getTables()).map(RdmEntityProxy::getEntityName).sorted().collect(Collectors.toList()));
        }
    }

    /**
     * Opens a fresh repository transaction on the shared server for each call and finishes it even
     * when the function throws.
     */
    private static <T> T inRepository(Function<IRdmTransaction, T> read) throws Exception {
        IRdmTransaction t = RdmPersistencyLayerProvider.createRepoLayer(server.getEnvironment().getDataSourceProvider(), new StdOutLogger())
                .createTransaction();
        try {
            return read.apply(t);
        } finally {
            t.finish();
        }
    }

    /**
     * Names of the tables the admin sees, sorted, so the order of getTables does not matter.
     */
    private static List<String> entities() throws Exception {
        return Arrays.stream(server.open(RdmTestServer.ADMIN).getTables()).map(RdmEntityProxy::getEntityName).sorted().collect(Collectors.toList());
    }

    /**
     * Renders each of the first ten rows as column=value pairs joined by commas, in field order,
     * and sorts the rows.
     */
    private static List<String> rows(String entity) throws Exception {
        RdmTableProxy t = server.open(RdmTestServer.ADMIN).getTable(entity);
        RdmRowSelectionInfo rsi = new RdmRowSelectionInfo();
        rsi.setState(RdmRowSelectionInfo.EDIT);
        return t.findRows(0, 10, t.createFilter(), rsi, new long[1], null).getRows().stream()
                .map(r -> r.getFields().stream().map(f -> f.getColumn().getName() + "=" + f.getValue()).collect(Collectors.joining(",")))
                .sorted().collect(Collectors.toList());
    }

    /**
     * Reads a resource from /versions/ as UTF-8 text.
     */
    private static String read(String name) throws Exception {
        try (InputStream in = RdmConfigurationVersionsTest.class.getResourceAsStream("/versions/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
