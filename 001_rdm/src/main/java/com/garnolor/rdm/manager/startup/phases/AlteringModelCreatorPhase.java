package com.garnolor.rdm.manager.startup.phases;

import com.garnolor.mdm.be.shared.messages.IMessageAppender;
import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.mdm.be.shared.messages.ServerMessageStorage;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.manager.IRdmConfigurationContainer;
import com.garnolor.rdm.manager.RdmBootManager;
import com.garnolor.rdm.manager.RdmConfigurationModel;
import com.garnolor.rdm.manager.RdmManager;
import com.garnolor.rdm.manager.RdmOperationsScheduler;
import com.garnolor.rdm.manager.RdmStaticConfigurationContainer;
import com.garnolor.rdm.manager.config.RdmModelConfig;
import com.garnolor.rdm.manager.config.alteration.RdmModelAlterer;
import com.garnolor.rdm.manager.config.provider.IRdmFileSystem;
import com.garnolor.rdm.manager.config.provider.RdmFileSystemVersion;
import com.garnolor.rdm.manager.config.provider.VersionProcessState;
import com.garnolor.rdm.manager.data.RdmTable;
import com.garnolor.rdm.manager.data.validations.RdmRevalidationChecker;
import com.garnolor.rdm.manager.data.validations.RdmRevalidationManager;
import com.garnolor.rdm.manager.startup.IRdmStartupPhase;
import com.garnolor.rdm.manager.startup.StartupPhaseCode;
import com.garnolor.rdm.manager.startup.context.IRdmApplicationStartupContext;
import com.garnolor.rdm.model.alterer.ITableCreator;
import com.garnolor.rdm.model.alterer.hints.AlterHintsModel;
import com.garnolor.rdm.model.alterer.setup.AltererSetup;
import com.garnolor.rdm.model.alterer.setup.EntityAlterConfig;
import com.garnolor.rdm.utils.RdmUtil;

import java.beans.ConstructorProperties;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;

/**
 * Performs the evaluation if there is a scheduled or an approved configuration successfully processed and there is a need to perform alterations.
 * If such model and session is found, alteration plan is written down. If the plan was already created (= there is {@link RdmModelAlterer}) phase is cancelled.
 * In case alteration wasn't approved, application will be set to resume execution back to this phase.
 *
 */
public class AlteringModelCreatorPhase implements IRdmStartupPhase<IRdmApplicationStartupContext> {

    private final RdmBootManager bootManager;

    @ConstructorProperties({"bootManager"})
    public AlteringModelCreatorPhase(RdmBootManager bootManager) {
        this.bootManager = bootManager;
    }

    @Override
    public void run(IRdmApplicationStartupContext ctx) throws Exception {
        // An alteration plan already exists, so this phase has nothing left to create.
        if (bootManager.getModelAlterer() != null) {
            return;
        }
        // Created once and reused across repeated runs of this phase.
        if (bootManager.getRevalidationManager() == null) {
            bootManager.setRevalidationManager(new RdmRevalidationManager());
        }
        runInternal(ctx);
    }

    /**
     * Creates a new configuration container from a scheduled file system.
     *
     * @param cfgCurrent  current system, may be null if running for the first time
     * @param cfgWaiting  new system to boot up
     * @param ctx         startup context
     * @param scheduler   scheduler to be assigned to the container
     * @param t           used transaction
     * @return new container, or null if either configuration is missing
     * @throws Exception if anything fails
     */
    private IRdmConfigurationContainer createNewContainer(IRdmFileSystem cfgCurrent, IRdmFileSystem cfgWaiting, IRdmApplicationStartupContext ctx,
                                                          RdmOperationsScheduler scheduler, IRdmTransaction t)
            throws Exception {
        try {
            // Null on first start, when there is no active configuration to alter from.
            if (cfgWaiting == null || cfgCurrent == null) {
                return null;
            }

            // Messages from building the new model are forwarded to the context's message storage.
            final ServerMessageStorage messageReporter = new ServerMessageStorage();
            messageReporter.addAppender((IMessageAppender) ctx.getMessageStorage());
            final RdmFileSystemVersion cfgWaitingVersion = bootManager.findVersion(cfgWaiting.getId(), t);
            final RdmConfigurationModel newModel = new RdmConfigurationModel(cfgWaiting, cfgWaitingVersion, t, ctx.getEnvironment(), messageReporter);
            final RdmRevalidationChecker checker = new RdmRevalidationChecker(ctx.getDataManager().getConfigurationModel(), newModel);
            final RdmRevalidationChecker.RdmRevalidationResult result = checker.revalidationNeeded();
            // The revalidation result is stored before validation, so it is set even if the checks
            // below fail.
            bootManager.getRevalidationManager().setResult(result);
            validateAgainstCurrentModel(newModel, ctx.getDataManager().getConfigurationModel(), ctx.getMessageStorage());
            final IRdmConfigurationContainer staticContainer = new RdmStaticConfigurationContainer(ctx.getEnvironment());
            staticContainer.init(newModel, ctx, scheduler);
            return staticContainer;
        } catch (Throwable thr) {
            ctx.error("Cannot use scheduled configuration, because it is not valid (errors occured during processing)", thr);
            throw thr;
        }
    }

