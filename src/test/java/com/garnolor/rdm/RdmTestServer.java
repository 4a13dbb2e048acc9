package com.garnolor.rdm;

import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.main.configuration.IRdmNodeSetup;
import com.garnolor.rdm.manager.IRdmDataSourceProvider;
import com.garnolor.rdm.manager.RdmBootManager;
import com.garnolor.rdm.manager.RdmEnvironment;
import com.garnolor.rdm.manager.RdmPersistencyLayerProvider;
import com.garnolor.rdm.manager.data.RdmLockedObjectException;
import com.garnolor.rdm.manager.startup.RdmStartupState;
import com.garnolor.rdm.manager.startup.StartupPhaseCode;
import com.garnolor.rdm.proxy.RdmOperationContext;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.EnumSet;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONObject;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The shared test helper: the context the start builds, over a database of its own on the local
 * PostgreSQL, booted with the licence phase skipped (boot's own parameter), and served on a free
 * loopback port. Closing it stops the program and drops the database.
 */
public class RdmTestServer implements AutoCloseable {

    public static final String ADMIN = "admin";
    private static final String SERVER = "jdbc:postgresql://localhost:5432/";

    private final String database;
    private final AnnotationConfigApplicationContext context;
    private final HttpServer http;
    private final HttpClient client = HttpClient.newHttpClient();

    /**
     * Starts with the settings of the example file, the test's database and the given overrides;
     * with start-empty the built-in empty configuration becomes active.
     */
    public RdmTestServer(Map<String, String> overrides) throws Exception {
        database = "rdm_test_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        execute("create database " + database);
        Properties settings = new Properties();
        try (InputStream in = RdmTestServer.class.getResourceAsStream("/rdm-test.properties")) {
            settings.load(in);
        }
        for (String name : new String[] {"data", "repository"}) {
            settings.setProperty("garnolor.one.rdm.datasource." + name + ".url", SERVER + database);
            settings.setProperty("garnolor.one.rdm.datasource." + name + ".user", "postgres");
        }
        settings.putAll(overrides);
        try {
            context = RdmServer.createContext(settings);
        } catch (RuntimeException e) {
            execute("drop database " + database);
            throw e;
        }
        RdmBootManager bootManager = context.getBean(RdmBootManager.class);
        bootManager.lock();
        bootManager.boot(getEnvironment(), context.getBean(IRdmNodeSetup.class).getProperties().getModelRepo(), null,
                EnumSet.of(StartupPhaseCode.VALIDATE_LICENSE), false, (state, owner) -> bootManager.unlock());
        http = RdmServer.serve(context, 0);
    }

    public RdmTestServer() throws Exception {
        this(Map.of());
    }

    public RdmEnvironment getEnvironment() {
        return context.getBean(RdmEnvironment.class);
    }

    public AnnotationConfigApplicationContext getContext() {
        return context;
    }

    /**
     * Opens an operation context of the active application for the given user, as the served
     * requests do.
     */
    public RdmOperationContext open(String user) throws Exception {
        RdmBootManager bootManager = getEnvironment().getBootManager();
        return getEnvironment().getContextFactory().createOperationContext(bootManager, bootManager.getApplication().getStartupContext(),
                getEnvironment().getUsernameValuesProvider().createUsername(user), "localhost");
    }

    public String getUrl() {
        return "http://localhost:" + http.getAddress().getPort();
    }

    /**
     * Sends a GraphQL request to the served {@code /graphql} as the given user (null for none).
     */
    public JSONObject graphql(String user, String query, Map<String, Object> variables) throws Exception {
        JSONObject body = new JSONObject().put("query", query).put("variables", variables == null ? Map.of() : variables);
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(getUrl() + "/graphql"))
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        if (user != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":").getBytes(StandardCharsets.UTF_8)));
        }
        return new JSONObject(client.send(request.build(), HttpResponse.BodyHandlers.ofString()).body());
    }

    /**
     * Deploys a model through the GraphQL mutation and waits until the reboot it starts ends.
     */
    public RdmStartupState deploy(String model) throws Exception {
        RdmBootManager bootManager = getEnvironment().getBootManager();
        Object before = bootManager.getApplication();
        JSONObject result = graphql(ADMIN, "mutation($c: ConfigArgument) { deployConfiguration(configuration: $c) { success } }",
                Map.of("c", Map.of("name", "test", "version", 1, "url", "", "model", model)));
        if (result.has("errors")) {
            throw new IllegalStateException(result.toString());
        }
        return awaitReboot(bootManager, before);
    }

    /**
     * Deploys a configuration of several files (config.xml naming the others) through the boot
     * manager under its lock, for what the GraphQL mutation's fixed config.xml cannot carry
     * (inputs, systems, tasks), and waits until the reboot it starts ends.
     */
    public RdmStartupState deployFiles(Map<String, String> files) throws Exception {
        RdmBootManager bootManager = getEnvironment().getBootManager();
        Object before = bootManager.getApplication();
        IRdmTransaction transaction = RdmPersistencyLayerProvider.createRepoLayer(context.getBean(IRdmDataSourceProvider.class),
                new StdOutLogger()).createTransaction();
        bootManager.lock();
        try {
            bootManager.deployConfigurationFromElements("test", files, transaction);
        } finally {
            bootManager.unlock();
            transaction.finish();
        }
        bootManager.lock();
        bootManager.rebootConfiguration(getEnvironment(), true, (state, stopped) -> bootManager.unlock());
        return awaitReboot(bootManager, before);
    }

    /**
     * Waits until the reboot ends (it holds the boot manager's lock until then, a revert to the last
     * valid configuration included): SUCCESS when a new application is active, else the pending
     * application's state.
     */
    private static RdmStartupState awaitReboot(RdmBootManager bootManager, Object before) {
        for (int attempt = 0; ; attempt++) {
            try {
                bootManager.lock();
                break;
            } catch (RdmLockedObjectException e) {
                if (attempt == 12) {
                    throw new IllegalStateException("The reboot did not end.", e);
                }
            }
        }
        bootManager.unlock();
        Object application = bootManager.getApplication();
        if (application != null && application != before && RdmStartupState.SUCCESS.equals(bootManager.getApplicationState())) {
            return RdmStartupState.SUCCESS;
        }
        return bootManager.getPendingApplicationState();
    }

    @Override
    public void close() throws SQLException {
        http.stop(0);
        getEnvironment().getBootManager().close();
        context.close();
        execute("drop database " + database + " with (force)");
    }

    private static void execute(String sql) throws SQLException {
        try (Connection c = DriverManager.getConnection(SERVER + "postgres", "postgres", ""); Statement s = c.createStatement()) {
            s.execute(sql);
        }
    }
}
