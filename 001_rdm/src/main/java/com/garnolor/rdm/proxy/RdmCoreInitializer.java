/*
 * Registers the ordered startup phases that bring the RDM environment and its active configuration
 * up. setupBootPhases adds license validation and configuration-repository setup to an environment
 * startup context, followed by any caller-supplied steps. setupConfigurationPhases resets an
 * application startup context and adds the chain that drops temporary tables, ensures and loads an
 * active configuration, builds the data manager, alters the model, sets up auditing and tasks,
 * validates data, schedules workflow-row moves and records history. The phases hand results to
 * each other through the context (configuration model, data manager, tasks manager) and through
 * the shared boot manager, so a later phase depends on an earlier one having set these.
 * RevertToValidConfigurationPhase is added with addFinallyStep and can rewind startup to the
 * loading phase.
 */
package com.garnolor.rdm.proxy;

import com.garnolor.dqc.commons.license.LicenseManager;
import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.version.VersionInfo;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.manager.IRdmDataSourceProvider;
import com.garnolor.rdm.manager.RdmBootManager;
import com.garnolor.rdm.manager.RdmConfigurationModel;
import com.garnolor.rdm.manager.RdmManager;
import com.garnolor.rdm.manager.RdmPersistencyLayerProvider;
import com.garnolor.rdm.manager.config.provider.IRdmFileSystem;
import com.garnolor.rdm.manager.config.provider.IRdmFileSystemProvider;
import com.garnolor.rdm.manager.config.provider.RdmConfigurationManager;
import com.garnolor.rdm.manager.config.provider.RdmDBFileSystemProvider;
import com.garnolor.rdm.manager.config.provider.RdmFSFileSystemProviderImpl;
import com.garnolor.rdm.manager.config.provider.RdmFileSystemVersion;
import com.garnolor.rdm.manager.config.staticconfig.RdmMainStaticConfig;
import com.garnolor.rdm.manager.data.validations.RdmRevalidationManager;
import com.garnolor.rdm.manager.startup.IRdmStartupPhase;
import com.garnolor.rdm.manager.startup.StartupPhaseCode;
import com.garnolor.rdm.manager.startup.context.IRdmApplicationStartupContext;
import com.garnolor.rdm.manager.startup.context.IRdmEnvStartupContext;
import com.garnolor.rdm.manager.startup.phases.AlteringExecutionPhase;
import com.garnolor.rdm.manager.startup.phases.AlteringModelCreatorPhase;
import com.garnolor.rdm.manager.startup.phases.LicenseValidationPhase;
import com.garnolor.rdm.manager.startup.phases.SetupAuditingPhase;
import com.garnolor.rdm.manager.tasks.RdmTasksManager;
import com.garnolor.rdm.manager.watchdog.IRdmWatchDog;
import com.garnolor.rdm.utils.RdmUtil;

import java.beans.ConstructorProperties;
import java.io.File;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Supplier;

import org.springframework.stereotype.Component;

@Component
public class RdmCoreInitializer {

    /**
     * Shared by several phases, which read and change configuration state on it: the configuration
     * manager, the active and scheduled configurations, the revalidation manager and the recovery
     * flag.
     */
    private final RdmBootManager bootManager;
    /**
     * Used both to build the configuration repository layer at boot and to drop temporary tables
     * in the main and repository data sources.
     */
    private final IRdmDataSourceProvider dsp;
    private final RdmMainStaticConfig staticConfig;
    private final LicenseManager licenseManager;
    private final VersionInfo vi;
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, used as both the initial delay and the period of the
     * recurring task in CheckExpiredWorkflowRowsPhase.
     */
    protected static final long MOVE_WORKFLOW_EXPIRED_ROWS_INTERVAL_MS = 60 * 60 * 1000L; // move workflow expired rows every hour

    public static final String CONFIG_FILE_NAME = "configFileName";