    @Override
    public boolean isApplicable(IRdmApplicationStartupContext ctx) throws Exception {
        final Collection<RdmFileSystemVersion> cfgApplicable = new ArrayList<>();
        IRdmPersistenceLayer repoLayer = RdmUtil.ensureRepoPersistenceLayer(ctx);
        // Read-only lookup; the callback returns false.
        repoLayer.createTransaction().run(t -> {
            // A null result counts as no applicable versions.
            Optional.ofNullable(bootManager.getVersionsInStates(t, VersionProcessState.SCHEDULED, VersionProcessState.APPROVED)).
                   ifPresent(cfgApplicable::addAll);
            return false;
        });
        return !cfgApplicable.isEmpty();
    }
       
    /**
     * Finds a first waiting configuration.
     * @param t transaction to use
     * @return waiting configuration or null if none
     */
    private PendingConfiguration resolvePendingConfiguration(IRdmTransaction t) {
        // A scheduled configuration takes precedence over an approved one. Only the latter is
        // marked as approved.
        IRdmFileSystem fs = bootManager.getScheduledConfiguration(t);
        if (fs != null) {
            return new PendingConfiguration(fs, false);
        }
        fs = bootManager.getApprovedConfiguration(t);
        if (fs != null) {
            return new PendingConfiguration(fs, true);
        }
        return null;
    }
    
    /**
     * Creates the alteration plan for the pending configuration.
     *
     * @param ctx the startup context
     * @throws Exception if anything fails
     */
    private void runInternal(IRdmApplicationStartupContext ctx) throws Exception {

        IRdmPersistenceLayer repoLayer = RdmUtil.ensureRepoPersistenceLayer(ctx);
        final IRdmTransaction t = repoLayer.createTransaction();
        RdmOperationsScheduler scheduler = new RdmOperationsScheduler(1000L, true, ctx.getEnvironment().getEventBus());
        // Scheduled configurations are examined before approved ones.
        PendingConfiguration pending = resolvePendingConfiguration(t);
        if (pending == null) {
            return;
        } 
        
        final IRdmConfigurationContainer staticContainer;
        
        try {
            final IRdmFileSystem cfgCurrent = bootManager.getActiveConfiguration(t);
            staticContainer = createNewContainer(cfgCurrent, pending.fileSystem, ctx, scheduler, t);
            
            // First start: a scheduled configuration is approved directly, with no alteration
            // plan, and startup is reset.
            if (cfgCurrent == null) {
                if (!pending.approved) {
                    bootManager.approveScheduledConfiguration(t);
                    ctx.reset();
                    return;
                }
            }

            // This is also reached when there is no active configuration and the pending one is
            // already approved.
            if (staticContainer == null) {
                // should not happen 
                throw new IllegalStateException("Previous and new configurations present, but no configuration model was found");
            }
        } catch (Exception e) {
            // The scheduler is closed only on failure here; on success it is still needed by the
            // container below.
            safeCloseScheduler(scheduler);
            throw e;
        } finally {
            // The lookup transaction ends on every path through this block.
            t.finish();
        }
        

        try {
            final RdmManager current = ctx.getDataManager();
            final ITableCreator<RdmColumnType> tableCreator = ctx.getEnvironment().getPersistenceLayer().createTableCreator(null, staticContainer.getAfterTableCreationRunner());
            final AltererSetup<RdmFileSystemVersion, RdmColumnType> setup = calculateAltererSetup(
                    current.getConfigurationModel().getVersion(), ctx.getDataManager(),
                    staticContainer, staticContainer.getConfigurationModel().getAlterHintsModel(),
                    tableCreator,
                    repoLayer,
                    ctx.getEnvironment().getUsernameValuesProvider().createUsernameSqlType()
            );

            // The source side is the running configuration and the target is the pending one.
            final RdmModelAlterer alterer = new RdmModelAlterer(setup, current.getConfigurationContainer(), staticContainer, tableCreator, false);
            alterer.calculateAlteration();
            // Storing the alterer makes ALTERATIONS_EXECUTE applicable and makes later runs of
            // this phase return early.
            bootManager.setModelAlterer(alterer);
            boolean unattended = bootManager.canRunUnattended(staticContainer.getConfigurationModel().isUnattended());

            // A scheduled plan needs manual review unless unattended updates are allowed. Startup
            // then pauses and resumes at execution.
            if (!pending.approved && !unattended) {
                ctx.info("There's pending alteration plan waiting for review, please accept or reject it to continue...");
                ctx.stopForResume(StartupPhaseCode.ALTERATIONS_EXECUTE);
            } else {
                // The scheduled configuration is approved in its own committed transaction before
                // execution.
                if (!pending.approved) {
                    repoLayer.createTransaction().run(tr -> {
                        bootManager.approveScheduledConfiguration(tr);
                        return true;
                    });
                }
                if (unattended) {
                    ctx.info("Unattended config update: alteration plan was created and approved for execution");
                }
            }
        } finally {
            // The scheduler is closed and the container disposed once the plan is calculated,
            // whether or not review is pending.
            safeCloseScheduler(scheduler);
            staticContainer.dispose();
        }

    }

