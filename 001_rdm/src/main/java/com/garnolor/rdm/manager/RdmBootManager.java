/*
 * Coordinates environment startup, the lifecycle of the active and pending applications, and
 * locked access to configuration versions. boot runs the environment startup context, then
 * rebootConfiguration builds a pending RdmApplication and runs its configuration phases; the
 * finish callback promotes it to active only when its state is SUCCESS. Each active or pending
 * swap made through the three private setters runs every registered change listener. Mutating
 * configuration calls go through checkLocked, so callers must bracket them with lock() and
 * unlock(). Read-only queries go straight to configManager; some return null while it is unset.
 */
package com.garnolor.rdm.manager;

import com.garnolor.auditing.bus.IEventBus;
import com.garnolor.auditing.bus.IEventSessionDescription;
import com.garnolor.dqc.commons.license.LicenseManager;
import com.garnolor.dqc.commons.version.VersionInfo;
import com.garnolor.mdm.shared.handler.IHandlerRegistration;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.manager.config.alteration.RdmModelAlterer;
import com.garnolor.rdm.manager.config.provider.IRdmFileSystem;
import com.garnolor.rdm.manager.config.provider.RdmConfigurationManager;
import com.garnolor.rdm.manager.config.provider.RdmFileSystemVersion;
import com.garnolor.rdm.manager.config.provider.VersionProcessState;
import com.garnolor.rdm.manager.config.staticconfig.RdmMainStaticConfig;
import com.garnolor.rdm.manager.data.RdmLockManager;
import com.garnolor.rdm.manager.data.RdmLockedObjectException;
import com.garnolor.rdm.manager.data.validations.RdmRevalidationManager;
import com.garnolor.rdm.manager.startup.IRdmStartupFinishHook;
import com.garnolor.rdm.manager.startup.IRdmStartupPhase;
import com.garnolor.rdm.manager.startup.RdmStartupState;
import com.garnolor.rdm.manager.startup.StartupPhaseCode;
import com.garnolor.rdm.manager.startup.context.IRdmApplicationStartupContext;
import com.garnolor.rdm.manager.startup.context.IRdmEnvStartupContext;
import com.garnolor.rdm.manager.startup.context.InstanceStartupContext;
import com.garnolor.rdm.monitoring.proxy.MonitoringThreadUtils;
import com.garnolor.rdm.proxy.RdmCoreInitializer;
import com.garnolor.rdm.watchdog.RdmWatchDogStateProviderComponent;
import com.garnolor.rdm.watchdog.WatchDogRuntimeState;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.springframework.stereotype.Component;

@Component
public class RdmBootManager {
    /**
     * Passed to usernameValuesProvider.createUsername when lock and unlock tag the current thread,
     * and also returned as that session's remote address.
     */
    public static final String USERNAME_INTERNAL = "internal";

    /**
     * Stays null until setConfigurationManager runs; isReady reports exactly this, and the
     * null-checking getters return null meanwhile.
     */
    private RdmConfigurationManager configManager;

    /**
     * The handle from lockManager.lock(); non-null means this manager is locked, which is what
     * checkLocked tests.
     */
    private IRdmTransaction.IRdmDisposable lock = null;

    private RdmRevalidationManager revalidationManager = new RdmRevalidationManager();

    /**
     * Replaced on every boot call; rebootConfiguration, reportError and getSystemState read it, so
     * boot must have run before them.
     */
    private InstanceStartupContext envStartupContext;
    /**
     * The active application, the one that finished startup successfully or was promoted for
     * repairing mode.
     */
    private IRdmApplication application;
    /**
     * The application being started or resumed, or one whose startup failed; setActiveApplication
     * clears it once it succeeds.
     */
    private IRdmApplication pendingApplication;

    /**
     * A copy-on-write list lets a listener be added or removed through its registration handle
     * while a setter is iterating, without ConcurrentModificationException.
     */
    private final Collection<Runnable> applicationChangedListeners = new CopyOnWriteArrayList<>();

    /**
     * Alterer of the config model, if any
     */
    private RdmModelAlterer modelAlterer = null;

    /**
     * Set to true to force deploy new model in attended mode
     */
    private boolean requiresAttendedMode = false;

    /**
     * Set to true if we are recovering from invalid configuration during boot
     */
    private boolean recoveringFromInvalidConfiguration = false;