    /**
     * Adds the environment-level phases in a fixed order: license check first, then repository
     * setup, then the extra steps. A null supplier, or a supplier that returns null, adds nothing
     * beyond the two common phases.
     */
    public void setupBootPhases(
            IRdmEnvStartupContext startupContext,
            String configRepoType,
            Supplier<Collection<IRdmStartupPhase<IRdmEnvStartupContext>>> postInitSteps) {
        // common platform steps
        startupContext.addStep(new LicenseValidationPhase(vi, licenseManager));
        // Installs the configuration manager on the boot manager for the configuration phases that
        // run later.
        startupContext.addStep(new ConfigRepoSetupPhase(configRepoType, bootManager, dsp));
        if (postInitSteps != null) {
            // The supplier is called here, once per call of this method, and its steps are added
            // in the collection's iteration order.
            Optional.ofNullable(postInitSteps.get())
                    .ifPresent(steps -> steps
                            .forEach(step -> startupContext.addStep(step)));
        }
    }


    /**
     * Clearing first means a second call replaces the earlier steps instead of appending to them.
     * The order matters: the ensure phase must run before loading reads the active configuration,
     * SetupTablesPhase needs the model set by loading, and the task, validation, workflow and
     * history phases read the data manager that SetupTablesPhase sets.
     */
    public void setupConfigurationPhases(IRdmApplicationStartupContext startupContext) {

        // config specifics steps
        startupContext.clearSteps();
        // Runs before any configuration is read, so temporary tables are dropped before the model
        // is loaded.
        startupContext.addStep(new DropAllTemporaryTablesPhase(dsp, bootManager));
        startupContext.addStep(new EnsureActiveConfigurationPhase(bootManager, staticConfig));
        startupContext.addStep(new LoadActiveConfigurationPhase(bootManager));
        startupContext.addStep(new SetupTablesPhase());
        startupContext.addStep(new RdmSetupSecurityPhase());

        startupContext.addStep(new AlteringModelCreatorPhase(bootManager));
        startupContext.addStep(new AlteringExecutionPhase());
        // Added with addFinallyStep rather than addStep; it inspects the fatals raised by earlier
        // phases and may delete the new configuration and rewind to loading.
        startupContext.addFinallyStep(new RevertToValidConfigurationPhase());

        // The auditing phase is given the environment's event bus.
        startupContext
                .addStep(new SetupAuditingPhase(startupContext.getEnvironment().getEventBus()));
        startupContext.addStep(new SetupTasksPhase());
        startupContext.addStep(new ComputeAuxiliaryMNReferenceTablesPhase());
        startupContext.addStep(new DataValidationPhase());
        startupContext.addStep(new CheckExpiredWorkflowRowsPhase());
        startupContext.addStep(new CreateAllHistoryTablesPhase());
        // Added last; it stores the current data sets in a fresh revalidation manager, whose
        // unchanged temp-table names DropAllTemporaryTablesPhase later keeps.
        startupContext.addStep(new SavingAllHistoryConfigPhase(bootManager));
    }

    /**
     * Names the constructor parameters in declaration order for tools that bind by property name.
     */
    @ConstructorProperties({ "bootManager", "dsp", "staticConfig", "licenseManager", "vi" })
    public RdmCoreInitializer(final RdmBootManager bootManager, final IRdmDataSourceProvider dsp,
            final RdmMainStaticConfig staticConfig, final LicenseManager licenseManager, final VersionInfo vi) {
        this.bootManager = bootManager;
        this.dsp = dsp;
        this.staticConfig = staticConfig;
        this.licenseManager = licenseManager;
        this.vi = vi;
    }

