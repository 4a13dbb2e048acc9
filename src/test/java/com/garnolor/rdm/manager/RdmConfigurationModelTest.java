/*
 * Each test writes config.xml and one model resource into a newly created SCHEDULED version of a
 * file repository, then builds an RdmConfigurationModel from that version and records every
 * ERROR-severity message in the test's own list. The server is booted once and shared by all
 * tests. The repository directory is static, so each load adds one more version to the same
 * directory. One test also deploys the LONGTEXT model to the running server and reads back a long
 * value saved through the admin operation context.
 */
package com.garnolor.rdm.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.mdm.be.shared.messages.IMessageAppender;
import com.garnolor.mdm.be.shared.messages.IServerMessage;
import com.garnolor.mdm.be.shared.messages.ServerMessageSeverity;
import com.garnolor.mdm.be.shared.messages.ServerMessageStorage;
import com.garnolor.rdm.RdmTestServer;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.manager.config.RdmRelationshipConfig;
import com.garnolor.rdm.manager.config.provider.IRdmFileSystem;
import com.garnolor.rdm.manager.config.provider.RdmFSFileSystemProviderImpl;
import com.garnolor.rdm.manager.config.provider.RdmFileSystemVersion;
import com.garnolor.rdm.manager.config.provider.VersionProcessState;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;
import com.garnolor.rdm.manager.data.RdmSaveField;
import com.garnolor.rdm.manager.startup.RdmStartupState;
import com.garnolor.rdm.proxy.RdmEntityProxy;
import com.garnolor.rdm.proxy.RdmOperationContext;
import com.garnolor.rdm.proxy.RdmRowToSaveDataProxy;
import com.garnolor.rdm.proxy.RdmTableProxy;

/**
 * The configuration model of a version of a file repository (RdmFSFileSystemProviderImpl) holding
 * config.xml and a model file of src/test/resources/config, loaded with the booted program's
 * environment.
 */
class RdmConfigurationModelTest {

    /**
     * Created once in start and closed in stop. Every test uses this server's environment.
     */
    private static RdmTestServer server;
    /**
     * Static, so JUnit creates one directory for the whole class, and every call to load adds a
     * new version to it.
     */
    @TempDir
    static Path repo;
    /**
     * An instance field, so under JUnit's default per-method lifecycle each test sees only the
     * errors raised by its own load.
     */
    private final List<String> errors = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        server = new RdmTestServer();
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /** Writes config.xml and the model resource as model.xml into a new version and loads it. */
    private RdmConfigurationModel load(String model) throws Exception {
        RdmEnvironment env = server.getEnvironment();
        ServerMessageStorage messages = new ServerMessageStorage();
        // Only ERROR messages are kept. Warnings and information are dropped, so the tests can
        // compare exact lists of error texts.
        messages.addAppender(new IMessageAppender<IServerMessage>() {
            public void message(IServerMessage m) {
                if (m.getSeverity() == ServerMessageSeverity.ERROR) {
                    errors.add(m.getMessage());
                }
            }

            public void close() {
            }
        });
        // The provider reports to the local storage that holds the collecting appender, and also
        // gets the environment's event bus and server messages.
        RdmFSFileSystemProviderImpl provider = new RdmFSFileSystemProviderImpl(repo.toFile(), messages, env.getEventBus(),
                env.getServerMessages());
        // A repository transaction of its own. It is finished in the outer finally even when
        // building the model throws, as it does for the invalid model.
        IRdmTransaction t = RdmPersistencyLayerProvider.createRepoLayer(env.getDataSourceProvider(), new StdOutLogger())
                .createTransaction();
        try {
            // The version starts in SCHEDULED state, and its file system is reached through the
            // same transaction.
            RdmFileSystemVersion version = provider.createVersion("b8", VersionProcessState.SCHEDULED, t);
            IRdmFileSystem fs = provider.getFileSystem(version.getId(), t);
            IRdmFileSystem.IRdmFileSystemWriter writer = fs.getWriter(t);
            try (InputStream config = getClass().getResourceAsStream("/config/config.xml");
                    InputStream modelFile = getClass().getResourceAsStream("/config/" + model)) {
                // The chosen resource is always stored under the item name model.xml, whatever its
                // resource name, so only the resource read differs between tests.
                writer.writeItem(config, "config.xml");
                writer.writeItem(modelFile, "model.xml");
            } finally {
                // The writer is closed in finally, before the model is built from the same file
                // system.
                writer.close();
            }
            // Building the model reads the version's items and reports problems to messages. For
            // model-invalid.xml it throws after the errors have been collected.
            return new RdmConfigurationModel(fs, version, t, env, messages);
        } finally {
            t.finish();
        }
    }