    /**
     * Local lock manager owned by this instance; lock() and unlock() acquire and release through
     * it.
     */
    private final RdmLockManager.RdmLocalLockManager<RdmBootManager> lockManager;
    private final RdmCoreInitializer initializer;
    private final RdmWatchDogStateProviderComponent watchDogStateProvider;
    private final UsernameValuesProvider usernameValuesProvider;
    private final IRdmServerMessages<RdmMessageTO> serverMessages;
    private final VersionInfo versionInfo;

    public RdmBootManager(IRdmDataSourceProvider dsp, RdmMainStaticConfig staticConfig, RdmWatchDogStateProviderComponent watchDogStateProvider, UsernameValuesProvider usernameValueProvider,
            IRdmServerMessages<RdmMessageTO> messages, LicenseManager licenseManager, VersionInfo vi, IEventBus eventBus) {
        // The initializer receives this manager and later supplies the boot and configuration
        // phases to the startup contexts.
        this.initializer = new RdmCoreInitializer(this, dsp, staticConfig, licenseManager, vi);
        this.lockManager = new RdmLockManager(eventBus, messages).createLocalManager(this);
        this.watchDogStateProvider = watchDogStateProvider;
        this.usernameValuesProvider = usernameValueProvider;
        this.serverMessages = messages;
        this.versionInfo = vi;
    }

    public IRdmFileSystem getActiveConfiguration(IRdmTransaction t) {
        return configManager == null ? null : configManager.getActiveConfiguration(t);
    }

    public RdmFileSystemVersion getActiveVersion(IRdmTransaction t) {
        // Two lookups: the active filesystem, then its version by id; yields null if configManager
        // is unset or no configuration is active.
        return Optional.ofNullable(getActiveConfiguration(t)).map(config -> configManager.getVersionInfo(config.getId(), t)).orElse(null);
    }

    public IRdmFileSystem getConfiguration(long id, IRdmTransaction t) {
        return configManager.getFilesystem(id, t);
    }

    public RdmFileSystemVersion getConfigurationVersion(long id, IRdmTransaction t) {
        return configManager.getVersionInfo(id, t);
    }

    public Collection<RdmFileSystemVersion> getVersionsInStates(IRdmTransaction t, VersionProcessState... state) {
        // The varargs states go to configManager unchanged; the result is null, not empty, while
        // configManager is unset.
        return configManager == null ? null : configManager.getConfigurationsInStates(t, state);
    }

    public boolean isReady() {
        return configManager != null;
    }

    public IRdmFileSystem getScheduledConfiguration(IRdmTransaction t) {
        return configManager == null ? null : configManager.getScheduledConfiguration(t);
    }

    public RdmFileSystemVersion getScheduledVersion(IRdmTransaction t) {
        // Requires configManager to be set; returns the first SCHEDULED version, or null when none
        // is in that state.
        return configManager.getConfigurationsInStates(t, VersionProcessState.SCHEDULED).stream().findFirst().orElse(null);
    }

    public IRdmFileSystem getApprovedConfiguration(IRdmTransaction t) {
        return configManager == null ? null : configManager.getApprovedConfiguration(t);
    }

    public RdmFileSystemVersion getApprovedVersion(IRdmTransaction t) {
        // Same pattern as getScheduledVersion, using the APPROVED state.
        return configManager.getConfigurationsInStates(t, VersionProcessState.APPROVED).stream().findFirst().orElse(null);
    }

    public boolean acceptsNewConfiguration(IRdmTransaction t) {
        // an application that is still starting denies any new configuration
        IRdmApplication app = getApplication();
        // While the current application is STARTING, this returns false whatever configManager
        // would answer.
        if (app != null && RdmStartupState.STARTING.equals(app.getState())) {
            return false;
        }
        return configManager != null && configManager.acceptsNewConfiguration(t);
    }

    public RdmFileSystemVersion findVersion(long versionId, IRdmTransaction t) {
        return (configManager != null ? configManager.getVersionInfo(versionId, t) : null);
    }

    public RdmRevalidationManager getRevalidationManager() {
        return revalidationManager;
    }

    /**
     * Closes the previous active application, installs the new one, clears the pending slot and
     * notifies listeners, all under the instance monitor.
     */
    private synchronized void setActiveApplication(IRdmApplication application) {
        if (this.application != null) {
            this.application.close();
        }
        this.application = application;
        this.pendingApplication = null;
        applicationChangedListeners.forEach(Runnable::run);
    }