    /**
     * Applies active configuration to environment.
     */
    private static class LoadActiveConfigurationPhase
            implements
            IRdmStartupPhase<IRdmApplicationStartupContext> {

        /** Boot manager */
        private final RdmBootManager bootManager;

        /**
         * Opens a repository transaction, reads the active configuration and its version, builds
         * the configuration model from them and stores it on the context. Any exception is
         * reported through ctx.error instead of being thrown, so a failure leaves the model unset
         * by this phase and is seen by later phases as an error on the context.
         */
        @Override
        public void run(final IRdmApplicationStartupContext ctx) {
            try {
                IRdmPersistenceLayer layer = RdmUtil.ensureRepoPersistenceLayer(ctx);
                IRdmTransaction t = layer.createTransaction();
                try {
                    RdmConfigurationModel model;

                    // If no active configuration is returned, the getId call below throws a
                    // NullPointerException, which the outer catch reports as a loading error.
                    IRdmFileSystem cfgCurrent = bootManager.getActiveConfiguration(t);
                    RdmFileSystemVersion version = bootManager
                            .findVersion(cfgCurrent.getId(), t);

                    ctx.info("Starting configuration id=" + cfgCurrent.getId() + ", description="
                            + version.getDescription());
                    // The model is built while the transaction is still open because it receives
                    // the transaction, together with the environment and message storage.
                    model = new RdmConfigurationModel(cfgCurrent, version, t, ctx.getEnvironment(), ctx.getMessageStorage());
                    ctx.setConfigurationModel(model);


                } finally {
                    // Finished in the finally block so the transaction ends even when building the
                    // model throws.
                    t.finish();
                }
            } catch (Exception t) {
                ctx.error("Error loading configuration", t);
            }
        }
        @Override
        public String getName() {
            return "Loading active configuration";
        }

        @Override
        public StartupPhaseCode getCode() {
            return StartupPhaseCode.LOAD_ACTIVE_CONFIGURATION;
        }

        @java.beans.ConstructorProperties({ "bootManager" })
        public LoadActiveConfigurationPhase(final RdmBootManager bootManager) {
            this.bootManager = bootManager;
        }
    }


    /**
     * Creates the tasks manager from the tasks configuration of the data manager's configuration
     * model, so it must run after SetupTablesPhase has set the data manager.
     */
    private static class SetupTasksPhase
            implements
            IRdmStartupPhase<IRdmApplicationStartupContext> {

        @Override
        public void run(final IRdmApplicationStartupContext ctx) throws Exception {
            RdmManager dataManager = ctx.getDataManager();
            IRdmPersistenceLayer layer = RdmUtil.ensureRepoPersistenceLayer(ctx);
            // The transaction is finished in the finally block even if constructing the tasks
            // manager throws.
            IRdmTransaction t = layer.createTransaction();
            try {
                // The tasks manager gets the environment's persistence layer, the data manager,
                // its tasks configuration, the context, server messages and the username values
                // provider.
                ctx.setTasksManager(new RdmTasksManager(ctx.getEnvironment().getPersistenceLayer(), dataManager, dataManager
                        .getConfigurationModel()
                        .getTasksConfig(), ctx, ctx.getEnvironment().getServerMessages(), ctx.getEnvironment().getUsernameValuesProvider()));
            } finally {
                t.finish();
            }
        }

        @Override
        public String getName() {
            return "Setting up tasks";
        }

        @Override
        public StartupPhaseCode getCode() {
            return StartupPhaseCode.SETUP_OBJECTS;
        }

    }

    /**
     * Builds the data manager from the configuration model set by LoadActiveConfigurationPhase;
     * every later phase that calls ctx.getDataManager() depends on this.
     */
    private static class SetupTablesPhase
            implements
            IRdmStartupPhase<IRdmApplicationStartupContext> {


        @Override
        public void run(final IRdmApplicationStartupContext ctx) throws Exception {
            ctx.setDataManager(new RdmManager(ctx.getConfigurationModel(),ctx));

        }

        @Override
        public String getName() {
            return "Setting up tables";
        }

        @Override
        public StartupPhaseCode getCode() {
            return StartupPhaseCode.SETUP_TABLES;
        }


    }

