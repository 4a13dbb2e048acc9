/*
 * Starts the program from a properties file named on the command line: the settings are loaded, a
 * Spring context of the program's components is built over them, the node is booted, and a JDK
 * HTTP server is started on the loopback interface. The three steps must run in that order,
 * because boot and serve both take their beans from the refreshed context. GraphQL requests are
 * parsed from JSON, run by RdmGraphQLHandler with an operation context built from the
 * basic-authorization user name, and answered as JSON with status 200 even when they fail. Step
 * requests go to RdmStepsHandler, and both handlers are wrapped in the same monitoring proxy. The
 * nested configuration supplies the beans nothing else creates, and its watchDog field carries the
 * watchdog from one bean method to another.
 */
package com.garnolor.rdm;

import com.garnolor.auditing.bus.EventBus;
import com.garnolor.auditing.bus.IEventBus;
import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.lib.authentication.api.AdminClient;
import com.garnolor.mdm.be.shared.messages.ServerMessageStorage;
import com.garnolor.rdm.commons.constants.RdmSharedConstants;
import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.config.RdmMainConfigurationBeans;
import com.garnolor.rdm.graphql.RdmGraphQLHandler;
import com.garnolor.rdm.graphql.RdmGraphQLRequest;
import com.garnolor.rdm.main.configuration.IRdmNodeSetup;
import com.garnolor.rdm.main.configuration.RdmNodeSetup;
import com.garnolor.rdm.manager.IRdmDataSourceProvider;
import com.garnolor.rdm.manager.RdmBootManager;
import com.garnolor.rdm.manager.RdmContextFactory;
import com.garnolor.rdm.manager.RdmDataSourceProvider;
import com.garnolor.rdm.manager.RdmEnvironment;
import com.garnolor.rdm.manager.RdmPersistencyLayerProvider;
import com.garnolor.rdm.manager.UsernameValuesProvider;
import com.garnolor.rdm.manager.config.RdmKeycloakUserProviderConfig;
import com.garnolor.rdm.manager.config.RdmMainProps;
import com.garnolor.rdm.manager.config.security.RdmTokenAuthConfig;
import com.garnolor.rdm.manager.config.staticconfig.RdmMainStaticConfig;
import com.garnolor.rdm.manager.data.RdmLockManager;
import com.garnolor.rdm.manager.data.RdmLockedObjectException;
import com.garnolor.rdm.manager.notificator.IRdmEmailSupport;
import com.garnolor.rdm.manager.notificator.RdmSmtpEmailSupport;
import com.garnolor.rdm.manager.patches.RdmPatchManager;
import com.garnolor.rdm.manager.scheduler.RdmPermissionsSyncScheduler;
import com.garnolor.rdm.manager.users.UsernameValuesProviderFactory;
import com.garnolor.rdm.manager.watchdog.IRdmWatchDog;
import com.garnolor.rdm.manager.watchdog.RdmDbWatchDog;
import com.garnolor.rdm.monitoring.manager.RdmMonitoringManager;
import com.garnolor.rdm.monitoring.proxy.MonitoredInterfaceProxy;
import com.garnolor.rdm.monitoring.proxy.MonitoringThreadUtils;
import com.garnolor.rdm.proxy.RdmCoreInitializer;
import com.garnolor.rdm.proxy.RdmOperationContext;
import com.garnolor.rdm.watchdog.RdmWatchDogStateProviderComponent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Base64;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.Executors;

import javax.sql.DataSource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * The start of the server: {@code java com.garnolor.rdm.RdmServer <settings file>}. It builds the
 * Spring context of the program's own components over the settings, boots the program and serves
 * GraphQL on a loopback port.
 */
public class RdmServer {