    /**
     * Unlike setActiveApplication this keeps pendingApplication, so after startRepairingMode both
     * fields point to the same application.
     */
    private synchronized void setActivePendingApplication(IRdmApplication application) {
        if (this.application != null) {
            this.application.close();
        }
        this.application = application;
        applicationChangedListeners.forEach(Runnable::run);
    }

    /**
     * Moves the given application back to the pending slot and leaves no active one; nothing is
     * closed here.
     */
    private synchronized void unsetActiveApplication(IRdmApplication application) {
        this.application = null;
        this.pendingApplication = application;
        applicationChangedListeners.forEach(Runnable::run);
    }

    /**
     * Synchronized, so two boots cannot interleave; the environment phases run to completion
     * before any configuration is loaded.
     */
    public synchronized void boot(RdmEnvironment env, String configRepoType, Supplier<Collection<IRdmStartupPhase<IRdmEnvStartupContext>>> postInitPhases,
            Set<StartupPhaseCode> blacklisted, boolean async, IRdmStartupFinishHook onDone) {
        envStartupContext = new InstanceStartupContext(env);
        // Steps in the blacklist are passed to the context before the initializer sets up its
        // phases.
        envStartupContext.setBlacklistedSteps(blacklisted);
        initializer.setupBootPhases(envStartupContext, configRepoType, postInitPhases);
        envStartupContext.run();

        // Passes the same async flag and finish hook on to the configuration startup.
        rebootConfiguration(env, async, onDone);
    }

    public synchronized RdmModelAlterer getModelAlterer() {
        return modelAlterer;
    }

    public synchronized void clearModelAlterer() {
        this.modelAlterer = null;
    }

    public synchronized void setModelAlterer(RdmModelAlterer alterer) {
        this.modelAlterer = alterer;
    }

    public void rebootConfiguration(RdmEnvironment env, boolean async, IRdmStartupFinishHook onDone) {
        // If the environment startup recorded fatal errors, no application is built at all.
        if (!envStartupContext.hasFatals()) {
            // Requires the lock; without it IllegalStateException is thrown before anything is
            // closed.
            checkLocked();
            // The active application is closed and dropped directly, without notifying the change
            // listeners.
            if (application != null) {
                application.close();
                application = null;
            }
            pendingApplication = new RdmApplication(env);
            rebootConfigurationCommon(async, onDone);
        } else {
            // report the startup as finished, there would be no data
            if (onDone != null) {
                // Reports the environment context state with stopped false, since no configuration
                // load ran.
                onDone.finished(envStartupContext.getState(), false);
            }
        }
    }

    public synchronized void resume(boolean async, IRdmStartupFinishHook onDone) {
        // Resuming needs a pending application whose context is in WAITING_FOR_ACTION; any other
        // state, or no pending application, throws.
        if (pendingApplication == null || (pendingApplication.getStartupContext().getState() != RdmStartupState.WAITING_FOR_ACTION)) {
            throw new IllegalStateException("Cannot resume, there's no pending application to be resumed");
        }
        // The hook is wrapped so that a resumed startup reaching SUCCESS is promoted to active
        // just like a fresh one.
        this.pendingApplication.resumeStartup((state, stopped) -> onConfigurationLoadFinished(onDone, state, stopped), async);
    }

    public synchronized void startRepairingMode() {
        // Exposes the paused pending application as the active one so it can be worked on, closing
        // any earlier active one.
        this.setActivePendingApplication(this.pendingApplication);
    }

    public synchronized void stopRepairingMode() {
        // Returns the active application to the pending slot, leaving no active application.
        this.unsetActiveApplication(this.application);
    }

    private void rebootConfigurationCommon(boolean async, IRdmStartupFinishHook onDone) {
        final IRdmApplicationStartupContext startupContext = pendingApplication.getStartupContext();
        // Configuration phases must be registered on the new context before run is called.
        initializer.setupConfigurationPhases(startupContext);

        // ok, then finish by running it
        startupContext.run(async, (state, stopped) -> onConfigurationLoadFinished(onDone, state, stopped));
    }

    private void onConfigurationLoadFinished(IRdmStartupFinishHook onDone, RdmStartupState state, boolean stopped) {
        // Only SUCCESS promotes; any other state leaves the pending application in place for
        // resume or inspection.
        if (RdmStartupState.SUCCESS == state) {
            // finished successfully, put the new version in the master
            setActiveApplication(pendingApplication);
        }
        // otherwise there is still a pending application but with failed startup

        // and finish
        if (onDone != null) {
            // The caller's hook runs after promotion, so it already sees the new active
            // application.
            onDone.finished(state, stopped);
        }
    }