    /**
     * Ensures that an active configuration exists before loading, or else stops startup at this
     * phase.
     */
    private static class EnsureActiveConfigurationPhase
            implements
            IRdmStartupPhase<IRdmApplicationStartupContext> {

        /**
         * Default empty configuration
         */
        private static final Map<String, String> DEFAULT_CONFIGURATION_ELEMENTS = createDefaultConfigurationElements();

        /** Boot manager */
        private final RdmBootManager bootManager;

        /** Application configuration */
        private final RdmMainStaticConfig staticConfig;

        /**
         * Four cases: an active configuration exists and nothing changes; otherwise a scheduled
         * one is approved and moved to processed; otherwise, if the static config allows starting
         * empty, a default configuration is deployed and approved the same way; otherwise startup
         * is stopped for resume. Only the last case leaves commit false.
         */
        @Override
        public void run(final IRdmApplicationStartupContext ctx) throws Exception {
            IRdmPersistenceLayer layer = RdmUtil.ensureRepoPersistenceLayer(ctx);
            final IRdmTransaction t = layer.createTransaction();
            boolean commit = false;
            try {

                IRdmFileSystem cfgCurrent = bootManager.getActiveConfiguration(t);
                IRdmFileSystem cfgWaiting = bootManager.getScheduledConfiguration(t);

                if (cfgCurrent != null) {
                    // active configuration exists
                    commit = true;
                    // The return still passes through the finally block, so the transaction is
                    // finished with commit true.
                    return;

                } else {
                    if (cfgWaiting != null) {
                        // approve the waiting one...
                        bootManager.approveScheduledConfiguration(t);
                        // The approved configuration can only be moved after the approval call
                        // above has run, so these two calls keep this order.
                        bootManager.moveApprovedConfigurationToProcessed(t);
                        commit = true;

                    } else {
                        if (this.staticConfig.isStartEmpty()) {
                            // do not expect any config..
                            ctx
                                    .info("No processable configuration found, deploying default configuration.");

                            // Deploys the default elements under the name "DEFAULT" and then runs
                            // the same approve-and-move pair as the scheduled case.
                            bootManager.deployConfigurationFromElements(
                                    "DEFAULT",
                                    EnsureActiveConfigurationPhase.DEFAULT_CONFIGURATION_ELEMENTS,
                                    t);

                            bootManager.approveScheduledConfiguration(t);
                            bootManager.moveApprovedConfigurationToProcessed(t);
                            commit = true;

                        } else {
                            ctx
                                    .info("No processable configuration found, please setup configuration.");

                            // Requests a stop tied to this phase's code; the transaction is then
                            // finished with commit false.
                            ctx
                                    .stopForResume(StartupPhaseCode.ENSURE_ACTIVE_CONFIGURATION);
                        }
                    }
                }
            } finally {
                // changes are committed only when an active configuration was found or set up
                t.finish(commit);
            }

        }

        @Override
        public String getName() {
            return "Determining active configuration";
        }

        @Override
        public StartupPhaseCode getCode() {
            return StartupPhaseCode.ENSURE_ACTIVE_CONFIGURATION;
        }

        /**
         * Creates default configuration elements
         *
         * @return default configuration elements
         */
        private static Map<String, String> createDefaultConfigurationElements() {
            // The same name is used as the map key and as the modelConfigFile attribute in
            // config.xml, which keeps the two entries linked.
            String modelName = "model.xml";
            Map<String, String> res = new HashMap<>();
            res.put("config.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "\n" + "<rdm-config>"
                    + "\n" + "<model unattended=\"true\" modelConfigFile=\"" + modelName
                            + "\" pkColumnName=\"generatedPk\"/>" + "\n" + "</rdm-config>");
            res.put(modelName, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                    "\n" + "<model>" +
                    "\n" + "</model>");
            return res;
        }

        @java.beans.ConstructorProperties({ "bootManager", "staticConfig" })
        public EnsureActiveConfigurationPhase(final RdmBootManager bootManager,
                final RdmMainStaticConfig staticConfig) {
            this.bootManager = bootManager;
            this.staticConfig = staticConfig;
        }
    }

    /**
     * Drops temporary tables in both the main and the repository data source, keeping the tables
     * the revalidation manager lists for unchanged data sets.
     */
    private static class DropAllTemporaryTablesPhase implements IRdmStartupPhase<IRdmApplicationStartupContext> {

        private final IRdmDataSourceProvider dsp;
        /** Boot manager */
        private final RdmBootManager bootManager;