    public static final String HTTP_PORT = RdmMainProps.APP_PREFIX + ".http-port";

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        // args[0] must name the settings file, so main fails with ArrayIndexOutOfBoundsException
        // before anything is built when it is given no argument; Properties.load reads the stream
        // as ISO-8859-1.
        try (InputStream in = new FileInputStream(args[0])) {
            settings.load(in);
        }
        AnnotationConfigApplicationContext context = createContext(settings);
        boot(context);
        // The port value is parsed only after boot has run, so a non-numeric value throws
        // NumberFormatException with the node already booted but no server created.
        serve(context, Integer.parseInt(settings.getProperty(HTTP_PORT, "8080")));
    }

    /**
     * The program's components over the settings; the settings also answer their @Value
     * properties.
     */
    public static AnnotationConfigApplicationContext createContext(Properties settings) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // addFirst gives the settings the highest precedence, so a key in the file wins over a
        // system property or environment variable of the same name when @Value properties are
        // resolved.
        context.getEnvironment().getPropertySources().addFirst(new PropertiesPropertySource("settings", settings));
        // The Properties object is registered under the name "settings" before refresh, so the
        // bean methods can receive it through @Qualifier("settings").
        context.getBeanFactory().registerSingleton("settings", settings);
        context.register(RdmServerBeans.class, RdmMainConfigurationBeans.class, RdmKeycloakUserProviderConfig.class,
                UsernameValuesProviderFactory.class, RdmBootManager.class, RdmCoreInitializer.class, RdmContextFactory.class,
                RdmLockManager.class, RdmPatchManager.class, RdmPermissionsSyncScheduler.class, RdmMonitoringManager.class);
        // Refresh creates the singletons, so an exception from a bean method, such as the node
        // setup's validation, is thrown from createContext.
        context.refresh();
        return context;
    }

    /**
     * Boots under the boot manager's lock, which is released when boot is done. No phase is skipped.
     */
    public static void boot(AnnotationConfigApplicationContext context) throws RdmLockedObjectException {
        RdmBootManager bootManager = context.getBean(RdmBootManager.class);
        IRdmNodeSetup nodeSetup = context.getBean(IRdmNodeSetup.class);
        // If lock throws RdmLockedObjectException, boot is never started; otherwise the callback
        // releases the lock whatever state it is handed.
        bootManager.lock();
        // The post-init steps are passed as a method reference, so the boot manager obtains them
        // when it calls it rather than here.
        bootManager.boot(context.getBean(RdmEnvironment.class), nodeSetup.getProperties().getModelRepo(),
                nodeSetup::getPostInitSteps, nodeSetup.getBlacklistedSteps(), false, (state, isContextOwner) -> bootManager.unlock());
    }

    /**
     * Serves {@code /graphql} on the loopback interface: the JSON body {query, operationName,
     * variables} in, the handler's result as JSON out. The user is the one named in the request's
     * basic authorization; without a started application the request runs with no operation
     * context, which still answers getState.
     */
    public static HttpServer serve(AnnotationConfigApplicationContext context, int port) throws IOException {
        RdmEnvironment environment = context.getBean(RdmEnvironment.class);
        // One handler instance serves every request thread.
        RdmGraphQLHandler handler = new RdmGraphQLHandler(context.getBean(IRdmDataSourceProvider.class), environment);
        // Binding to the loopback address accepts local clients only; backlog 0 leaves the queue
        // length to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Each served call is reported to the monitoring as a service method call.
        MonitoredInterfaceProxy<HttpHandler> monitored = new MonitoredInterfaceProxy<>(context.getBean(IEventBus.class), HttpHandler.class, "Service");
        server.createContext(RdmSharedConstants.RDM_SERVLET_PATH_GRAPH_QL, monitored.getProxy(exchange -> {
            Map<String, Object> result;
            try (InputStream in = exchange.getRequestBody()) {
                // The whole body is read as UTF-8 before parsing, so a malformed body or a failed
                // context creation is caught below like any failure of the request.
                RdmGraphQLRequest request = RdmGraphQLRequest.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                // The operation context may be null (no started application, or no basic
                // authorization), and the handler receives it as null.
                result = handler.handleRequest(environment, createOperationContext(environment, exchange), request);
            } catch (Exception e) {
                // The failure becomes a result map, so the client still gets status 200 and a JSON
                // body.
                result = handler.handleException(e);
            }
            // The body is built in full first, so its exact length can be sent with the headers.
            byte[] body = toJson(result).toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }, MonitoringThreadUtils::getThreadUserName));
        // The steps context path ends in a slash, and the JDK server matches it as a prefix, so
        // every /steps/... path reaches the one RdmStepsHandler.
        server.createContext(RdmStepsHandler.CONTEXT_PATH, monitored.getProxy(new RdmStepsHandler(environment), MonitoringThreadUtils::getThreadUserName));
        // Requests are served in parallel, so a long step transfer does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        // start returns at once; the server's non-daemon pool threads keep the JVM running after
        // main returns.
        server.start();
        return server;
    }

    /**
     * The result as JSON, null values included.
     */
    private static Object toJson(Object value) {
        // Keys go through String.valueOf, so a null key becomes "null"; values are converted
        // recursively.
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            ((Map<?, ?>) value).forEach((k, v) -> object.put(String.valueOf(k), toJson(v)));
            return object;
        }
        // Collections keep their iteration order in the JSON array.
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            ((Collection<?>) value).forEach(v -> array.put(toJson(v)));
            return array;
        }
        // org.json's put drops a key whose value is null, so JSONObject.NULL keeps it: {a=null,
        // b=[1, null]} becomes {"a":null,"b":[1,null]}.
        return value == null ? JSONObject.NULL : JSONObject.wrap(value);
    }

    /**
     * Package-private so RdmStepsHandler, in the same package, can build the same context; it
     * treats a null result as an error.
     */
    static RdmOperationContext createOperationContext(RdmEnvironment environment, HttpExchange exchange) throws Exception {
        RdmBootManager bootManager = environment.getBootManager();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // Returns null in three cases: the boot manager has no application, the Authorization
        // header is missing, or the header is not of the Basic scheme.
        if (bootManager.getApplication() == null || authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        // substring(6) cuts off the "Basic " prefix; a value that is not valid Base64 makes decode
        // throw IllegalArgumentException.
        String credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
        // Only the part before the first colon is used, so "user:pw" gives "user", and credentials
        // with no colon give the whole string.
        String username = credentials.split(":", 2)[0];
        // The client's host string from the remote address is handed to the operation context
        // along with the user name.
        return environment.getContextFactory().createOperationContext(bootManager, bootManager.getApplication().getStartupContext(),
                environment.getUsernameValuesProvider().createUsername(username), exchange.getRemoteAddress().getHostString());
    }

    /**
     * The beans the program's components need and nothing in the program creates. Scheduling is on
     * for the @Scheduled jobs (the users synchronization, when its schedule is set).
     */
    @Configuration
    @EnableScheduling
    public static class RdmServerBeans {

        /**
         * Null when the node runs without a watchdog.
         */
        private IRdmWatchDog watchDog;

        @Bean
        public IRdmNodeSetup nodeSetup(@Qualifier("settings") Properties settings) {
            // Validation runs as the bean is created, so an invalid setup fails the context
            // refresh.
            RdmNodeSetup nodeSetup = new RdmNodeSetup(settings);
            nodeSetup.validate();
            return nodeSetup;
        }

        @Bean
        public IEventBus eventBus() {
            return new EventBus();
        }

        @Bean
        public ServerMessageStorage messageStorage(IRdmNodeSetup nodeSetup) {
            ServerMessageStorage storage = new ServerMessageStorage();
            // The node setup's message appenders are added to the storage in the order it returns
            // them.
            nodeSetup.getMessageAppenders().forEach(storage::addAppender);
            return storage;
        }

        @Bean
        public AdminClient adminClient(@Qualifier("settings") Properties settings) {
            return new AdminClient(settings);
        }

        @Bean
        public IRdmDataSourceProvider dataSourceProvider(@Qualifier("settings") Properties settings, ServerMessageStorage messageStorage, IEventBus eventBus) {
            // The two data sources read their keys under the names "data" and "repository".
            return new RdmDataSourceProvider(dataSource(settings, "data"), dataSource(settings, "repository"), messageStorage, eventBus);
        }

        /**
         * Null when the settings name no SMTP server: there is no e-mail support then.
         */
        @Bean
        public IRdmEmailSupport emailSupport(@Qualifier("settings") Properties settings, IRdmServerMessages<RdmMessageTO> serverMessages) {
            // Only the presence of the host key decides; the environment bean takes this as an
            // Optional, which is empty when the result is null.
            return settings.getProperty(RdmSmtpEmailSupport.HOST) == null ? null : new RdmSmtpEmailSupport(settings, serverMessages);
        }

        /**
         * With use-watchdog off there is no watchdog: the node is writable.
         */
        @Bean
        public RdmWatchDogStateProviderComponent watchDogStateProvider(IRdmNodeSetup nodeSetup, RdmMainStaticConfig staticConfig,
                IRdmDataSourceProvider dsp) throws SQLException {
            // The environment bean method declares this bean as a parameter, so Spring runs this
            // method first and the field is set before it is read there.
            watchDog = createWatchDog(nodeSetup, staticConfig, dsp);
            return new RdmWatchDogStateProviderComponent(watchDog);
        }

        @Bean
        public RdmEnvironment environment(IRdmNodeSetup nodeSetup, RdmMainStaticConfig staticConfig, IRdmDataSourceProvider dsp,
                RdmWatchDogStateProviderComponent watchDogStateProvider, RdmBootManager bootManager, ServerMessageStorage messageStorage,
                IEventBus eventBus, UsernameValuesProvider usernameValuesProvider, RdmContextFactory contextFactory,
                RdmLockManager lockManager, Optional<IRdmEmailSupport> emailSupport, RdmTokenAuthConfig tokenAuthConfig,
                IRdmServerMessages<RdmMessageTO> serverMessages) throws SQLException {
            return new RdmEnvironment(nodeSetup, staticConfig, dsp, watchDog, watchDogStateProvider, bootManager,
                    messageStorage, eventBus, usernameValuesProvider, contextFactory, lockManager, emailSupport, tokenAuthConfig,
                    serverMessages);
        }

        private static IRdmWatchDog createWatchDog(IRdmNodeSetup nodeSetup, RdmMainStaticConfig staticConfig, IRdmDataSourceProvider dsp)
                throws SQLException {
            // With use-watchdog off, both the environment and the state provider receive a null
            // watchdog.
            if (!staticConfig.isUseWatchDog()) {
                return null;
            }
            // The watchdog runs over a data layer built on the data source provider, with its log
            // going to standard output.
            return new RdmDbWatchDog(nodeSetup.getProperties().getApplicationId(),
                    RdmPersistencyLayerProvider.createDataLayer(dsp, new StdOutLogger()));
        }

        /**
         * A data source over the JDBC driver of the configured URL; connections are opened on
         * demand.
         */
        private static DataSource dataSource(Properties settings, String name) {
            // For the name "data" the keys are APP_PREFIX_DATASOURCE + ".data.url", ".data.user"
            // and ".data.password"; a missing key yields null, which is passed to DriverManager as
            // it is.
            String prefix = RdmMainProps.APP_PREFIX_DATASOURCE + "." + name + ".";
            String url = settings.getProperty(prefix + "url");
            String user = settings.getProperty(prefix + "user");
            String password = settings.getProperty(prefix + "password");
            // The dynamic proxy implements only DataSource, and each call is dispatched by method
            // name alone.
            return (DataSource) Proxy.newProxyInstance(RdmServer.class.getClassLoader(), new Class[] {DataSource.class},
                    (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "getConnection":
                                // Each call opens a new connection, with no pooling: the
                                // no-argument form uses the configured user and password, and the
                                // two-argument form keeps the URL but uses the caller's.
                                return args == null ? DriverManager.getConnection(url, user, password)
                                        : DriverManager.getConnection(url, (String) args[0], (String) args[1]);
                            case "toString":
                                return url;
                            case "hashCode":
                                // hashCode and equals are identity-based, so a proxy equals only
                                // itself and behaves consistently as a map key or set member.
                                return System.identityHashCode(proxy);
                            case "equals":
                                return proxy == args[0];
                            // Every other DataSource method declares SQLException, so callers
                            // receive SQLFeatureNotSupportedException unwrapped.
                            default:
                                throw new SQLFeatureNotSupportedException(method.getName());
                        }
                    });
        }
    }
}