    public synchronized void cancelResume() {
        // A no-op when nothing is pending.
        if (pendingApplication != null) {
            pendingApplication.cancelResume();
        }
    }

    public void setRevalidationManager(RdmRevalidationManager revalidationManager) {
        this.revalidationManager = revalidationManager;
    }

    public void setConfigurationManager(RdmConfigurationManager configManager) {
        // Replacing the configuration manager also requires the lock.
        checkLocked();
        this.configManager = configManager;
    }

    public void deleteScheduledConfiguration(IRdmTransaction t) {
        checkLocked();
        // Looks up the scheduled filesystem and deletes its version by id; does nothing when there
        // is none.
        Optional.ofNullable(getScheduledConfiguration(t)).ifPresent(version -> configManager.deleteVersion(version.getId(), t));
    }

    public void deleteApprovedConfiguration(IRdmTransaction t) {
        checkLocked();
        Optional.ofNullable(getApprovedConfiguration(t)).ifPresent(version -> configManager.deleteVersion(version.getId(), t));
    }

    public void approveScheduledConfiguration(IRdmTransaction t) {
        checkLocked();
        // Moves the single SCHEDULED configuration to APPROVED; the matching step below moves
        // APPROVED to PROCESSED.
        configManager.moveSingleConfigurationToState(t, VersionProcessState.SCHEDULED, VersionProcessState.APPROVED);
    }

    public void moveApprovedConfigurationToProcessed(IRdmTransaction t) {
        checkLocked();
        configManager.moveSingleConfigurationToState(t, VersionProcessState.APPROVED, VersionProcessState.PROCESSED);
    }

    public IRdmFileSystem createConfiguration(String description, IRdmTransaction t) {
        checkLocked();
        // Refused when the application is starting, configManager is unset, or configManager
        // rejects new versions.
        if (!acceptsNewConfiguration(t)) {
            throw new IllegalStateException("Configuration manager does not accept new configurations now.");
        }
        RdmFileSystemVersion version = configManager.createVersion(description, t);
        // The filesystem is fetched by the id of the version just created, so callers get a
        // writable container.
        return configManager.getFilesystem(version.getId(), t);
    }

    public void deployConfigurationFromElements(String description, Map<String, String> elements, IRdmTransaction t) {
        // createConfiguration performs the lock and acceptance checks, so this method inherits
        // both.
        IRdmFileSystem fs = createConfiguration(description, t);
        IRdmFileSystem.IRdmFileSystemWriter writer = fs.getWriter(t);
        try {
            // Each map entry becomes one item named by its key; for example {"a.xml": "<x/>"}
            // writes one item "a.xml" holding those characters.
            elements.forEach((key, value) -> writeElementInternal(writer, key, value));
        } finally {
            // The writer is closed even if writing an item throws.
            writer.close();
        }
    }