    private void safeCloseScheduler(RdmOperationsScheduler scheduler) {
        if (scheduler != null) {
            scheduler.close();
        }
    }
    /**
     * Validates the new model against the currently booted model and reports all found errors.
     *
     * @param model    the new model
     * @param current  the currently active model
     * @param reporter reporter of the found errors
     */
    private void validateAgainstCurrentModel(RdmConfigurationModel model, RdmConfigurationModel current, ISimpleServerMessageReporter reporter) {
        final RdmModelConfig cModel = current.getModel();
        model.validateAlterationsToSource(cModel.getEntities(), cModel.getRelationships(), reporter);
    }

    /**
     * Generates the model alterer setup from information on currently running configuration, and the scheduled configuration.
     *
     * @param currentVersion    current version
     * @param rdmManager        the RDM manager (currently loaded model)
     * @param schedContainer    scheduled configuration
     * @param alterHints        alteration hints
     * @param tableCreator      the table creator used to create the table handles.
     * @return alterer setup with all synchronized source/target entities, alteration hints and any other setups that should be made.
     * @throws SQLException when there's some problem with the DBMS
     */
    private static AltererSetup<RdmFileSystemVersion, RdmColumnType> calculateAltererSetup(
            RdmFileSystemVersion currentVersion,
            RdmManager rdmManager,
            IRdmConfigurationContainer schedContainer,
            AlterHintsModel alterHints,
            ITableCreator<RdmColumnType> tableCreator
            , IRdmPersistenceLayer layer, RdmColumnType usernameColumnType) throws SQLException {

        // Source entities are the current tables with handles from the table creator. Target
        // entities are the scheduled configuration's tables.
        final AltererSetup<RdmFileSystemVersion, RdmColumnType> setup = new AltererSetup<>(currentVersion, schedContainer.getVersion());
        setup.setAlterHints(alterHints);
        for (final RdmTable table : rdmManager.getTables()) {
            final EntityAlterConfig<RdmColumnType> alterableTables = RdmAlterModelCreator.setTableHandles(tableCreator, table);
            setup.addSourceEntity(alterableTables);
        }
        for (final RdmTable table : schedContainer.getTables()) {
            setup.addTargetEntity(table.getAlterableTables());
        }

        // The client settings patch adds its own changes to the same setup, after all entities are
        // registered.
        final RdmClientSettingsPatch settingsPatch = new RdmClientSettingsPatch(schedContainer.getClientSettings(), rdmManager.getSettingsPhysicalTable(), setup, layer, usernameColumnType);
        settingsPatch.calculateSetup();

        return setup;
    }

    @Override
    public String getName() {
        return "Processing scheduled configuration";
    }


    @Override
    public StartupPhaseCode getCode() {
        return StartupPhaseCode.ALTERATIONS_MODEL_CREATE;
    }

    /**
     * approved is true only when the file system came from the approved configuration rather than
     * the scheduled one.
     */
    private static class PendingConfiguration {
        private final IRdmFileSystem fileSystem;
        private final boolean approved;

        @ConstructorProperties({"fileSystem", "approved"})
        public PendingConfiguration(IRdmFileSystem fileSystem, boolean approved) {
            this.fileSystem = fileSystem;
            this.approved = approved;
        }
    }
}