        @Override
        public void run(IRdmApplicationStartupContext ctx) throws Exception {
            // Does nothing when an active watchdog is in read-only mode.
            if (!allowDroppingTemporaryTables()) {
                return;
            }
            Set<String> excludedNames = new HashSet<>();
            // With no revalidation manager, the exclusion set stays empty and no table name is
            // excluded from dropping.
            Optional.ofNullable(bootManager.getRevalidationManager())
                .map(RdmRevalidationManager::getUnchangedDataSetsTempTableNames)
                .ifPresent(excludedNames::addAll);

            dsp.getDataSource().dropAllTempTables(excludedNames);
            dsp.getRepositoryDataSource(false).dropAllTempTables(excludedNames);
        }

        private boolean allowDroppingTemporaryTables() {
            IRdmWatchDog watchDog = bootManager.getContext().getEnvironment().getWatchDog();
            // Only an active, read-only watchdog blocks dropping. Example: active true and
            // read-only true gives false; a null watchdog, an inactive one, or one that is not
            // read-only gives true.
            return watchDog == null || !watchDog.isWatchDogActive() || !watchDog.isReadOnly();
        }

        @Override
        public String getName() {
            return "Dropping temporary tables";
        }

        @Override
        public StartupPhaseCode getCode() {
            return StartupPhaseCode.DROPPING_ALL_TEMPORARY_TABLES;
        }

        @java.beans.ConstructorProperties({ "dsp", "bootManager" })
        public DropAllTemporaryTablesPhase(final IRdmDataSourceProvider dsp,
                final RdmBootManager bootManager) {
            this.dsp = dsp;
            this.bootManager = bootManager;
        }
    }

    /**
     * Environment-level phase that builds a file-system provider for the configured repository
     * type and installs an RdmConfigurationManager around it on the boot manager.
     */
    private static class ConfigRepoSetupPhase
            implements
            IRdmStartupPhase<IRdmEnvStartupContext> {

        private final String configType;

        /** Boot manager */
        private final RdmBootManager bootManager;

        private final IRdmDataSourceProvider dsp;


        @Override
        public void run(final IRdmEnvStartupContext ctx) throws Exception {
            IRdmFileSystemProvider fileSystemProvider = createFileSystemProvider(configType, ctx);
            bootManager.setConfigurationManager(new RdmConfigurationManager(fileSystemProvider));
        }

        @Override
        public String getName() {
            return "Setting up the configuration and revalidation manager";
        }

        private IRdmFileSystemProvider createFileSystemProvider(final String type, IRdmEnvStartupContext startupContext) throws SQLException {
            // Fails before any repository layer is created when no data source provider was given.
            AssertUtil.assertNotNull(dsp, "null DSP : DPS has not been set yet?");

            IRdmFileSystemProvider fileSystemProvider;
            // The type string selects the repository kind; for FILE it also carries suffix data,
            // which is read below as the path of the configuration directory or file.
            RdmConfigurationRepositoryType repoType = RdmConfigurationRepositoryType.fromString(type);
            // The repository layer is created with a stdout logger; the DATABASE provider keeps
            // this layer.
            IRdmPersistenceLayer layer = RdmPersistencyLayerProvider
                    .createRepoLayer(dsp,new StdOutLogger());
            IRdmTransaction t = layer.createTransaction();
            try {
                // Only DATABASE and FILE are handled; any other type throws IllegalStateException,
                // and the message quotes the raw type string.
                switch (repoType) {
                    case DATABASE: {
                        fileSystemProvider = new RdmDBFileSystemProvider(startupContext,
                                layer);
                    }
                    break;
                    case FILE:
                        fileSystemProvider = new RdmFSFileSystemProviderImpl(new File(RdmConfigurationRepositoryType.FILE.getSuffixData(type)),startupContext, startupContext
                                .getEnvironment()
                                .getEventBus(), startupContext.getEnvironment().getServerMessages());
                        break;
                    default: {
                        throw new IllegalStateException("Illegal configuration repository type requested: '" + type + "'");
                    }
                }
            } finally {
                // Runs for every branch, including the default case that throws.
                t.finish();
            }
            return fileSystemProvider;
        }

        @Override
        public StartupPhaseCode getCode() {
            return StartupPhaseCode.INIT_CONFIG_MANAGER;
        }

        @java.beans.ConstructorProperties({ "configType", "bootManager", "dsp" })
        public ConfigRepoSetupPhase(final String configType, final RdmBootManager bootManager,
                final IRdmDataSourceProvider dsp) {
            this.configType = configType;
            this.bootManager = bootManager;
            this.dsp = dsp;
        }
    }