    private void writeElementInternal(IRdmFileSystem.IRdmFileSystemWriter writer, String key, String value) {
        // Values are stored as their UTF-8 bytes.
        writer.writeItem(new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8)), key);
    }

    public void deleteConfigurationById(long id, IRdmTransaction t) {
        checkLocked();
        configManager.deleteVersion(id, t);
    }

    private void checkLocked() {
        if (lock == null) {
            throw new IllegalStateException("Unlocked access to the BootManager");
        }
    }

    public void lock() throws RdmLockedObjectException {
        // The thread is tagged as the internal user with operation "init" before the lock is
        // requested.
        MonitoringThreadUtils.setThreadUserName(new IEventSessionDescription() {
            @Override
            public String getUsername() {
                return usernameValuesProvider.createUsername(RdmBootManager.USERNAME_INTERNAL).toString();
            }

            @Override
            public String getRemoteAddress() {
                return USERNAME_INTERNAL;
            }

            public String getOperation() {
                return "init";
            }
        });

        // If lockManager.lock throws RdmLockedObjectException, the field is left as it was.
        lock = lockManager.lock();
    }

    public void unlock() {
        MonitoringThreadUtils.setThreadUserName(new IEventSessionDescription() {
            @Override
            public String getUsername() {
                return usernameValuesProvider.createUsername(RdmBootManager.USERNAME_INTERNAL).toString();
            }

            @Override
            public String getRemoteAddress() {
                return USERNAME_INTERNAL;
            }

            public String getOperation() {
                return "init";
            }
        });

        // The field is cleared before dispose, so the manager counts as unlocked even if dispose
        // throws. This requires a prior successful lock(), otherwise heldLock is null.
        final IRdmTransaction.IRdmDisposable heldLock = lock;
        lock = null;
        heldLock.dispose();
    }

    public IRdmApplication getApplication() {
        return application;
    }

    public IRdmApplication getPendingApplication() {
        return pendingApplication;
    }

    public void reportError(String message, Throwable t) {
        // Errors are recorded on the environment context, not on either application.
        envStartupContext.error(message, t);
    }

    public InstanceStartupContext getContext() {
        return envStartupContext;
    }

    public void close() {
        // The pending application is closed first, then the active one.
        if (pendingApplication != null) {
            pendingApplication.close();
        }
        if (application != null) {
            application.close();
        }
    }

    public List<RdmStartupState> getStates() {
        // Fixed order: system, active, pending; Arrays.asList keeps the null entries for missing
        // applications.
        return Arrays.asList(getSystemState(), getApplicationState(), getPendingApplicationState());
    }

    public RdmStartupState getSystemState() {
        return envStartupContext.getState();
    }

    public RdmStartupState getApplicationState() {
        return application != null ? application.getState() : null;
    }

    public RdmStartupState getPendingApplicationState() {
        return pendingApplication != null ? pendingApplication.getState() : null;
    }

    public IHandlerRegistration addApplicationChangedListener(Runnable listener) {
        // A null listener is not registered and gets a null handle back.
        if (listener == null) {
            return null;
        }
        applicationChangedListeners.add(listener);
        // The returned handle removes exactly this listener when invoked.
        return () -> applicationChangedListeners.remove(listener);
    }

    public boolean isRequiresAttendedMode() {
        return requiresAttendedMode;
    }

    public void setRequiresAttendedMode(boolean requiresAttendedMode) {
        this.requiresAttendedMode = requiresAttendedMode;
    }

    public boolean canRunUnattended(boolean isConfigurationUnattended) {
        // Example: an unattended configuration with requiresAttendedMode false gives true; setting
        // requiresAttendedMode forces false.
        return isConfigurationUnattended && !isRequiresAttendedMode();
    }

    public synchronized boolean isStarted() {
        // Started means an active application exists and its state is SUCCESS; a pending
        // application never counts.
        if (getApplication() != null) {
            return RdmStartupState.SUCCESS.equals(getApplication().getState());
        }
        return false;
    }

    public boolean canManageConfigurations() {
        final IRdmApplication app = getApplication();
        // With no active application, configurations can always be managed.
        if (app == null) {
            return true;
        }
        // Otherwise managing is blocked only when the watchdog reports RUNNING_RO.
        return !watchDogStateProvider.getWatchDogState().equals(WatchDogRuntimeState.RUNNING_RO);
    }

    public boolean isReadOnly() {
        return watchDogStateProvider.isReadOnly();
    }

    public synchronized boolean isInRepairingPublishedDataSession(CaseCapableString username) {
        final IRdmApplication pendingApp = getPendingApplication();
        // Only a pending RdmApplication is asked; any other type, or none, gives false.
        if (pendingApp instanceof RdmApplication) {
            return pendingApp.isInRepairingPublishedDataSession(username);
        }
        return false;
    }

    public void doResume(boolean async, IRdmStartupFinishHook finishHook) {
        // Same as resume with the arguments in the other order.
        this.resume(async, finishHook);
    }

    /**
     * @return whether we are recovering from invalid configuration
     */
    public boolean isRecoveringFromInvalidConfiguration() {
        return recoveringFromInvalidConfiguration;
    }

    /**
     * Sets flag that we are recovering from invalid configuration.
     */
    public void setRecoveringFromInvalidConfiguration() {
        // Set and cleared only through these two methods; read by
        // isRecoveringFromInvalidConfiguration.
        this.recoveringFromInvalidConfiguration = true;
    }

    /**
     * Cleans flag that we are recovering from invalid configuration.
     */
    public void clearRecoveringFromInvalidConfiguration() {
        this.recoveringFromInvalidConfiguration = false;
    }

    public VersionInfo getVersion() {
        return versionInfo;
    }

}
