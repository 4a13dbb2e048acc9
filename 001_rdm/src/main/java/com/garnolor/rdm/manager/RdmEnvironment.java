/*
 * Collects the application's shared services into one Spring-managed object that other code reads
 * through getters. The constructor stores every injected collaborator. It then builds two
 * persistence layers from the data source provider, reads the database info once and creates the
 * HcnSequence on top of the data layer, so all of these exist before any getter is called.
 * Read-only status is worked out again on each call from the watchdog state. updatePersistence
 * reinitializes both layers, and close stops the watchdog. The static createTableDescription turns
 * an entity configuration into a physical table description and uses no instance state.
 */
package com.garnolor.rdm.manager;

import com.garnolor.auditing.bus.IEventBus;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.mdm.be.shared.LoggerWrapper;
import com.garnolor.mdm.be.shared.messages.ServerMessageStorage;
import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.dblayer.persistence.IRdmDbInfo;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.main.configuration.IRdmNodeSetup;
import com.garnolor.rdm.manager.config.RdmColumnConfig;
import com.garnolor.rdm.manager.config.RdmEntityConfig;
import com.garnolor.rdm.manager.config.security.RdmTokenAuthConfig;
import com.garnolor.rdm.manager.config.staticconfig.RdmMainStaticConfig;
import com.garnolor.rdm.manager.data.RdmLockManager;
import com.garnolor.rdm.manager.notificator.IRdmEmailSupport;
import com.garnolor.rdm.manager.persistence.HcnSequence;
import com.garnolor.rdm.manager.persistence.IRdmPersistenceFactory;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;
import com.garnolor.rdm.manager.watchdog.IRdmWatchDog;
import com.garnolor.rdm.templates.server.defaults.DefaultTemplatesContainer;
import com.garnolor.rdm.watchdog.RdmWatchDogStateProviderComponent;
import com.garnolor.rdm.watchdog.WatchDogRuntimeState;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class RdmEnvironment {

    /**
     * Obtained from DefaultTemplatesContainer.get() when the object is created rather than
     * injected, and the final field keeps that reference for the instance's lifetime.
     */
    private final DefaultTemplatesContainer defaultTemplates = DefaultTemplatesContainer.get();
    private final IRdmDataSourceProvider dataSourceProvider;
    private final IRdmWatchDog watchDog;

    private final LoggerWrapper logger = LoggerWrapper.from(RdmEnvironment.class, "rdm-core");
    /**
     * Data layer built by createDataLayer; it also backs hcnSequence and is reinitialized by
     * updatePersistence.
     */
    private final IRdmPersistenceLayer persistenceLayer;
    /**
     * Second layer, built by createRepoLayer over the same data source provider; updatePersistence
     * reinitializes it right after the data layer.
     */
    private final IRdmPersistenceLayer securityPersistenceLayer;
    private final HcnSequence hcnSequence;
    private final IRdmDbInfo dbInfo;

    private final RdmWatchDogStateProviderComponent watchDogStateProvider;

    private final IEventBus eventBus;
    private final RdmMainStaticConfig staticConfig;
    private final IRdmServerMessages<RdmMessageTO> serverMessages;
    private final IRdmNodeSetup nodeConfiguration;
    private final RdmBootManager bootManager;
    private final UsernameValuesProvider usernameValuesProvider;

    private final ServerMessageStorage messageStorage;

    private final RdmContextFactory contextFactory;
    private final RdmLockManager lockManager;

    /**
     * May be empty, and the getter hands out this Optional as it is, so callers must check
     * presence before use.
     */
    private final Optional<IRdmEmailSupport> emailSupport;

    private final RdmTokenAuthConfig tokenAuthConfig;

	/**
	 * All field assignments come first; the persistence setup below may throw SQLException, and
	 * the object is then not constructed.
	 */
	public RdmEnvironment(IRdmNodeSetup nodeConfiguration, RdmMainStaticConfig staticConfig, IRdmDataSourceProvider dsp, IRdmWatchDog watchDog,
            RdmWatchDogStateProviderComponent watchDogStateProvider, RdmBootManager bootManager,
            ServerMessageStorage messageStorage, IEventBus eventBus, UsernameValuesProvider usernameValuesProvider,
            RdmContextFactory contextFactory, RdmLockManager lockManager, Optional<IRdmEmailSupport> emailSupport,
            RdmTokenAuthConfig tokenAuthConfig, IRdmServerMessages<RdmMessageTO> serverMessages) throws SQLException {

        this.nodeConfiguration = nodeConfiguration;
        this.dataSourceProvider = dsp;
        this.watchDog = watchDog;
        this.watchDogStateProvider = watchDogStateProvider;

        this.eventBus = eventBus;
        this.staticConfig = staticConfig;
        this.bootManager = bootManager;
        this.usernameValuesProvider = usernameValuesProvider;
        this.messageStorage = messageStorage;
        this.contextFactory = contextFactory;
        this.lockManager = lockManager;
        this.emailSupport = emailSupport;
        this.tokenAuthConfig = tokenAuthConfig;
        this.serverMessages = serverMessages;

        // A separate StdOutLogger is passed to both layer factories; the LoggerWrapper field is
        // not used for them.
        ILogger oldLogger = new StdOutLogger();

        this.persistenceLayer = RdmPersistencyLayerProvider.createDataLayer(dsp, oldLogger);
        this.securityPersistenceLayer = RdmPersistencyLayerProvider.createRepoLayer(dsp, oldLogger);
        this.dbInfo = dsp.getDataSource().getDbInfo();
        // Must follow the assignment of persistenceLayer, because the sequence is built on that
        // layer.
        this.hcnSequence = new HcnSequence(this.persistenceLayer);
    }

    public String getAppId() {
        return this.nodeConfiguration.getProperties().getApplicationId();
    }

    public String getAppPrefix() {
        return this.nodeConfiguration.getProperties().getContextPath();
    }

    public String getApplicationUrl() {
        return this.nodeConfiguration.getProperties().getApplicationUrl();
    }

    /**
     * Builds a new map on every call with the single key appPrefix mapped to the context path, so
     * callers may change it freely; with context path "/rdm" the result is {appPrefix=/rdm}.
     */
    public Map<String,String> getExpressionReplacements() {
        Map<String,String> replacements = new HashMap<>();
        replacements.put("appPrefix", this.getAppPrefix());
        return replacements;
    }

    /**
     * Compares the enum with ==, so only RUNNING_RO gives true; any other state, including a null
     * state, gives false.
     */
    public boolean isReadOnly() {
        return WatchDogRuntimeState.RUNNING_RO == this.watchDogStateProvider.getWatchDogState();
    }

    /**
     * Reinitializes the data layer first, then the security layer; if the first call throws, the
     * second is not reached.
     */
    public void updatePersistence() {
        this.logger.debug("Updating sequences after turning to RW");

		this.persistenceLayer.reinitialize();
		this.securityPersistenceLayer.reinitialize();
    }

    /**
     * Only the watchdog is stopped, and the persistence layers are left as they are; the null
     * check lets a missing watchdog pass without error.
     */
    public void close() {
        if (this.watchDog != null) {
            this.watchDog.stop();
        }
    }

    /**
     * Registers each configured column in declaration order. The from-business-date column gets
     * flag true and the from-infinity value, the to-business-date column gets flag false and the
     * to-infinity value, and every other column is registered as a plain column with flag true.
     * The continue statements stop a column from being registered twice. For example, with columns
     * ID, F and T, where F is the from column and T the to column, ID goes through registerColumn
     * while F and T go through registerBusinessDateColumn.
     */
    public static RdmPhysicalDescriptionsForEntity createTableDescription(RdmEntityConfig configEntity, IRdmPersistenceFactory persistenceFactory) {
        RdmPhysicalDescriptionsForEntity desc = persistenceFactory.createPhysicalTableDescription(configEntity.getName());
        RdmColumnConfig[] columns = configEntity.getColumns();
        // The to/from difference is set before any column is registered.
        desc.setToFromDifferenceSecs(configEntity.getToFromDifferenceSecs());
        for (RdmColumnConfig col : columns) {
            if (configEntity.isFromBusinessDateColumn(col)) {
                desc.registerBusinessDateColumn(col.getName(), col.getType(), col.getDbTypeSize(), true, configEntity.getBusinessDatesColumns().getFromInfinity());
                continue;
            }
            if (configEntity.isToBusinessDateColumn(col)) {
                desc.registerBusinessDateColumn(col.getName(), col.getType(), col.getDbTypeSize(), false, configEntity.getBusinessDatesColumns().getToInfinity());
                continue;
            }
            desc.registerColumn(col.getName(), col.getType(), col.getDbTypeSize(), true);
        }
        return desc;
    }

    /**
     * Delegates to Object.equals, so equality is reference identity.
     */
    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    public DefaultTemplatesContainer getDefaultTemplates() {
        return this.defaultTemplates;
    }

    public IRdmDataSourceProvider getDataSourceProvider() {
        return this.dataSourceProvider;
    }

    public IRdmWatchDog getWatchDog() {
        return this.watchDog;
    }

    public LoggerWrapper getLogger() {
        return this.logger;
    }

    public IRdmPersistenceLayer getPersistenceLayer() {
        return this.persistenceLayer;
    }

    public IRdmPersistenceLayer getSecurityPersistenceLayer() {
        return this.securityPersistenceLayer;
    }

    public HcnSequence getHcnSequence() {
        return this.hcnSequence;
    }

    public IRdmDbInfo getDbInfo() {
        return this.dbInfo;
    }

    public RdmWatchDogStateProviderComponent getWatchDogStateProvider() {
        return this.watchDogStateProvider;
    }

    public IEventBus getEventBus() {
        return this.eventBus;
    }

    public RdmMainStaticConfig getStaticConfig() {
        return this.staticConfig;
    }

    public IRdmServerMessages<RdmMessageTO> getServerMessages() {
        return this.serverMessages;
    }

    public IRdmNodeSetup getNodeConfiguration() {
        return this.nodeConfiguration;
    }

    public RdmBootManager getBootManager() {
        return this.bootManager;
    }

    public UsernameValuesProvider getUsernameValuesProvider() {
        return this.usernameValuesProvider;
    }

    public ServerMessageStorage getMessageStorage() {
        return this.messageStorage;
    }

    public RdmContextFactory getContextFactory() {
        return this.contextFactory;
    }

    public RdmLockManager getLockManager() {
        return this.lockManager;
    }

    public Optional<IRdmEmailSupport> getEmailSupport() {
        return this.emailSupport;
    }

    public RdmTokenAuthConfig getTokenAuthConfig() {
        return this.tokenAuthConfig;
    }
}