    /**
     * Computes the auxiliary M:N reference tables through the data manager, but only for a context
     * that is not read-only.
     */
    private static class ComputeAuxiliaryMNReferenceTablesPhase
            implements
            IRdmStartupPhase<IRdmApplicationStartupContext> {

        @Override
        public void run(IRdmApplicationStartupContext ctx) {
            if (!ctx.isReadOnly()) {
                ctx.getDataManager().computeAuxiliaryMnTables(ctx);
            }
        }

        @Override
        public String getName() {
            return "Computing of auxiliary mn reference tables";
        }

        @Override
        public StartupPhaseCode getCode() {
            return StartupPhaseCode.AUXILIARY_MN_REFERENCE_TABLES;
        }
    }
    /**
     * Validates data through the data manager, again only when the context is not read-only.
     */
    private static class DataValidationPhase
            implements
            IRdmStartupPhase<IRdmApplicationStartupContext> {
        @Override
        public void run(IRdmApplicationStartupContext ctx) {
            if (!ctx.isReadOnly()) {
                ctx.getDataManager().validateData(ctx);
            }
        }

        @Override
        public String getName() {
            return "Validating of data";
        }

        @Override
        public StartupPhaseCode getCode() {
            return StartupPhaseCode.VALIDATION_DATA;
        }
    }