    @Test
    void loadsEntitiesDomainsAndRelationship() throws Exception {
        RdmConfigurationModel model = load("model.xml");

        assertEquals(List.of(), errors);
        // Each entity is rendered as name(column:domain:type:size, ...). The INTEGER column
        // population has no size, so it prints as null.
        assertEquals(List.of("country(code:code:STRING:3, name:text:STRING:100)",
                "city(name:text:STRING:100, country_code:code:STRING:3, population:amount:INTEGER:null)"),
                Arrays.stream(model.getModel().getEntities()).map(e -> e.getName() + Arrays.stream(e.getColumns())
                        .map(c -> c.getName() + ":" + c.getDomain() + ":" + c.getType() + ":" + c.getSize())
                        .collect(Collectors.joining(", ", "(", ")"))).collect(Collectors.toList()));
        RdmRelationshipConfig[] relationships = model.getModel().getRelationships();
        assertEquals(1, relationships.length);
        RdmRelationshipConfig r = relationships[0];
        // Only the first column pair of the relationship is rendered, as name: parent.parentKey ->
        // child.childKey.
        assertEquals("city_country: country.code -> city.country_code", r.getName() + ": " + r.getParentEntity() + "."
                + r.getColumns()[0].getParentKeyColumn() + " -> " + r.getChildEntity() + "." + r.getColumns()[0].getChildKeyColumn());
        // the child's generated FK column comes from config.xml's pkColumnName
        assertEquals("generatedPk_city_country", model.createRelationFkColumnName(r.getName()));
    }

    /**
     * A column of a LONGTEXT domain: the deployed model has its table, and a value longer than any
     * sized string is saved and read back.
     */
    @Test
    void longTextColumnDeploysAndKeepsItsValue() throws Exception {
        // The second column of the first entity must have the LONGTEXT type before the same model
        // is deployed.
        assertEquals(RdmColumnType.LONGTEXT, load("model-longtext.xml").getModel().getEntities()[0].getColumns()[1].getType());
        try (InputStream in = getClass().getResourceAsStream("/config/model-longtext.xml")) {
            // The resource is read as UTF-8 text and deployed to the shared server. deploy answers
            // with the startup state.
            assertEquals(RdmStartupState.SUCCESS, server.deploy(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
        RdmOperationContext admin = server.open(RdmTestServer.ADMIN);
        // After this deploy the admin sees only the table note.
        assertEquals(List.of("note"), Arrays.stream(admin.getTables()).map(RdmEntityProxy::getEntityName).collect(Collectors.toList()));

        // 2000 repetitions of the five characters "line " make a 10,000-character value.
        String text = "line ".repeat(2000);
        RdmTableProxy note = admin.getTable("note");
        RdmRowToSaveDataProxy row = note.createToSaveData();
        row.add("code", new RdmSaveField("A"));
        row.add("description", new RdmSaveField(text));
        assertNull(note.newRow(row).getError());
        RdmRowSelectionInfo edit = new RdmRowSelectionInfo();
        edit.setState(RdmRowSelectionInfo.EDIT);
        // The first ten rows are read in EDIT state. The single saved row must come back with the
        // whole value unchanged.
        assertEquals(List.of(text), note.findRows(0, 10, note.createFilter(), edit, new long[1], null).getRows().stream()
                .map(r -> r.getField("description").getValue()).collect(Collectors.toList()));
    }

    @Test
    void reservedAndDuplicateNamesAreReported() {
        // load throws, but the errors reported before the throw stay in the list.
        RuntimeException e = assertThrows(RuntimeException.class, () -> load("model-invalid.xml"));

        assertEquals("Failed to create model", e.getMessage());
        // Both errors are expected in this order: a domain name that differs from an existing one
        // only in letter case, and the reserved entity name configrep.
        assertEquals(List.of("The item 'Domain 'CODE'' is not unique (conflicts with: 'Domain 'code'')",
                "Entity[0] has invalid name 'configrep'."), errors);
    }
}