    /**
     * Starts a run of moving workflow-expired rows almost at once, then repeats it hourly, on the
     * data manager's timer.
     */
    private static class CheckExpiredWorkflowRowsPhase implements
            IRdmStartupPhase<IRdmApplicationStartupContext> {

        @Override
        public void run(IRdmApplicationStartupContext ctx) {
            if (!ctx.isReadOnly()) {
                Timer timer = ctx.getDataManager().getTimer();
                // The 1 ms delay runs the first move on the timer thread shortly after scheduling
                // instead of on the startup thread.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            // Each run creates a superuser context from the startup context and
                            // moves the expired rows. Exceptions are caught and logged as
                            // warnings, because an exception escaping a TimerTask would end the
                            // Timer's thread and cancel all its later runs.
                            ctx.getEnvironment().getContextFactory().createSuperuserContext(
                                    null, ctx).moveWorkflowExpiredRows();
                        } catch (Exception e) {
                            ctx.warning("Moving workflow expired rows failed", e);
                        }
                    }
                }, 1L);

                // Fixed-rate schedule: first run 3,600,000 ms after this call, then every
                // 3,600,000 ms, in addition to the one-off run above.
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            ctx.getEnvironment().getContextFactory().createSuperuserContext(
                                    null, ctx).moveWorkflowExpiredRows();
                        } catch (Exception e) {
                            ctx.warning("Moving workflow expired rows failed", e);
                        }
                    }
                }, MOVE_WORKFLOW_EXPIRED_ROWS_INTERVAL_MS, MOVE_WORKFLOW_EXPIRED_ROWS_INTERVAL_MS);
            }
        }

        @Override
        public String getName() {
            return "Workflow expired rows";
        }

        @Override
        public StartupPhaseCode getCode() {
            return StartupPhaseCode.WORKFLOW_CHECK_EXPIRED_ROWS;
        }

    }

    /**
     * Creates all history tables through a superuser context; the read-only check here uses the
     * boot manager rather than the context.
     */
    public static class CreateAllHistoryTablesPhase
            implements
            IRdmStartupPhase<IRdmApplicationStartupContext> {

        @Override
        public void run(IRdmApplicationStartupContext ctx) throws Exception {
            if (!ctx.getEnvironment().getBootManager().isReadOnly()) {

                ctx.getEnvironment().getContextFactory()
                        .createSuperuserContext(null, ctx)
                        .createAllHistoryTables(ctx.getMessageStorage());
            }
        }

        @Override
        public String getName() {
            return "Creating all history tables for views";
        }

        @Override
        public StartupPhaseCode getCode() {
            return StartupPhaseCode.CREATING_ALL_HISTORY_TABLES;
        }

    }

    /**
     * Replaces the boot manager's revalidation manager with a new one holding the data sets the
     * data manager currently has.
     */
    public static class SavingAllHistoryConfigPhase
            implements
            IRdmStartupPhase<IRdmApplicationStartupContext> {

        private final RdmBootManager bootManager;

        @Override
        public StartupPhaseCode getCode() {
            return (StartupPhaseCode.SAVING_ALL_HISTORY_CONFIG);
        }

        @Override
        public String getName() {
            return ("Saving all history config for datasets");
        }

        @Override
        public void run(final IRdmApplicationStartupContext ctx) {

            // A new instance is set on every run, so data sets recorded by an earlier run are
            // dropped.
            bootManager.setRevalidationManager(new RdmRevalidationManager());
            bootManager.getRevalidationManager().setOldDataSets(ctx.getDataManager().getDataSets());
        }

        @java.beans.ConstructorProperties({ "bootManager" })
        public SavingAllHistoryConfigPhase(final RdmBootManager bootManager) {
            this.bootManager = bootManager;
        }
    }

    /**
     * Recovers from a startup that raised fatals by deleting the approved and scheduled
     * configurations and rewinding to loading.
     */
    public static class RevertToValidConfigurationPhase
            implements
            IRdmStartupPhase<IRdmApplicationStartupContext> {

        @Override
        public StartupPhaseCode getCode() {
            return (StartupPhaseCode.RECOVER_FROM_INVALID_CONFIGURATION);
        }

        @Override
        public String getName() {
            return ("Check configuration validity and recover if needed");
        }

        /**
         * Always applicable, so whether to act is decided only inside run.
         */
        @Override
        public boolean isApplicable(final IRdmApplicationStartupContext ctx) {
            return (true);
        }

        @Override
        public void run(final IRdmApplicationStartupContext ctx) throws Exception {

            // A startup with no fatals clears the recovery flag, so a later failure is allowed to
            // recover again.
            if (!ctx.hasFatals()) {
                ctx.getEnvironment().getBootManager().clearRecoveringFromInvalidConfiguration();
                return;
            }

            RdmConfigurationModel model = ctx.getConfigurationModel();

            // Example: attended mode not required and an unattended model gives true; attended
            // mode required gives false whatever the model says; with no model, only the
            // attended-mode flag decides.
            boolean autoRecover = !ctx.getEnvironment().getBootManager().isRequiresAttendedMode();

            if (model != null) {
                autoRecover &= model.isUnattended();
            }

            if (!autoRecover) {
                return; // recovering not allowed
            } else {
                // already recovering from an invalid configuration?
                if (ctx.getEnvironment().getBootManager().isRecoveringFromInvalidConfiguration()) {
                    return;
                } else {
                    IRdmTransaction t = null;
                    try {
                        // Uses the environment's persistence layer; the transaction is finished in
                        // the finally block whether or not the deletes succeed.
                        t = ctx.getEnvironment().getPersistenceLayer().createTransaction();
                        // Deleting the approved or still scheduled configuration and clearing the
                        // model alterer, then rewinding to loading, restarts startup from the
                        // configuration that remains active.
                        ctx.getEnvironment().getBootManager().deleteApprovedConfiguration(t);
                        ctx.getEnvironment().getBootManager().deleteScheduledConfiguration(t);
                        ctx.getEnvironment().getBootManager().setModelAlterer(null);
                        ctx.getEnvironment().getBootManager()
                                .setRecoveringFromInvalidConfiguration();
                        // The rewind is requested only after the deletes, the alterer reset and
                        // the recovery flag are all in place.
                        ctx.requestRewindToPhase(StartupPhaseCode.LOAD_ACTIVE_CONFIGURATION);
                    } catch (Exception ex) {
                        // Reports the failure and returns without requesting a rewind.
                        ctx.error("Cannot delete invalid configuration", ex);
                        return;
                    } finally {
                        if (t != null) {
                            t.finish();
                        }
                    }
                }
            }
        }
    }
}
